/*
 * Runs a TCP service on port 6495 that answers one request per connection: speech recognition, and
 * lookup or storage in a text-to-speech cache. StartServer creates the shared recognizer and
 * cache, then starts the accept loop on its own thread. Each accepted socket gets a new thread
 * running ControlTCPServerTask, which reads one line and splits it on ";". The task dispatches on
 * the first field, writes one Java-serialized reply and closes the socket.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Base64;

import jp.co.nttit.speechrec.Nbest;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.SpeechRecog;

public class ControlTCPServer implements Runnable {
	final static String TAG="ControlTCPServer";
	Thread serverTh;
	/**
	 * Static, so every connection thread shares one recognizer and one cache. Each stays null if
	 * its constructor throws, and requests that need it then get no reply.
	 */
	public static SpeechRecogHost recog;
	public static TextToSpeechCashe tts;
	LEDColorTask ledcolortask;
	public ControlTCPServer(LEDColorTask ledcolortask){
		this.ledcolortask=ledcolortask;
	}
	public void StartServer(){
		CRobotUtil.setDebugOut(TAG,true);

		try {
			recog=new SpeechRecogHost(ledcolortask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			tts=new TextToSpeechCashe();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		serverTh= new Thread(this);
		serverTh.start();
	}
	
	/**
	 * Both loops run until this is true.
	 */
	boolean end = false;
	@Override
	public void run() {
		
		while(!end){
			ServerSocket serverSocket = null;
			try {
				// If the socket cannot be created, serverSocket stays null, the inner loop breaks
				// and the outer loop tries again straight away.
				serverSocket = new ServerSocket(6495);
				// The 30 s accept timeout wakes accept regularly so the loop can check end again.
				serverSocket.setSoTimeout(30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			while(!end){
				Socket socket = null;
				if ( serverSocket != null ) {
					try {
						socket = serverSocket.accept();
						// Each client is served on its own thread, so a slow recognition does not
						// block further accepts.
						Thread t = new Thread(new ControlTCPServerTask(socket));
						t.start();
					} catch ( SocketTimeoutException e2) {
						//socket.accept() タイムアウト
					} catch ( IOException e) {
						//socket.accept() エラー
						e.printStackTrace();
					}
				} else {
					//ServerSocketがnullだったら終了。
					break;
				}
			}
		}
	}

	class ControlTCPServerTask implements Runnable {
		Socket socket=null;
		public ControlTCPServerTask(Socket socket){
			this.socket=socket;
		}
		@Override
		public void run() {
			CRobotUtil.Debug(TAG,"[ControlTCPServerTask]start");
			SocketAddress clientAddress = socket.getRemoteSocketAddress();
			CRobotUtil.Log(TAG,"[ControlTCPServerTask]accept:" + clientAddress);
			ObjectOutputStream out = null;

			BufferedReader in = null;
			try {
				in = new BufferedReader( new InputStreamReader( socket.getInputStream()) );
				// Replies are written as serialized Java objects, so the client must read them
				// with an ObjectInputStream. Constructing this stream writes the stream header
				// first.
				out = new ObjectOutputStream(socket.getOutputStream());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			String request = null;

			try {
				// Only one request line is handled per connection; unknown commands get no reply.
				if((request = in.readLine()) != null){
					CRobotUtil.Debug(TAG, request);
					String[] requests = request.split(";");
					switch (requests[0]){
					case "RECOG_START":
						// Format "RECOG_START;<timeout>". A non-numeric timeout throws
						// NumberFormatException, which the outer catch handles.
						int timeout = Integer.parseInt(requests[1]);
						if(recog == null) {
							break;
						}
						Nbest nbest = recog.getRecognitionNbest(timeout);
						SpeechRecog.RecogResult result=SpeechRecogHost.Nbest2Result(nbest);
						try {
							out.writeObject(result);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						break;
					case "TTS_GET_CACHE":
						CRobotUtil.Debug(TAG,"[TTS_GET_CACHE]in");
						if(tts == null) {
							break;
						}
						String text = requests[1];
						try {
							// Format "TTS_GET_CACHE;<Base64 text>". The text is decoded with the
							// platform default charset, and the reply is the cached file name or
							// "NG".
							text = new String(Base64.getDecoder().decode(text));
							CRobotUtil.Debug(TAG,"[TTS_GET_CACHE]text:"+text);
							String file = tts.getCache(text);
							if(file != null) {
								CRobotUtil.Debug(TAG,"[TTS_GET_CACHE]ret cache "+file);
								out.writeObject(file);
							} else {
								CRobotUtil.Debug(TAG,"[TTS_GET_CACHE]ret cache ng");
								out.writeObject("NG");
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						break;
					case "TTS_PUT_CACHE":
						if(tts == null) {
							break;
						}
						text = requests[1];
						text = new String(Base64.getDecoder().decode(text));
						String file = requests[2];
						CRobotUtil.Debug(TAG,"[TTS_PUT_CACHE]text:"+text+" , file:"+file);
						tts.writeCache(text, file);
						try {
							out.writeObject("OK");
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, so each connection closes after its single reply or failure.
				if(socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
}
