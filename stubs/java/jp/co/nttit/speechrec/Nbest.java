// Stand-in for the speech recognizer's N-best result, parsed from one line of SRClientHelper's input.
package jp.co.nttit.speechrec;

import java.util.ArrayList;
import java.util.List;

public class Nbest {
	private final List<Sentence> sentences = new ArrayList<Sentence>();

	Nbest(String line) {
		for (String part : line.split(" \\| ")) {
			String[] tokens = part.trim().split(" +");
			List<Word> words = new ArrayList<Word>();
			for (int i = 1; i < tokens.length; i++) {
				words.add(new Word(tokens[i]));
			}
			sentences.add(new Sentence(Double.parseDouble(tokens[0]), words));
		}
	}

	public List<Sentence> getSentenceList() {
		return sentences;
	}

	/** The text of the best sentence. */
	@Override
	public String toString() {
		Sentence best = null;
		for (Sentence s : sentences) {
			if (best == null || s.getScore() > best.getScore()) {
				best = s;
			}
		}
		StringBuilder text = new StringBuilder();
		if (best != null) {
			for (Word w : best.getWordList()) {
				text.append(w.getLabel().split(";")[0]);
			}
		}
		return text.toString();
	}
}
