/*
 * Exercises the serial code, PUX file and servo log jobs against a local server process, which the
 * jobs reach through the HTTP proxy system properties. start() launches that server on a free
 * port, waits for its listening line and saves the serial file. stop() ends the server and
 * restores or deletes the files the tests touched. Tests read the server's output through
 * awaitServer, which consumes lines in order, so each expected line must be awaited before the
 * next.
 */
package jp.galbevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The serial code and servo error log jobs, against the stand-in of the maker's web services. */
public class MakerServerTest {
	static final File SERIAL = new File("/home/galbevel/vstonemagic/update/lcc.conf");
	static final File PUX = new File("/home/galbevel/pux_faceu/bin/ROMfiles/pux_v.bin");
	static final File SVLOG = new File("/home/galbevel/vstonemagic/svlog.txt");
	static Process server;
	static BufferedReader serverOut;
	/**
	 * The serial file's bytes before the tests, or null when there was none, so stop() can restore
	 * it or delete the one the tests made.
	 */
	static byte[] savedSerial;

	@BeforeClass
	public static void start() throws IOException {
		int port;
		// Binding port 0 lets the system choose a free port, which is then passed to the server as
		// its argument.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/MakerServer.java", "" + port)
				.redirectErrorStream(true).start();
		serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		// Blocks until the server prints its listening line, so no job sends a request before the
		// server accepts connections.
		awaitServer("listening");
		// With these properties set, the jobs' HTTP requests go to the local server as proxy,
		// whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		savedSerial = SERIAL.exists() ? Files.readAllBytes(SERIAL.toPath()) : null;
	}

	@AfterClass
	public static void stop() throws IOException {
		server.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (savedSerial != null) {
			Files.write(SERIAL.toPath(), savedSerial);
		} else {
			SERIAL.delete();
		}
		PUX.delete();
		SVLOG.delete();
	}

	@After
	public void cleanServoLog() {
		// Deletes the servo files and the kept JSON after each test, so one test's log doesn't
		// reach the next.
		new PostServoLogTest().clean();
	}

	/**
	 * Returns the first server line that contains the text and drops the lines before it. It waits
	 * with no timeout and fails the test if the output ends first.
	 */
	static String awaitServer(String text) throws IOException {
		for (String line; (line = serverOut.readLine()) != null;) {
			if (line.contains(text)) {
				return line;
			}
		}
		throw new AssertionError("server ended without " + text);
	}

	@Test
	public void registersTheRobotAndKeepsItsSerial() throws IOException {
		SerialCodeDownLoad dl = new SerialCodeDownLoad();
		assertTrue(dl.addRobotHttp());
		String serial = new String(Files.readAllBytes(SERIAL.toPath())).trim();
		assertTrue(serial, serial.matches("[0-9]{12}"));
		// A second registration and a serial download must both succeed and leave the file holding
		// the same twelve-digit code.
		assertTrue(dl.addRobotHttp());
		assertTrue(dl.getSerialCodeHttp());
		assertEquals(serial, new String(Files.readAllBytes(SERIAL.toPath())).trim());
		assertTrue(dl.putPuxCode());
		assertTrue(dl.getPuxCodeHttp());
		assertTrue(PUX.length() > 0);
	}

	@Test
	public void serialCodeCheckRefusesBadCodes() {
		SerialCodeDownLoad dl = new SerialCodeDownLoad();
		// digit sum 45: the last two digits must be 45
		assertFalse(dl.checkSerialCodeAndWrite("123456789000"));
		// Eleven digits are refused. The third code passes because its digits 1 to 9 and 0 sum to
		// 45 and it ends in 45, even with a space and a newline among them.
		assertFalse(dl.checkSerialCodeAndWrite("12345678904"));
		assertTrue(dl.checkSerialCodeAndWrite("1234567890 45\n"));
	}

	@Test
	public void serialCodeVoiceDownloadsTheCodeWhenTheRobotHasNone() throws Exception {
		new SerialCodeDownLoad().addRobotHttp();
		String serial = new String(Files.readAllBytes(SERIAL.toPath())).trim();
		// With the serial file gone, the voice command must fetch the code again and write the
		// same value.
		SERIAL.delete();
		new SerialCodeVoice(null).exec();
		assertEquals(serial, new String(Files.readAllBytes(SERIAL.toPath())).trim());
	}

	@Test
	public void servoErrorLogIsPosted() throws IOException {
		SotaAppManagerTest.write(SVLOG, "Fri Dec 11 00:10:00 2026 servo(3): readpos NG\n"
				+ "Fri Dec 11 00:10:05 2026 servo(3): readpos OK\n"
				+ "Fri Dec 11 00:11:00 2026 i2c error(desc=1, i2cadr=64)\n");
		// ConfigUtils.main is expected to post the servo error log, which the server reports in a
		// line containing "servo error log of".
		ConfigUtils.main(new String[0]);
		String line = awaitServer("servo error log of");
		// servo 3 was NG for 5 s; one i2c error at address 64
		assertTrue(line, line.contains("{\"ServoErrorCnt\":[0,0,0,5000,0,"));
		assertTrue(line, line.endsWith("],\"I2CErrorCnt\":{\"I2C64\":1}}"));
		// no i2c error
		SotaAppManagerTest.write(SVLOG, "Fri Dec 11 00:10:00 2026 servo(3): readpos NG\n");
		ConfigUtils.main(new String[0]);
		line = awaitServer("servo error log of");
		// Without i2c lines, the I2CErrorCnt map is posted empty rather than left out.
		assertTrue(line, line.endsWith("],\"I2CErrorCnt\":{}}"));
	}

	/** A servo meter and log as the robot leaves them: one i2c error. */
	static void servoFiles() throws IOException {
		// The meter line gives the first servo 100 and 200; servoLogIsPosted checks 100 as its
		// sv_on_time.
		SotaAppManagerTest.write(new File("/home/galbevel/vstonemagic/svmeter.csv"), "100,200\n");
		SotaAppManagerTest.write(SVLOG, "Fri Dec 11 00:11:00 2026: i2c error(desc=1, i2cadr=64)\n");
	}

	@Test
	public void servoLogIsPosted() throws Exception {
		servoFiles();
		assertTrue(new PostServoLog().postJson());
		String line = awaitServer("servo log of Sota");
		assertTrue(line, line.contains("\"sv_on_time\":[100,") && line.contains("\"i2c_er_cnt\":1"));
	}

	@Test
	public void servoLogKeptWhileTheServerIsDownIsPostedFirstNextTime() throws Exception {
		// With no proxy host the post can't reach the server, so postJson returns false and the
		// JSON is kept in BACKUP.
		System.clearProperty("http.proxyHost");
		assertFalse(new PostServoLog().postJson());
		// With the proxy restored, the next post must send the kept JSON and then the new one, and
		// then delete BACKUP.
		System.setProperty("http.proxyHost", "127.0.0.1");
		String kept = new String(Files.readAllBytes(PostServoLogTest.BACKUP.toPath()));
		servoFiles();
		assertTrue(new PostServoLog().postJson());
		// awaitServer consumes lines in order, so these two calls check that the kept log arrives
		// before the new one.
		assertTrue(awaitServer("servo log of").endsWith(": " + kept));
		assertTrue(awaitServer("servo log of").contains("\"i2c_er_cnt\":1"));
		assertFalse(PostServoLogTest.BACKUP.exists());
	}
}
