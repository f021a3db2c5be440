// Stand-in for the speech recognizer's listener type: the callbacks of one recognition.
package jp.co.nttit.speechrec;

public abstract class SRClientHelperListener {
	public abstract void didReady();

	public abstract void didRecord(short[] samples);

	public abstract void didSentenceEnd();

	public abstract void didRecognize(Nbest result);

	public abstract void didComplete(SpeechRecException exception);
}
