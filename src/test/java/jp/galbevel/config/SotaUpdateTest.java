/*
 * Runs the updater's main as the service would and checks its log, and checks versionCheck on
 * pairs of versions. The first test installs a minimal Debian package with dpkg so that the
 * updater finds it installed, captures System.out around main, and purges the package afterwards.
 */
package jp.galbevel.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import jp.galbevel.RobotLib.CRobotUtil;

/** The update itself, as sotaupdate.service runs it, and its version rule. */
public class SotaUpdateTest {

	static void sh(String script) throws Exception {
		// Runs the script with this process's stdin, stdout and stderr and waits for it to end;
		// its exit status is ignored.
		new ProcessBuilder("sh", "-c", script).inheritIO().start().waitFor();
	}

	@Test
	public void updateFindsNothingNewerThanTheInstalledPackages() throws Exception {
		// the robot's communication pack, installed
		sh("d=$(mktemp -d) && mkdir -p $d/p/DEBIAN && printf 'Package: commu-pack\\nVersion: 1.0.0\\nArchitecture: all\\n"
				+ "Maintainer: test <root@localhost>\\nDescription: test\\n' > $d/p/DEBIAN/control && dpkg-deb --build $d/p $d/c.deb"
				+ " >/dev/null && dpkg -i $d/c.deb >/dev/null; rm -rf $d");
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		CRobotUtil.setDebugOut("Utils", true);
		try {
			// The log must show the network check, an install of that package and the no-update
			// sound.
			SotaUpdate.main(new String[0]);
		} finally {
			CRobotUtil.setDebugOut("Utils", false);
			System.setOut(console);
			sh("dpkg -P commu-pack >/dev/null");
		}
		String log = out.toString();
		assertTrue(log, log.contains("Internet connected"));
		assertTrue(log, log.contains("apt-get install commu-pack"));
		assertTrue(log, log.contains("play /home/galbevel/vstonemagic/update/No_Update.wav"));
	}

	@Test
	public void versionCheckComparesMajorMinorPatchAsNumbers() {
		SotaUpdate up = new SotaUpdate(null);
		// versionCheck(a, b) must be true only when b is newer, comparing each part as a number:
		// 1.10.0 beats 1.9.0. A leading space in b is tolerated.
		assertTrue(up.versionCheck("1.9.9", "2.0.0"));
		assertTrue(up.versionCheck("1.9.0", "1.10.0"));
		assertTrue(up.versionCheck("1.2.9", " 1.2.10"));
		assertFalse(up.versionCheck("1.2.3", "1.2.3"));
		assertFalse(up.versionCheck("2.0.0", "1.9.9"));
		assertFalse(up.versionCheck("1.3.0", "1.2.9"));
	}
}
