// Stand-in for the speech recognizer's word: its label "surface;reading;...;pos:pos".
package jp.co.nttit.speechrec;

public class Word {
	private final String label;

	Word(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
