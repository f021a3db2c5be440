// Stand-in for the cloud speech recognizer's client. Its "speech" is read from the text file named by
// the system property speechrec.input: each start() takes the next line as one recognition,
// N-best sentences separated by " | ", each "<score> <label> <label> ...".
package jp.co.nttit.speechrec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

public class SRClientHelper {
	private static final HashMap<String, Integer> linesTaken = new HashMap<String, Integer>();
	private final HashMap<String, String> options = new HashMap<String, String>();
	private SRClientHelperListener listener;
	private Thread worker;

	public static SRClientHelper createHelper() throws SpeechRecException {
		return new SRClientHelper();
	}

	public void setListener(SRClientHelperListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignores the config and opens no device.
	 */
	public void initWithDevice(String config) throws SpeechRecException {
	}

	public void setOption(String key, String value) throws SpeechRecException {
		options.put(key, value);
	}

	public synchronized void start() throws SpeechRecException {
		final String line = nextLine();
		final long timeout = Long.parseLong(options.getOrDefault("recognition_timeout", "5000"));
		worker = new Thread(() -> {
			try {
				// answers a moment later, as speech would
				Thread.sleep(100);
				// Only didReady, then didRecognize or didComplete, are called; didRecord and
				// didSentenceEnd never are.
				listener.didReady();
				if (line == null) {
					// No line left stands for silence: after recognition_timeout ms (default 5000)
					// it reports RECOGNITION_TIMEOUT.
					Thread.sleep(timeout);
					listener.didComplete(new SpeechRecException("RECOGNITION_TIMEOUT", 1, "no speech"));
				} else {
					listener.didRecognize(new Nbest(line));
					listener.didComplete(null);
				}
			} catch (InterruptedException e) {
				// cancelled
			}
		});
		worker.start();
	}

	private static String nextLine() throws SpeechRecException {
		String path = System.getProperty("speechrec.input");
		if (path == null) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
			synchronized (linesTaken) {
				int taken = linesTaken.getOrDefault(path, 0);
				if (taken >= lines.size()) {
					return null;
				}
				linesTaken.put(path, taken + 1);
				return lines.get(taken);
			}
		} catch (IOException e) {
			throw new SpeechRecException("IO", 2, e.getMessage());
		}
	}

	public synchronized void cancel() throws SpeechRecException {
		if (worker != null) {
			worker.interrupt();
		}
	}

	public void stop() throws SpeechRecException {
		cancel();
	}

	public void release() throws SpeechRecException {
		cancel();
	}
}
