/*
 * Talks to a serial and license server, keyed by a hardware code printed by an external command.
 * addRobotHttp and getSerialCodeHttp fetch a serial that checkSerialCodeAndWrite validates and
 * writes to lcc.conf; putPuxCode uploads a license string from a second command, and
 * getPuxCodeHttp downloads hex data into a ROM file. main runs registration and the license
 * upload, then plays an OK or error sound. The two cipher helpers open AES streams keyed by the
 * hardware code.
 */
package jp.galbevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SerialCodeDownLoad {
	static final String TAG = "SerialCodeDownLoad";
	private static final String putserialurl = "http://serial.example/addrobot.php?code=";
	private static final String getserialurl = "http://serial.example/getserial.php?code=";
	private static final String putpuxurl = "http://serial.example/addlicense.php?code=";
	private static final String getpuxurl = "http://serial.example/getlicense.php?code=";
	
	public static void main(String[] args) throws MalformedURLException, ProtocolException, IOException{
		SerialCodeDownLoad dl = new SerialCodeDownLoad();
		boolean b_serial = dl.addRobotHttp();
		boolean b_pux = dl.putPuxCode();
		// Both calls always run, since their results are stored before being combined.
		if(b_serial && b_pux){
			CRobotUtil.Log(TAG,"OK");
			CPlayWave.PlayWave_wait("sound/serial_ok.wav");
		}else{
			CRobotUtil.Log(TAG,"Error");
			CPlayWave.PlayWave_wait("sound/serial_error.wav");
		}
	}
	
	public boolean addRobotHttp(){
		String urlstr = putserialurl+ getHwCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		System.out.println("result : "+result);
		return checkSerialCodeAndWrite(result);
	}
	
	public boolean getSerialCodeHttp(){
		String urlstr = getserialurl+ getHwCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		System.out.println("result : "+result);
		return checkSerialCodeAndWrite(result);
	}

	/**
	 * Removes CR, LF and spaces, then requires exactly 12 characters, whose first ten digits
	 * summed modulo 100 must equal the last two. For "123456789045", 1+2+…+9+0 = 45 matches 45, so
	 * the code is written; any other length returns false.
	 */
	boolean checkSerialCodeAndWrite(String code){
		code = code.replaceAll("\r", "");
		code = code.replaceAll("\n", "");
		code = code.replaceAll(" ", "");
		
		if(code.length() ==12){
			//checksum
			int sum=0;
			for(int i=0;i<10;i++){
				// A non-digit here makes Integer.valueOf throw NumberFormatException, which is not
				// caught in this method.
				sum += Integer.valueOf(code.substring(i, i+1));
			}
			sum = sum%100;
			System.out.println("sum:"+sum);
			System.out.println("line.substring(10, 12):"+code.substring(10, 12));
			if(sum != Integer.valueOf(code.substring(10, 12))){
				return false;
			}
			//Set code
			File file = new File("/home/galbevel/vstonemagic/update/lcc.conf");
			FileWriter fw = null;
			try {
				// Overwrites lcc.conf with the cleaned code and a newline.
				fw = new FileWriter(file);
				fw.write(code+"\n");
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}finally{
				try {fw.close();}catch (Exception e2) {}
			}
			System.out.println(code);
			return true;
		}
		System.out.println("over length");
		return false;
	}
	
	public boolean getPuxCodeHttp(){
		String urlstr = getpuxurl+ getHwCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		if(result == null) {return false;}
		if(result != null){
			result = result.replaceAll("\r", "");
			result = result.replaceAll("\n", "");
			CRobotUtil.setDebugOut(TAG, true);
			CRobotUtil.Debug(TAG, "length :"+result.length());
			// The response is hex text, two characters per byte; an odd length or a non-hex
			// character makes parseHexBinary throw IllegalArgumentException, and the decoded bytes
			// replace the ROM file.
			byte[] data = DatatypeConverter.parseHexBinary(result);
			
			FileOutputStream output=null;
			try {
				output = new FileOutputStream("/home/galbevel/pux_faceu/bin/ROMfiles/pux_v.bin");
				output.write(data, 0, data.length);
				output.flush();
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}finally{
				try{output.close();}catch(Exception e){}
			}
			return true;
		}
	
		return true;
	}
	
	public boolean putPuxCode(){
		String urlstr = putpuxurl+ getHwCode();
		// Sends the license string as the pux query parameter; only a reply containing "OK" counts
		// as success.
		urlstr +="&pux="+getPuxCode();
		String result = ConfigUtils.HttpGetString(urlstr);
		if(result == null) {return false;}
		if(result != null && result.indexOf("OK")>=0){
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the external command and returns the first line of its output.
	 */
	private static String getHwCode(){
		String cmd = "/home/galbevel/vstonemagic/sotalcc YOUR_LCC_KEY";
		Process process = ConfigUtils.runCmd(cmd);
		String[] list = ConfigUtils.getOutputStrings(process);
		return list[0];
	}
	
	private static String getPuxCode(){
		File f = new File("/usr/bin/sudo");
		String cmd = null;
		// Whether /usr/bin/sudo exists decides which of the two license program paths runs.
		if(f.exists()){
			cmd = "/mnt/rpi/puxLicense YOUR_PUX_KEY";
		}else{
			cmd = "/mnt/edison/puxLicense YOUR_PUX_KEY";
		}
		
		Process process = ConfigUtils.runCmd(cmd);
		String[] list = ConfigUtils.getOutputStrings(process);
		return list[0];
	}

	/**
	 * Cipher.getInstance("AES") takes its mode and padding from the provider default, and the key
	 * is the hardware code's bytes in the platform charset, so it must be 16, 24 or 32 bytes or
	 * init throws InvalidKeyException and null is returned.
	 */
	private static CipherInputStream getClipherInputStream(String filename){
		final String CRYPTO_ALGORYTHM = "AES";
		try{
			String key = getHwCode();
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
			Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			return new CipherInputStream(new FileInputStream(filename),cipher);
		} catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException  e) {
			e.printStackTrace();
			return null;
		}
	}

	private static CipherOutputStream getClipherOutputStream(String filename){
		final String CRYPTO_ALGORYTHM = "AES";
		try{
			String key = getHwCode();
			File file = new File(filename);
			File parentDir = file.getParentFile();
			// Creates missing parent directories so that the FileOutputStream can open the file.
			if(parentDir != null && ! parentDir.exists()){
				parentDir.mkdirs();
			}
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), CRYPTO_ALGORYTHM);
			Cipher cipher = Cipher.getInstance(CRYPTO_ALGORYTHM);
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			return new CipherOutputStream(new FileOutputStream(filename),cipher);
		} catch (FileNotFoundException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException  e) {
			e.printStackTrace();
			return null;
		}
	}
	

}
