// Stand-in for the robot maker's CRobotUtil (RobotLib): logging, waits and the robot's identity.
package jp.galbevel.RobotLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.TimeZone;

public class CRobotUtil {
	private static final HashSet<String> debugTags = new HashSet<String>();

	public static void Log(String tag, String msg) {
		System.out.println("[" + tag + "] " + msg);
	}

	/**
	 * Prints only for tags switched on by setDebugOut; none are on at start.
	 */
	public static void Debug(String tag, String msg) {
		if (debugTags.contains(tag)) {
			Log(tag, msg);
		}
	}

	public static void Err(String tag, String msg) {
		System.err.println("[" + tag + "] " + msg);
	}

	public static void setDebugOut(String tag, boolean on) {
		if (on) {
			debugTags.add(tag);
		} else {
			debugTags.remove(tag);
		}
	}

	public static void wait(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isEdison() {
		return new File("/home/galbevel/vstonemagic/vsmd_edison").exists();
	}

	public static boolean isRpi() {
		return System.getProperty("os.name").startsWith("Linux") && !isEdison();
	}

	/** The serial code that SerialCodeDownLoad writes, null when the robot has none. */
	public static String getSerialCode() {
		return firstLine("/home/galbevel/vstonemagic/update/lcc.conf");
	}

	public static TimeZone getTimeZone() {
		String id = firstLine("/etc/timezone");
		return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id.trim());
	}

	/**
	 * A missing or unreadable file gives null, which getTimeZone turns into the JVM's default
	 * zone.
	 */
	private static String firstLine(String path) {
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			return br.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
