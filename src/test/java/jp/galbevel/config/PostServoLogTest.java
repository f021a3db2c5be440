/*
 * Writes a servo meter file and log, lets the post fail, and reads the kept JSON back with Gson to
 * check the counts. clean() runs after each test and is also called from MakerServerTest. It
 * deletes both copies of the servo files and the backup.
 */
package jp.galbevel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileReader;

import org.junit.After;
import org.junit.Test;

import com.google.gson.Gson;

/** The servo log send: what it counts, kept for later when it can't be posted. */
public class PostServoLogTest {
	static final File BACKUP = new File("/var/sota/cantpostjson.txt");

	@After
	public void clean() {
		for (String f : new String[] { "/var/sota/svlastnglog.txt", "/var/sota/svmeter.csv", "/var/sota/svlog.txt",
				"/home/galbevel/vstonemagic/svmeter.csv", "/home/galbevel/vstonemagic/svlog.txt" }) {
			new File(f).delete();
		}
		BACKUP.delete();
	}

	@Test
	public void countsServoAndI2cErrorsAndKeepsTheJsonWhenThePostFails() throws Exception {
		StringBuilder meter = new StringBuilder();
		// There are 32 meter lines, and line i holds 100+i and 200+i, so servo 31's on time is 131
		// and servo 0's trip is 200.
		for (int i = 0; i < 32; i++) {
			meter.append(100 + i).append(',').append(200 + i).append('\n');
		}
		// a line cut short
		meter.append("13\n");
		SotaAppManagerTest.write(new File("/home/galbevel/vstonemagic/svmeter.csv"), meter.toString());
		// Servo 3 goes NG, then OK five seconds later, then NG again, which gives two NG counts
		// and 5000 ms of error time.
		SotaAppManagerTest.write(new File("/home/galbevel/vstonemagic/svlog.txt"), "Fri Dec 11 00:10:00 2026: servo(3): readpos NG\n"
				+ "Fri Dec 11 00:10:05 2026: servo(3): readpos OK\n" + "Fri Dec 11 00:10:06 2026: servo(3): readpos NG\n"
				+ "Fri Dec 11 00:11:00 2026: i2c error(desc=1, i2cadr=64)\n");
		// the maker's servo log server can't be reached here
		assertFalse(new PostServoLog().postJson());
		PostServoLog.PostData data;
		try (FileReader r = new FileReader(BACKUP)) {
			data = new Gson().fromJson(r, PostServoLog.PostData.class);
		}
		assertEquals(131, data.sv_on_time[31]);
		assertEquals(200, data.sv_trip[0]);
		assertEquals(2, data.sv_er_cnt[3]);
		assertEquals(5000, data.sv_er_time[3]);
		assertEquals(1, data.i2c_er_cnt);
	}
}
