/*
 * Runs the app manager inside the test JVM and drives it through the channels it reads: button
 * commands written to its FIFO, lines sent to its TCP port, and files and system properties.
 * start() tees System.out into a buffer, so every check searches the output printed after a mark
 * taken with out.size(). start() also writes a serial file if none exists, a speech input, a
 * manifest-only app jar, and an app list with a button, a weekly and a one-date entry. Menu tests
 * send presses in the order the menu steps through its items.
 */
package jp.galbevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.SpeechRecog;

/** The program as SotaAppManager starts it, driven through its pipes and its TCP server. */
public class SotaAppManagerTest {
	static final String HOME = SotaAppManager.VSTONEMAGIC_HOME;
	/**
	 * Holds everything printed to System.out since start(); tests take out.size() as a mark and
	 * search only the output after it.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static final File APP_DIR = new File(SotaAppManager.APP_HOME + "sota_test/");
	static final File PROPS = new File(SotaAppManager.APP_PROP_FILEPATH);
	static final File SERIAL = new File(HOME + "update/lcc.conf");
	static final File WIFI = new File(HOME + "wps/wlan0.ssid");
	static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
	static SotaAppManager manager;
	static File speech;
	/**
	 * True when start() created the serial file, so clean() removes only a file this class made.
	 */
	static boolean madeSerial;
	/**
	 * timeAlarm is set two minutes in the past and dateAlarm a day ahead. start() writes both into
	 * the app list, and the alarm test checks the iterators against them.
	 */
	static Calendar timeAlarm = Calendar.getInstance(), dateAlarm = Calendar.getInstance();

	/** The app that the tests start: prints its exec_prop, then runs until stopped. */
	public static class App {
		/**
		 * Prints the greeting property, which the app list sets through exec_prop, then sleeps a
		 * minute so that tests can stop it while it is running.
		 */
		public static void main(String[] args) throws InterruptedException {
			System.out.println("greeting " + System.getProperty("greeting"));
			Thread.sleep(60000);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		final PrintStream console = System.out;
		// Each byte goes both to the buffer and to the original console, so output stays visible
		// while tests search it.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				console.write(b);
			}
		}, true));
		madeSerial = !SERIAL.exists();
		// A missing serial file is replaced by one with a fixed code, and clean() deletes it
		// again.
		if (madeSerial) {
			write(SERIAL, "123456789045\n");
		}
		speech = File.createTempFile("speech", ".txt");
		write(speech, "0.9 はい;ハイ;感動詞\n");
		// The recognizer reads its result from this file, which is named by the speechrec.input
		// property.
		System.setProperty("speechrec.input", speech.getPath());
		APP_DIR.mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, App.class.getName());
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, App.class.getProtectionDomain().getCodeSource().getLocation().toString());
		// The jar holds only a manifest whose main class is App and whose class path points at the
		// test classes, so launching the jar runs App.
		new JarOutputStream(new FileOutputStream(new File(APP_DIR, "sota_test_app.jar")), mf).close();
		// an alarm two minutes ago on today's weekday and tomorrow's, and one a day ahead
		timeAlarm.add(Calendar.MINUTE, -2);
		dateAlarm.add(Calendar.DATE, 1);
		// day runs from 1 for Sunday to 7 for Saturday, so DAYS[day - 1] is today and DAYS[day %
		// 7] is tomorrow. For example, Saturday (7) wraps to index 0, which is Sunday.
		int day = timeAlarm.get(Calendar.DAY_OF_WEEK);
		// App 2 fires at that time today and tomorrow, and since today's time has passed, its
		// first date is tomorrow's. App 3 fires once, at dateAlarm.
		write(PROPS, "length=3\n" + app(1, "button", "") + app(2, "time",
				new SimpleDateFormat("H:mm").format(timeAlarm.getTime()) + "," + DAYS[day - 1] + "," + DAYS[day % 7])
				+ app(3, "date", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(dateAlarm.getTime())));
		manager = new SotaAppManager();
		// ButtonProc reads the FIFO on a daemon thread, so it does not keep the JVM alive after
		// the tests.
		Thread buttons = new Thread(manager::ButtonProc);
		buttons.setDaemon(true);
		buttons.start();
	}

	/**
	 * Builds the seven property lines of app n. For example, n = 2 gives app2.title=Test2, with
	 * exec_prop -Dgreeting=hi -Dx=2 and working dir sota_test/.
	 */
	static String app(int n, String trigger, String option) {
		String p = "app" + n + ".";
		return p + "title=Test" + n + "\n" + p + "jar=sota_test_app.jar\n" + p + "exec_prop=-Dgreeting=hi -Dx=" + n + "\n"
				+ p + "workingdir=sota_test/\n" + p + "type=app\n" + p + "trigger=" + trigger + "\n" + p + "triggeroption=" + option + "\n";
	}

	@AfterClass
	public static void clean() throws IOException {
		for (File f : APP_DIR.listFiles()) {
			f.delete();
		}
		APP_DIR.delete();
		PROPS.delete();
		speech.delete();
		// Leaves the Wi-Fi SSID file empty rather than deleting it, as the WPS tests do after
		// their runs.
		write(WIFI, "");
		if (madeSerial) {
			SERIAL.delete();
		}
		System.clearProperty("speechrec.input");
	}

	static void write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	static String since(int mark) {
		byte[] all = out.toByteArray();
		// Decodes the bytes printed after the mark with the default charset.
		return new String(all, mark, all.length - mark);
	}

	static void await(int mark, String text) throws InterruptedException {
		// Polls every 100 ms for up to about ten seconds, then fails with the output since the
		// mark.
		for (int i = 0; i < 100 && !since(mark).contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue("no \"" + text + "\" in:\n" + since(mark), since(mark).contains(text));
	}

	/** One button command through menu.fifo; waits until it is done and the output holds each text. */
	static int send(String command, String... expected) throws Exception {
		int mark = out.size();
		// Opening the FIFO for writing blocks until the manager's reader has it open, so the
		// command reaches ButtonProc.
		write(new File(SotaAppManager.FIFO_NAME), command + "\n");
		// A "BTN: null" line is taken as the sign that the command was handled. The expected texts
		// are then sought after the same mark, so their order is not checked.
		await(mark, "BTN: null");
		for (String text : expected) {
			await(mark, text);
		}
		return mark;
	}

	/** Whether a process of this machine has the text in its command line. */
	static boolean running(String text) {
		// Each Linux process's arguments are in /proc/<pid>/cmdline, separated by NUL bytes, so a
		// text inside one argument is still found.
		for (File p : new File("/proc").listFiles()) {
			try {
				if (new String(Files.readAllBytes(new File(p, "cmdline").toPath())).contains(text)) {
					return true;
				}
			} catch (IOException e) {
				// not a process, or gone
			}
		}
		return false;
	}

	static void awaitEnd(String text) throws InterruptedException {
		// Waits up to about five seconds for every matching process to end.
		for (int i = 0; i < 50 && running(text); i++) {
			Thread.sleep(100);
		}
		assertFalse(text + " still running", running(text));
	}

	@Test
	public void settingsMenuEntersStepsAndLeaves() throws Exception {
		// A long press of both buttons enters the settings. The test expects a short press of
		// button 1 to move forward and button 0 to move back through the spoken items, and both
		// buttons together to leave to mode 0.
		send("CMD_BTN01L", "play " + HOME + "menu/Setting_Mode.wav", "play " + HOME + "menu/Description.wav");
		send("CMD_BTN1S", "play " + HOME + "menu/app_menu.wav");
		send("CMD_BTN1S", "play " + HOME + "menu/IP_Address.wav");
		send("CMD_BTN0S", "play " + HOME + "menu/app_menu.wav");
		send("CMD_BTN0S", "play " + HOME + "menu/End_Setting_Mode.wav");
		send("CMD_BTN0S", "play " + HOME + "menu/WPS_Connect.wav");
		send("CMD_BTN01S", "play " + HOME + "menu/Ending_Setting_Mode.wav", "MODE:0");
	}

	@Test
	public void idleButtonsSetTheVolumeAndPowerOff() throws Exception {
		File level = new File(HOME + "volume/level");
		// The volume level file is saved and restored, so the test leaves the setting as it found
		// it.
		String before = level.exists() ? new String(Files.readAllBytes(level.toPath())) : null;
		write(level, "4\n");
		// From level 4, two up presses give 5 and 6, and one down press goes back to 5.
		send("CMD_BTN1S", "play " + HOME + "volume/vol_up.wav", "LED unlock [0, 1, 2]", "speaker level 5");
		send("CMD_BTN1S", "speaker level 6");
		send("CMD_BTN0S", "play " + HOME + "volume/vol_down.wav", "speaker level 5");
		if (before == null) {
			level.delete();
		} else {
			write(level, before);
		}
		send("CMD_BTN4L", "play " + HOME + "power/oyasumi.wav", "the robot would power off");
	}

	@Test
	public void ipItemReadsOutTheWiredAddress() throws Exception {
		send("CMD_BTN01L");
		send("CMD_BTN1S");
		send("CMD_BTN1S", "play " + HOME + "menu/IP_Address.wav");
		// A short press of button 4 on the IP item reads the address one digit wav at a time. Only
		// digit files are collected, so the result is compared with each wired IPv4 address with
		// its dots removed.
		int mark = send("CMD_BTN4S", "play " + HOME + "ipvoice/eth.wav");
		StringBuilder read = new StringBuilder();
		for (Matcher m = Pattern.compile("ipvoice/([0-9])\\.wav").matcher(since(mark)); m.find();) {
			read.append(m.group(1));
		}
		String wired = "";
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (n.getName().startsWith("eth") && a instanceof Inet4Address) {
					// Spaces around each address make contains() match a whole address only. For
					// example, 19216801 does not match inside 192168010.
					wired += " " + a.getHostAddress().replace(".", "") + " ";
				}
			}
		}
		assertTrue(read + " not in" + wired, wired.contains(" " + read + " "));
	}

	@Test
	public void operationTestItemRunsTheTestProgram() throws Exception {
		send("CMD_BTN01L");
		send("CMD_BTN1S");
		send("CMD_BTN1S");
		// Operation test is the third item after the description. A short press of button 4 starts
		// it, and the test program's output line must appear.
		send("CMD_BTN1S", "play " + HOME + "menu/Operation_Test.wav");
		send("CMD_BTN4S", "play " + HOME + "menu/Start_Operation_Test.wav", "servosoundtest: moved the servos");
	}

	/** The camera's picture: a QR code of the text. */
	static File qr(String text) throws Exception {
		// Writes a 200 by 200 PNG of the text and points camera.image at it, which the QR reader
		// then uses as the camera's picture. The caller must clear the property and delete the
		// file.
		File qr = File.createTempFile("wifi", ".png");
		MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "png", qr.toPath());
		System.setProperty("camera.image", qr.getPath());
		return qr;
	}

	@Test
	public void qrItemJoinsTheNetworkOfThePicture() throws Exception {
		// This is the standard Wi-Fi QR text: S is the network name, T the security type and P the
		// pass phrase.
		File qr = qr("WIFI:S:HomeNet;T:WPA;P:secret123;;");
		try {
			send("CMD_BTN01L");
			send("CMD_BTN0S");
			send("CMD_BTN0S", "play " + HOME + "menu/wlan.wav");
			// The connected sound and "MODE:0" show that the manager went back to idle after
			// joining.
			send("CMD_BTN4S", "ssid  HomeNet pass secret123 type WPA", "ESSID:\"HomeNet\"", "play " + HOME + "wps/connected.wav",
					"BTN: null  MODE:0");
		} finally {
			System.clearProperty("camera.image");
			qr.delete();
		}
	}

	@Test
	public void qrCodesWithAnEmptyFieldOrAColonAreReadAndOthersRefused() throws Exception {
		// The cases are an empty pass, a pass with a colon that must stay whole, and a plain URL
		// that must be refused. c[1] holds the expected log text, or null where the code is
		// refused.
		String[][] cases = { { "WIFI:S:Cafe;T:nopass;P:;;", "ssid  Cafe pass  type nopass" },
				{ "WIFI:S:HomeNet;T:WPA;P:se:cret;;", "ssid  HomeNet pass se:cret type WPA" }, { "https://example.com/", null } };
		for (String[] c : cases) {
			File qr = qr(c[0]);
			int mark = out.size();
			try {
				assertEquals(c[1] != null, new ConnectWifiQRCode(null).exec());
			} finally {
				System.clearProperty("camera.image");
				qr.delete();
			}
			assertTrue(since(mark), since(mark).contains("play " + HOME + "wps/" + (c[1] != null ? "qrok.wav" : "qrng.wav")));
			// "ssid  " appears only when a code was read, so a refused code must not print it.
			assertEquals(c[1] != null, since(mark).contains("ssid  "));
			if (c[1] != null) {
				assertTrue(since(mark), since(mark).contains(c[1]));
			}
		}
	}

	@Test
	public void wpsItemJoinsAndReturnsToIdle() throws Exception {
		write(WIFI, "");
		send("CMD_BTN01L");
		send("CMD_BTN0S", "play " + HOME + "menu/WPS_Connect.wav");
		send("CMD_BTN4S", "wpa_state=COMPLETED", "play " + HOME + "wps/connected.wav", "BTN: null  MODE:0");
	}

	@Test
	public void wpsEndsWhenWpaGivesNoState() throws Exception {
		File start = new File(HOME + "wps/wps_start.sh");
		byte[] script = Files.readAllBytes(start.toPath());
		// a WPS start that leaves wpa_supplicant down
		write(start, "#!/bin/sh\n");
		WIFI.delete();
		int mark = out.size();
		try {
			// With no wpa_supplicant state to read, exec must return false, play the error sound
			// and end WPS.
			assertFalse(new ConnectWifiWPS(null).exec());
		} finally {
			Files.write(start.toPath(), script);
			write(WIFI, "");
		}
		assertTrue(since(mark), since(mark).contains("play " + HOME + "wps/connect_error.wav") && since(mark).contains("WPS: ended"));
	}

	@Test
	public void appMenuStartsAnAppWithItsExecPropAndStopsIt() throws Exception {
		send("CMD_BTN01L");
		send("CMD_BTN1S");
		// A short press of button 4 on the app menu opens the app list.
		send("CMD_BTN4S", "play " + HOME + "menu/app_menu_select.wav");
		// no title.wav and no TTS licence: the app's number
		send("CMD_BTN1S", "play " + HOME + "ipvoice/1.wav");
		int mark = send("CMD_BTN4S", "play " + HOME + "menu/app_start.wav", "[SotaAppExec] start Test1");
		// The "[App]" line shows that the started app got the greeting from its exec_prop.
		await(mark, "[App] greeting hi");
		send("CMD_BTN01S", "play " + HOME + "menu/app_end.wav");
		awaitEnd("sota_test_app.jar");
		Thread.sleep(300);
	}

	@Test
	public void reloadAndTheStartupApp() throws Exception {
		// The Startup key names the jar that START_STARTUP runs. That run prints a null greeting,
		// so the app's exec_prop is not applied to it.
		write(PROPS, "length=1\nStartup=sota_test/sota_test_app.jar\n" + app(1, "button", ""));
		send("RELOAD", "[SotaAppManager] loadAppList", "add_list app : Test1");
		int mark = send("START_STARTUP", "[SotaAppExec] start StartUp");
		await(mark, "[App] greeting null");
		// a reload stops the running startup app and starts the new one
		mark = send("RELOAD", "add_list app : Test1");
		await(mark, "[App] greeting null");
		// Stops the startup app so that later tests find no jar process running.
		send("STOP_STARTUP");
		awaitEnd("sota_test_app.jar");
	}

	@Test
	public void alarmsRunOnTheirWeekdaysAndDate() throws Exception {
		Calendar tomorrow = (Calendar) timeAlarm.clone();
		tomorrow.add(Calendar.DATE, 1);
		// AlarmAppList holds the weekly and the one-date entries in app-list order. App 2's time
		// passed two minutes ago today, so its next date is the same minute tomorrow.
		assertEquals(minute(tomorrow), manager.AlarmAppList.get(0).getIterator().next());
		assertEquals(minute(dateAlarm), manager.AlarmAppList.get(1).getIterator().next());
	}

	/**
	 * Drops seconds and milliseconds, since the alarm formats carry only the hour and minute.
	 */
	static Date minute(Calendar c) {
		Calendar m = (Calendar) c.clone();
		m.set(Calendar.SECOND, 0);
		m.set(Calendar.MILLISECOND, 0);
		return m.getTime();
	}

	static Object request(String line) throws Exception {
		// Each request opens its own connection to port 6495, sends one line and reads back one
		// serialized object.
		try (Socket s = new Socket("127.0.0.1", 6495)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new ObjectInputStream(s.getInputStream()).readObject();
		}
	}

	@Test
	public void tcpServerRecognisesAndCachesSpeech() throws Exception {
		int mark = out.size();
		// RECOG_START takes a timeout in milliseconds, and the result comes from the speech file
		// written in start().
		SpeechRecog.RecogResult result = (SpeechRecog.RecogResult) request("RECOG_START;5000");
		assertTrue(result.recognized);
		assertEquals("はい", result.basicresult);
		assertEquals("感動詞", result.Sentencelist.get(0).wordlist.get(0).types[0]);
		await(mark, "LED unlock [8, 9, 10, 11, 12, 13]");

		// Cache keys are the Base64 of the UTF-8 text. A miss answers NG and a put answers OK,
		// after which a get returns a path under /var/sota/tts/ to a file the same length as the
		// wav.
		String text = Base64.getEncoder().encodeToString("テスト".getBytes("UTF-8"));
		assertEquals("NG", request("TTS_GET_CACHE;" + text));
		File wav = wav(1);
		// cache.conf is removed afterwards only if this test created it.
		boolean hadConf = new File("/var/sota/tts/cache.conf").exists();
		assertEquals("OK", request("TTS_PUT_CACHE;" + text + ";" + wav.getPath()));
		String cached = (String) request("TTS_GET_CACHE;" + text);
		assertTrue(cached, cached.startsWith("/var/sota/tts/") && new File(cached).length() == wav.length());
		new File(cached).delete();
		if (!hadConf) {
			new File("/var/sota/tts/cache.conf").delete();
		}
		wav.delete();
	}

	static File wav(int seconds) throws IOException {
		File f = File.createTempFile("sota", ".wav");
		// Silent 8 kHz, 8-bit mono PCM takes 8000 bytes per second, so wav(10) lasts ten seconds.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format, 8000 * seconds),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@Test
	public void wavPipePlaysAndStopsByKey() throws Exception {
		File wav = wav(10);
		File fifo = new File(HOME + "wavplay.fifo");
		// A wavplay.fifo line gives an action, a key and a path. The key ties the later stop to
		// this playback.
		write(fifo, "play,k1," + wav.getPath() + "\n");
		for (int i = 0; i < 50 && !running(wav.getPath()); i++) {
			Thread.sleep(100);
		}
		assertTrue("aplay not started", running(wav.getPath()));
		long stop = System.currentTimeMillis();
		write(fifo, "stop,k1\n");
		awaitEnd(wav.getPath());
		// The stop must end the ten-second playback within five seconds, so the sound was stopped
		// and did not simply play to its end.
		assertTrue(System.currentTimeMillis() - stop < 5000);
		wav.delete();
	}

	@Test
	public void stoppingAnEntryWithNoProcessRunsNoKill() throws Exception {
		// Turns on the Utils debug log so that the kill commands are printed.
		CRobotUtil.setDebugOut("Utils", true);
		int mark = out.size();
		// the menu's first entry, which the shutdown hook stops too
		manager.AppList.get(0).stop();
		CRobotUtil.setDebugOut("Utils", false);
		// killPid logs "kill -1"; runCmd would log the command once more
		assertEquals(1, since(mark).split("\\[Utils\\] kill -1\n", -1).length - 1);
	}
}
