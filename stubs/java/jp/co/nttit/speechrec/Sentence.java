// Stand-in for the speech recognizer's sentence of an N-best result.
package jp.co.nttit.speechrec;

import java.util.List;

public class Sentence {
	private final double score;
	private final List<Word> words;

	Sentence(double score, List<Word> words) {
		this.score = score;
		this.words = words;
	}

	public double getScore() {
		return score;
	}

	public List<Word> getWordList() {
		return words;
	}
}
