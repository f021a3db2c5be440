/*
 * Reads Wi-Fi credentials from a QR code seen by the robot's camera, passes them to a connection
 * script, then polls iwconfig until the wireless interface no longer reports Not-Associated. exec
 * connects to robot memory and initialises motion first. It then uses LED colours played through
 * motion.play and wave files to show progress and results. The QR text is expected as
 * WIFI:S:<ssid>;T:<type>;P:<pass>;; and is split into the ssid, type and pass locals.
 */
package jp.galbevel.config;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;
import jp.galbevel.camera.CameraCapture;

/**
 * Wi-Fi接続<br>
 * QRコードからSSID,PASSを読み取り<br>
 * 以下のようなQRコードを読み取ります<br>
 * WIFI:S:&lt;SSID&gt;;T:&lt;WPA|WEP&gt;;P:&lt;PASS&gt;;; <br>
 * アクセスポイントはWPA/WEP<br>
 */
public class ConnectWifiQRCode  extends SotaConfigBase{
	final static String TAG="ConnectWifiQRCode";
	/**
	 * Entry point that runs exec once.
	 */
	public static void main(String[] args) {
		ConnectWifiQRCode qr=new ConnectWifiQRCode();
		qr.exec();
	}

	/**
	 * WiFiを接続します<br>
	 * シェルを実行します<br>
	 * 
	 * @return
	 */
	@Override
	public boolean exec() {
		//setDebug
		CRobotUtil.setDebugOut(TAG, true);

		CameraCapture cap = null;
		//Connect
		CRobotMem mem=new CRobotMem();
		CSotaMotion motion = new CSotaMotion(mem);
		String ssid="";
		String pass="";
		String type="";
		// Returns before the camera is opened if the memory connection fails.
		if(!mem.Connect()){
			return false;
		}
		motion.InitRobot_Sota();
		//Move
		CRobotPose pose=new CRobotPose();
		cap = new CameraCapture(1, 3);

		Result result =null;
		try {
			try {
				// An open or snap failure is only printed; later snaps inside the loop each have
				// their own catch.
				cap.openDevice("/dev/video0");
				cap.snap();
				CRobotUtil.wait(1000);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// Up to 200 attempts, each lighting blue and green while capturing and switching to
			// black at the end, so the LEDs blink during the scan.
			for (int i = 0; i < 200; i++) {
				CRobotUtil.wait(100);
				pose.setLED_Sota(Color.BLUE, Color.BLUE, 0,Color.GREEN);
				
				motion.play(pose, 50);
				try {
					cap.snap();
				
					// スナップ画像をBufferedImageに変換する。
					BufferedImage image = cap.RawtoBufferedImage();

					// QRコード読み取り
					LuminanceSource source = new BufferedImageLuminanceSource(image);
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
					Reader reader = new MultiFormatReader();				
					

					// decode throws when no code is found; the catch below makes that iteration
					// simply try again.
					result = reader.decode(bitmap);
					result.getBarcodeFormat();
					String text = result.getText();
				
					// For "WIFI:S:abc;T:WPA;P:x:y;;", removing "WIFI:" and splitting on ";" gives
					// "S:abc", "T:WPA" and "P:x:y", since trailing empty parts are dropped. A
					// limit of 2 keeps "x:y" whole as the password.
					if(text.indexOf("WIFI:")>=0)
					{
						text=text.replaceAll("WIFI:", "");
						String [] res =text.split(";");
						for(String string:res){
							String [] s=string.split(":",2);
							switch(s[0]){
							 case "S":
								 ssid=s[1];
								 break;
							 case "P":
								 pass=s[1];
								 break;
							 case "T":
								 type=s[1];
								 break;
							}
						}
						
						
						pose.setLED_Sota(Color.BLACK, Color.BLACK, 0,Color.BLACK);
						motion.play(pose, 50);
						CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/qrok.wav");
						break;
					}
					// A code without WIFI: clears result, so the check after the loop treats it as
					// not found.
					result=null;
				} catch (Exception e) {
					e.printStackTrace();	
					
				}
				pose.setLED_Sota(Color.BLACK, Color.BLACK, 0,Color.BLACK);
				motion.play(pose, 50);
			}
		} finally {
			// The camera is closed even when an exception escapes the loop.
			cap.close();
		}				
		// result is non-null only after the break that follows a WIFI: code.
		if(result==null){
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0,Color.GREEN);
			motion.play(pose, 50);
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/qrng.wav");
			
			return false;
		}
		System.out.println("ssid  "+ssid+" type "+type);
		
		pose.setLED_Sota(Color.BLUE, Color.BLUE, 0,Color.GREEN);
		motion.play(pose, 3000);
		ProcessBuilder pb;
		// The existence of this marker file decides whether the script runs with or without sudo.
		File file=new File("/home/galbevel/vstonemagic/vsmd_edison");
		if(file.exists()){
			// ProcessBuilder passes each argument without a shell, so an SSID or password with
			// spaces arrives at the script as a single argument.
			pb =new ProcessBuilder("/home/galbevel/vstonemagic/wps/wlan.sh",ssid,pass,type);
		}else{
			pb =new ProcessBuilder("sudo","/home/galbevel/vstonemagic/wps/wlan.sh",ssid,pass,type);
		}

		 try {
			 Process process = pb.start();
			 process.waitFor();
			 InputStream is = process.getInputStream();
			 printInputStream(is);
			 InputStream es = process.getErrorStream();
			 printInputStream(es);
			 process.waitFor();
		 } catch (Exception e) {
			 			 
			 // A start failure only plays the error sound; polling below still runs.
			 CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
			 e.printStackTrace();
		 }
	
		CRobotUtil.Debug(TAG, "env");	
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));
		CRobotUtil.Debug(TAG, "LANG=en_GB.UTF-8 && ifconfig");
		// Up to 30 polls, each followed by a 500 ms wait on top of the LED motions.
		for(int j=0;j<30;j++){				
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0,Color.BLACK);
			motion.play(pose, 100);
			Process p;
			File f=new File("/home/galbevel/vstonemagic/vsmd_edison");
			// Both branches run the same command; only the debug label differs.
			if(f.exists()){
				CRobotUtil.Debug(TAG, "Edison");
				p = ConfigUtils.runCmd("iwconfig");
			}
			else{
				CRobotUtil.Debug(TAG, "Rpi");
				p=ConfigUtils.runCmd("iwconfig");
			}
			String inetstr="Not-Associated";
			
			try{
				String[] list = ConfigUtils.getOutputStrings(p);
				boolean found=false;
				for (int i = 0; i < list.length; i++) {
					CRobotUtil.Debug(TAG, list[i]);
					// Success is decided by the absence of "Not-Associated" anywhere in the
					// iwconfig output.
					if (list[i].contains(inetstr)) {
						found=true;
					} 
				}
				if(!found){
					CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connected.wav");							
					pose.setLED_Sota(Color.BLACK, Color.BLACK, 0,Color.GREEN);
					motion.play(pose, 50);
					return true;
				}
			}catch(Exception e){e.printStackTrace();}
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0,Color.GREEN);			
			motion.play(pose, 300);
			CRobotUtil.wait(500);
		}
		pose.setLED_Sota(Color.BLACK, Color.BLACK, 0,Color.GREEN);
		motion.play(pose, 50);
		CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
		return false;
	}
	//IP
	static String pattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
	public static boolean checkIP(String str) {
		 
		return str.matches(pattern);
 
	}
	public static ArrayList<String> printInputStream(InputStream is) throws IOException {
		// Collects every line of the stream into the list and closes the reader; exec discards the
		// list.
		ArrayList<String> list=new ArrayList<>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			for (;;) {
				String line = br.readLine();
				 if (line == null) break;
				 list.add(line);
			}
		} finally {
			br.close();
		}
		return list;
	}
	

}
