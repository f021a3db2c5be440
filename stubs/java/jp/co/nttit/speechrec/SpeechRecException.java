// Stand-in for the speech recognizer's error.
package jp.co.nttit.speechrec;

public class SpeechRecException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String type;
	private final int errorNo;

	public SpeechRecException(String type, int errorNo, String message) {
		super(message);
		this.type = type;
		this.errorNo = errorNo;
	}

	public String getType() {
		return type;
	}

	public int getErrorNo() {
		return errorNo;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
