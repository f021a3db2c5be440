/*
 * Scans camera frames for a QR code carrying a "WIFI:" payload, pulls out the network name,
 * password and security type, and passes them to a shell script that joins the network. It then
 * polls iwconfig until the wireless interface stops reporting "Not-Associated". proc does all the
 * work and drives the robot's LEDs and motion plus sound files as feedback along the way. It
 * returns true only when that final check succeeds within its 30 polls. main builds an instance
 * with a null listener and calls exec.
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
 * QRコードからデータ取得し、
 * wifiに接続。
 *
 */
public class ConnectWifiQRCode extends SotaConfigBase {
	static final String TAG="ConnectWifiQRCode";
	public ConnectWifiQRCode(SotaAppExec.SotaAppExecListener slistener) {
		super(slistener);
	}
	public static void main(String []args){
		ConnectWifiQRCode qr=new ConnectWifiQRCode(null);
		qr.exec();
	}
	
	@Override
	public boolean proc() {
		CRobotUtil.setDebugOut(TAG,true);
		CameraCapture cap=null;
		
		CRobotMem mem=new CRobotMem();
		CSotaMotion motion=new CSotaMotion(mem);
		
		String ssid="";
		String pass="";
		String type="";
		
		// If the robot memory connection fails, the method returns false before the camera is
		// opened.
		if(!mem.Connect()){
			return false;
		}
		motion.InitRobot_Sota();
		CRobotPose pose=new CRobotPose();

		//カメラオープン
		cap=new CameraCapture(1,3);

		Result result = null;
		
		try {
			// A failure to open or snap here is only printed, and scanning still goes ahead.
			try {
				cap.openDevice("/dev/video0");
				cap.snap();
				CRobotUtil.wait(1000);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Up to 200 frames are tried, each after a 100 ms wait, so scanning lasts at least 20
			// seconds when no code is found.
			for(int i=0;i<200;i++){
				//解析
				CRobotUtil.wait(100);
				pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
				motion.play(pose,50);
				try {
					//取得
					cap.snap();
					BufferedImage image = cap.RawtoBufferedImage();
					
					LuminanceSource source = new BufferedImageLuminanceSource(image);
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
					Reader reader = new MultiFormatReader();

					// ZXing throws NotFoundException when a frame holds no readable code; the
					// catch below prints it and the loop moves on to the next frame.
					result = reader.decode(bitmap);
					
					result.getBarcodeFormat();
					String decode=result.getText();
					
					// Example: "WIFI:S:home;T:WPA;P:abc;;" becomes "S:home;T:WPA;P:abc;;", and
					// split drops the trailing empty entries, leaving three key/value pairs. Keys
					// other than S, P and T are ignored.
					if(decode.indexOf("WIFI:")>=0){
						decode=decode.replaceAll("WIFI:","");
						String []res=decode.split(";");
						for(String string:res){
							// The limit of 2 keeps any colons inside the value, so "P:a:b" gives
							// the password "a:b".
							String[] s=string.split(":",2);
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
						
						pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
						motion.play(pose,50);
						CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/qrok.wav");
						break;
					}
					result=null;
				}catch(Exception e){
					e.printStackTrace();
				}
				
				pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
				motion.play(pose,50);
			}
		} finally {
			// Runs on every exit from the scan loop, so the camera is closed before the network
			// steps begin.
			cap.close();
		}
		if(result ==null){
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
			motion.play(pose,50);
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/qrng.wav");
			return false;
		}

		System.out.println("ssid  "+ssid+" pass "+pass+" type "+type);
		pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
		motion.play(pose,3000);
		
		
		ProcessBuilder pb=null;
		// The presence of this file decides whether the script runs directly or through sudo. It
		// is passed the same three arguments either way.
		File file = new File("/home/galbevel/vstonemagic/vsmd_edison");
		if(file.exists()) {
			pb=new ProcessBuilder("/home/galbevel/vstonemagic/wps/wlan.sh",ssid,  pass, type);
		}else {
			pb=new ProcessBuilder("sudo", "/home/galbevel/vstonemagic/wps/wlan.sh", ssid, pass, type);
		}

		try {
			Process process = pb.start();
			// The script's stdout and stderr are read to the end and the returned lines are
			// discarded. The second waitFor returns at once because the process has already ended.
			process.waitFor();
			InputStream is = process.getInputStream();
			printInputStream(is);
			InputStream es = process.getErrorStream();
			printInputStream(es);

			process.waitFor();

		} catch (Exception e) {
			//error コネクションエラー
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
			e.printStackTrace();
		}
		CRobotUtil.Debug(TAG, "env");
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));

		CRobotUtil.Debug(TAG, "LANG=en_GB.UTF-8 && ifconfig");
		// Up to 30 polls, each followed by a 500 ms wait. Success ends the method early.
		for(int i=0;i<30;i++) {
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
			motion.play(pose,100);

			Process process;
			File file1 = new File("/home/galbevel/vstonemagic/vsmd_edison");
			// Both branches run the same command; only the debug label differs.
			if(file1.exists()) {
				CRobotUtil.Debug(TAG,"Edison");
				process = ConfigUtils.runCmd("iwconfig");
			}else {
				CRobotUtil.Debug(TAG,"Rpi");
				process = ConfigUtils.runCmd("iwconfig");
			}
			String inetstr="Not-Associated";
			try {
				String[] list = ConfigUtils.getOutputStrings(process);
				boolean found = false;
				for(int i1=0;i1<list.length;i1++){
					CRobotUtil.Debug(TAG, list[i1]);
					if(list[i1].contains(inetstr)) {
						found = true;
					}
				}
				// Success means no output line contains "Not-Associated", so empty output from
				// iwconfig also counts as connected.
				if(!found) {
					CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connected.wav");
					pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
					motion.play(pose,50);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
			motion.play(pose,300);
			CRobotUtil.wait(500);
		}
		pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
		motion.play(pose,50);
		CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
		return false;
	}
	
	static String pattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
	public static boolean checkIP(String str) {
		return str.matches(pattern);
	}
	
	/**
	 * Reads every line until end of stream and returns them. The finally block closes the reader
	 * and, with it, the given stream. Nothing is printed.
	 */
	public static ArrayList<String> printInputStream(InputStream is) throws IOException {
		ArrayList<String> list=new ArrayList<String>();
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
