// Stand-in for the robot maker's web services: serial codes, face licences, servo error logs, servo
// logs and the licence pages (which always refuse). The program reaches it through the JVM's
// http.proxyHost and http.proxyPort. It keeps what it is given in memory.
// Run: java stubs/server/MakerServer.java [port]   (default 8095, on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakerServer {
	static final Map<String, String> serials = new ConcurrentHashMap<>();
	static final Map<String, String> licences = new ConcurrentHashMap<>();
	static final Map<String, String> servoLogs = new ConcurrentHashMap<>();
	static final Map<String, String> servoJsons = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", MakerServer::handle);
		server.start();
		System.out.println("MakerServer listening on 127.0.0.1:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String page = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
		Map<String, String> query = query(uri.getRawQuery());
		String code = query.getOrDefault("code", "");
		String answer = "Error";
		switch (page) {
		case "addrobot.php":
			// A code gets a new random serial the first time, then the same serial on every later
			// call.
			answer = serials.computeIfAbsent(code, c -> newSerial());
			break;
		case "getserial.php":
			answer = serials.getOrDefault(code, "Error");
			break;
		case "addlicense.php":
			licences.put(code, query.getOrDefault("pux", ""));
			answer = "OK";
			break;
		case "getlicense.php":
			// A code never given to addlicense answers Error; otherwise the stored pux value comes
			// back as uppercase hex of its UTF-8 bytes.
			if (licences.containsKey(code)) {
				answer = hex(licences.get(code));
			}
			break;
		case "sotasverror.php":
			String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			servoLogs.put(code, json);
			System.out.println("servo error log of " + code + ": " + json);
			answer = "OK";
			break;
		case "json_post.php":
			String posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher id = Pattern.compile("\"id\":\"([^\"]*)\"").matcher(posted);
			String key = id.find() ? id.group(1) : "";
			servoJsons.put(key, posted);
			System.out.println("servo log of " + key + ": " + posted);
			answer = "OK";
			break;
		}
		System.out.println(ex.getRequestMethod() + " " + uri + " -> " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** 10 digits, then the sum of those digits mod 100 as two digits. */
	static String newSerial() {
		StringBuilder serial = new StringBuilder();
		int sum = 0;
		for (int i = 0; i < 10; i++) {
			int digit = random.nextInt(10);
			sum += digit;
			serial.append(digit);
		}
		// Digits 0123456789 sum to 45, giving 012345678945.
		return serial.append(String.format("%02d", sum % 100)).toString();
	}

	static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs without '=' or with an empty name are dropped, and values stay URL-encoded
				// because the raw query is split.
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return query;
	}
}
