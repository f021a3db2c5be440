// Stand-in for the robot maker's HttpHelper: a plain JSON POST. The robot's TLS is not stood in: an
// https address is posted as plain http, so that it goes through http.proxyHost like the other calls.
package jp.galbevel.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
	public static String PostJsonWithResponseBody(String url, String json, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(json.getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream is = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
