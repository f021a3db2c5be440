package jp.galbevel.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The update itself, as sotaupdate.service runs it, and its version rule. */
public class SotaUpdateTest {

	@Test
	public void updateFindsNothingNewerThanTheInstalledPackage() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SotaUpdate.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String log = out.toString();
		assertTrue(log, log.contains("Internet connected"));
		assertTrue(log, log.contains("play /home/galbevel/vstonemagic/update/No_Update.wav"));
	}

	@Test
	public void versionCheckComparesMajorMinorPatchAsNumbers() {
		SotaUpdate up = new SotaUpdate(null);
		assertTrue(up.versionCheck("1.9.9", "2.0.0"));
		assertTrue(up.versionCheck("1.9.0", "1.10.0"));
		assertTrue(up.versionCheck("1.2.9", " 1.2.10"));
		assertFalse(up.versionCheck("1.2.3", "1.2.3"));
		assertFalse(up.versionCheck("2.0.0", "1.9.9"));
		assertFalse(up.versionCheck("1.3.0", "1.2.9"));
	}
}
