/*
 * Reads a serial code aloud as a chain of recorded WAV clips, one clip per character. When no code
 * is available, it plays a prompt, tries two HTTP downloads through SerialCodeDownLoad and reads
 * the code again if either download succeeded. If both downloads fail, it plays an error clip and
 * deletes lcc.conf. main builds an instance with a null listener and calls exec. Two private
 * helpers open AES decrypting or encrypting file streams, keyed by the first output line of an
 * external program.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SerialCodeVoice extends SotaConfigBase {
static final String TAG="SerialCodeVoice";


	public SerialCodeVoice(SotaAppExec.SotaAppExecListener _li) {
		super(_li);
	}
	public static void main(String[] args) {
		SerialCodeVoice codegen=new SerialCodeVoice(null);
		codegen.exec();

	}
	/**
	 * Returns false on every path, whether the code was spoken, fetched or neither. Any exception
	 * in the download branch ends that branch with no further clips.
	 */
	@Override
	public boolean proc() {
		CRobotUtil.setDebugOut(TAG, true);
		//シリアルコードを読み上げる
		if(!saySerialCode()) {
			try{
				//シリアルコード取得処理つかっていきましょう
				CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_get.wav");

				//データDLを行う.いずれかが成功していること
				SerialCodeDownLoad dl=new SerialCodeDownLoad();
					boolean b_serial=dl.getSerialCodeHttp();
					boolean b_pux=dl.getPuxCodeHttp();
					// One successful source is enough. The result of the second saySerialCode call
					// is not checked, so if getSerialCode still returns null, nothing more is
					// played.
					if(b_serial||b_pux) {
						saySerialCode();
					}
					else{
						//error
						CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_error.wav");
						// Configのコード削除し、configFusionUdpで再度実行できるようにする
						(new File("/home/galbevel/vstonemagic/update/lcc.conf")).delete();
					}

			}catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns false without any sound when getSerialCode gives null. Otherwise it plays an intro
	 * clip, then a clip named after each character, then a closing clip.
	 */
	public boolean saySerialCode() {

		String line=CRobotUtil.getSerialCode();
		if(line!=null) {
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_my.wav");

			//シリアルコード独話
			for(int i=0;i<line.length();i++){
				String c=line.substring(i,i+1);
				CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/"+c+".wav");
				// Pauses 1.5 seconds after every fourth character to group the reading. For a
				// 10-character code, pauses follow characters 4 and 8, with none after the last
				// two.
				if((i+1)%4==0){
					CRobotUtil.wait(1500);
				}
			}
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/ipvoice/serialcode_desu.wav");
			return true;
		}
		return false;
	}

    /**
     * Waits for the program to exit, then returns the first line of its standard output. Returns
     * null when that output is empty or when starting or waiting throws.
     */
    private static String getHwCode(){
		ProcessBuilder pb = new ProcessBuilder( "/home/galbevel/vstonemagic/sotalcc" , "YOUR_SOTALCC_KEY" );
		try {
			Process process = pb.start();
			process.waitFor();
			BufferedReader br = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
			return br.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return null;
    }

    /**
     * Decrypts filename with AES, using the bytes of getHwCode's line as the key. An AES key must
     * be 16, 24 or 32 bytes; any other length makes init throw InvalidKeyException, and the method
     * then returns null, as it also does for a missing file.
     */
    private static CipherInputStream getClipherInputStream(String filename){
    	String CRYPTO_ALGORYTHM = "AES";

    	try {
    		String key=getHwCode();
    		//暗号化キーを指定して暗号化復号する準備
    		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
	    	Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
	    	cipher.init(Cipher.DECRYPT_MODE, sksSpec);

	    	// 復号する CipherInputStream を生成
	    	CipherInputStream cis = new CipherInputStream(
	    	                      new FileInputStream(filename), cipher);

	    	return cis;
		} catch (FileNotFoundException | NoSuchAlgorithmException
				| NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;

    }
    /**
     * Uses the same key and algorithm as the decrypting helper, so files written here can be read
     * back there. Missing parent directories are created first so FileOutputStream can open the
     * path.
     */
    private static CipherOutputStream getClipherOutputStream(String filename){
    	String CRYPTO_ALGORYTHM = "AES";

    	try {
    		String key=getHwCode();

    		File file = new File(filename);
    		File parentDir=file.getParentFile();
    		if(parentDir!=null){
    			if(!parentDir.exists()){
    				parentDir.mkdirs();
    			}
    		}

    		//暗号化キーを指定して暗号化復号する準備
    		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
	    	Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
	    	cipher.init(Cipher.ENCRYPT_MODE, sksSpec);

			CipherOutputStream cos = new CipherOutputStream(
					 new FileOutputStream(filename), cipher);
			return cos;
		} catch (FileNotFoundException | NoSuchAlgorithmException
				| NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;

    }

}
