// Stand-in for the robot maker's SpeechRecog: the recognition result that clients of the TCP server read.
package jp.galbevel.sotatalk;

import java.io.Serializable;
import java.util.ArrayList;

public class SpeechRecog {
	public static class RecogResult implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean recognized;
		public String basicresult;
		public ArrayList<Sentence> Sentencelist;
	}

	public static class Sentence implements Serializable {
		private static final long serialVersionUID = 1L;
		public double score;
		public ArrayList<Word> wordlist;
	}

	public static class Word implements Serializable {
		private static final long serialVersionUID = 1L;
		public String[] Labels;
		public String[] types;
	}
}
