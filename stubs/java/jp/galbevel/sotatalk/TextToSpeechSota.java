// Stand-in for the robot maker's speech synthesis; only reached past the TTS licence check, which
// always refuses here, so it synthesises nothing.
package jp.galbevel.sotatalk;

public class TextToSpeechSota {
	public static String getTTSFile(String text) {
		return null;
	}
}
