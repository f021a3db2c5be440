/*
 * Checks the recognition helpers against results read from the text file named by the
 * speechrec.input property. Each line is one utterance: a score, then words written as
 * surface;reading;type, with | between N-best alternatives. Each recognition call consumes the
 * next line, so the calls in a test must follow the file's order.
 */
package jp.galbevel.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.nttit.speechrec.Nbest;

/** SpeechRecogHost's result helpers, on the stand-in recognizer's speech. */
public class SpeechRecogHostTest {
	static final File SERIAL = new File("/home/galbevel/vstonemagic/update/lcc.conf");
	static SpeechRecogHost host;
	static File speech;
	static boolean madeSerial;

	@BeforeClass
	public static void start() throws IOException {
		madeSerial = !SERIAL.exists();
		speech = File.createTempFile("speech", ".txt");
		if (madeSerial) {
			// A serial file is written if none exists, and clean() deletes it only when this class
			// made it.
			SotaAppManagerTest.write(SERIAL, "123456789045\n");
		}
		try (FileWriter w = new FileWriter(speech)) {
			w.write("1.0 はい;ハイ;感動詞\n");
			w.write("0.8 田中;タナカ;名詞:固有:姓 です;デス;助動詞 | 0.3 いいえ;イイエ;感動詞\n");
			w.write("0.9 止めて;ストップ;動詞\n");
		}
		System.setProperty("speechrec.input", speech.getPath());
		host = new SpeechRecogHost(new LEDColorTask());
	}

	@AfterClass
	public static void clean() {
		System.clearProperty("speechrec.input");
		speech.delete();
		if (madeSerial) {
			SERIAL.delete();
		}
	}

	@Test
	public void helpersReadTheResult() throws Exception {
		Nbest yes = host.getRecognitionNbest(5000);
		assertEquals("はい", yes.toString());
		// a word is found by its reading too
		assertEquals("ハイ", SpeechRecogHost.CheckBestContains(new String[] { "イイエ", "ハイ" }, yes));
		// CheckBestMatch takes patterns: "は." matches はい, and the matching pattern itself is
		// returned.
		assertEquals("は.", SpeechRecogHost.CheckBestMatch(new String[] { "イ.エ", "は." }, yes));
		assertTrue(SpeechRecogHost.CheckContains("ハイ", yes));
		assertEquals(SpeechRecogHost.ANSWER_YES, SpeechRecogHost.getYesorNo(yes));

		Nbest name = host.getRecognitionNbest(5000);
		// getNames returns the reading of words typed as a family name, giving タナカ from 田中.
		assertArrayEquals(new String[] { "タナカ" }, SpeechRecogHost.getNames(name));
		// The best sentence holds neither yes nor no, so the answer is empty, even though the
		// second alternative is いいえ.
		assertEquals("", SpeechRecogHost.getYesorNo(name));

		host.clearInturruptWards();
		// The interrupt word is matched on the reading, since 止めて is read as ストップ in the third
		// line.
		host.addInturruptWard("ストップ");
		SpeechRecogHost.ListenResult listen = host.Listen(1, 5000);
		assertTrue(listen.isInturrupt());
		assertEquals("ストップ", listen.getInturruptString());
	}

	@Test
	public void helpersPickTheBestSentenceAndTheRightWords() throws Exception {
		File words = File.createTempFile("speech", ".txt");
		SotaAppManagerTest.write(words, "1.0 イエス;イエス;名詞\n0.9 おはよう;オハヨウ;感動詞 | 0.4 おはよ;オハヨ;感動詞\n"
				+ "0.9 東京;トウキョウ;名詞:固有:地域 に;ニ;助詞\n");
		// The property is switched to another file and set back in finally, so the class's own
		// file serves the other test.
		System.setProperty("speechrec.input", words.getPath());
		try {
			Nbest yes = host.getRecognitionNbest(5000);
			// isRecognizing must be false once a recognition call has returned.
			assertFalse(host.isRecognizing());
			// イエス holds the no-word イエ; a katakana word is found as written and as read
			assertEquals(SpeechRecogHost.ANSWER_YES, SpeechRecogHost.getYesorNo(yes));
			assertEquals("イエス", SpeechRecogHost.CheckBestContains(new String[] { "イエス" }, yes));
			// the N-best's first sentence
			assertEquals("おはよう", host.getRecognition(5000));
			// getPlaceName takes the reading of the word typed as a region and skips the particle
			// に.
			assertArrayEquals(new String[] { "トウキョウ" }, SpeechRecogHost.getPlaceName(host.getRecognitionNbest(5000)));
		} finally {
			System.setProperty("speechrec.input", speech.getPath());
			words.delete();
		}
	}
}
