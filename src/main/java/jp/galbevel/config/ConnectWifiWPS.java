/*
 * Connects to Wi-Fi by WPS push button. It runs wps_start.sh, then polls wpa_cli up to 40 times
 * for a wpa_state of COMPLETED or INACTIVE. Next it polls ifconfig up to 30 times for an IPv4
 * address on wlan0. Each exit after the start attempt runs wps_end.sh and plays a matching sound.
 * The cancel field is read by both polling loops; when it is true, polling stops and the cancel
 * path is taken. proc returns true only when an address is found.
 */
package jp.galbevel.config;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;

/**
 * WPS ボタンを押してwifiに接続。
 *
 */
public class ConnectWifiWPS extends SotaConfigBase {
	private static final String TAG="ConnectWifiWPS";
	public ConnectWifiWPS(SotaAppExec.SotaAppExecListener slistener) {
		super(slistener);
	}
	public static void main(String []args){
		ConnectWifiWPS wps=new ConnectWifiWPS(null);
		wps.exec();
	}
	/**
	 * When true, both polling loops stop and proc takes the cancel path before the error path.
	 */
	boolean cancel=false;
	@Override
	public boolean proc() {
		CRobotUtil.setDebugOut(TAG,true);
		boolean error=false;
		CRobotMem mem=new CRobotMem();
		CSotaMotion motion=new CSotaMotion(mem);
		
		if(!mem.Connect()){
			return false;
		}
		motion.InitRobot_Sota();
		CRobotPose pose=new CRobotPose();

		pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
		motion.play(pose,50);
		
		//wps開始
		try {
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_start.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
			// Preset to failure so that 40 polls that see neither state still count as an error.
			error=true;
		} catch (Exception e1) {
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
			// wps_end.sh runs even when the start script fails.
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
			e1.printStackTrace();
			return false;
		}

		
		for(int i=0;i<40 && !cancel;i++){
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
			motion.play(pose,100);
			BufferedReader br=null;
			Process process;

			//wps中のWPAステータス確認。
			process =ConfigUtils.runCmd("wpa_cli status | grep wpa_state","/home/galbevel/vstonemagic/wps/");
			br= new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				// Only the first line, the wpa_state line, is read. A null line (grep found
				// nothing) falls through and the loop keeps polling.
				String ret = br.readLine();
				CRobotUtil.Debug(TAG, ret);
				if ( ret != null && ret.contains("INACTIVE") ){
					//wpsで無効になったら抜ける。
					//error wps
					error = true;
					break;
				} else if ( ret != null && ret.contains("COMPLETED")) {
					//wpsで完了したら抜ける。
					//ok
					error = false;
					break;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			pose.setLED_Sota(Color.BLUE, Color.BLUE, 0, Color.GREEN);
			motion.play(pose,300);
			CRobotUtil.wait(500);
		}
		
		// Cancel is checked first, so it wins over a WPS error.
		if(cancel){
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
			motion.play(pose,50);
			//キャンセル
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/wps_cancel.wav");
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
			return false;
		}
		
		if(error){
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
			motion.play(pose,50);
			//error コネクションエラー
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
			return false;
		}
		
		// Reset to failure; the loop condition includes error, so a found address ends the outer
		// loop even though break only leaves the inner while.
		error=true;
		for(int i=0;i<30 && !cancel && error;i++){
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.BLACK);
			motion.play(pose,100);
			
			BufferedReader br=null;
			Process process;
			
			process =ConfigUtils.runCmd("ifconfig");
			br=new BufferedReader( new InputStreamReader(process.getInputStream()));
			// Expects the older net-tools layout where the address sits on the line after the
			// "wlan0" header.
			String inetstr="inet addr:";
			try {
				String ret;
				while ( (ret = br.readLine()) != null ) {
					if ( ret.contains("wlan0") ){
						//wlan0のIPを読み取る。
						ret = br.readLine();
						int inet = ret.indexOf(inetstr);
						int bnet = ret.indexOf("Bcast:");
						CRobotUtil.Debug(TAG, "inet "+inet+" bnet "+bnet);
						if ( inet>=0 && bnet >=0 ){
							String s2 = ret.substring(inet+inetstr.length(), bnet-1).replaceAll(" ","");
							if ( checkIP(s2) == true ){
								//接続完了
								error = false;
								break;
							}
						}
					}
				}
			} catch ( Exception e) {
				e.printStackTrace();
			}
			pose.setLED_Sota(Color.GREEN, Color.GREEN, 0, Color.GREEN);
			motion.play(pose,300);
			CRobotUtil.wait(500);
		}
		if(error){
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
			motion.play(pose,50);
			//error コネクションエラー
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connect_error.wav");
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
			return false;
		}else {
			pose.setLED_Sota(Color.BLACK, Color.BLACK, 0, Color.GREEN);
			motion.play(pose,50);
			//接続完了
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/wps/connected.wav");
			ConfigUtils.printOutput(ConfigUtils.runCmd("./wps_end.sh 2>&1","/home/galbevel/vstonemagic/wps/"));
		}
		return true;
	}
	
	static String pattern = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
	/**
	 * Matches only the shape of a dotted quad; the value of each group is not checked.
	 */
	public static boolean checkIP(String str) {
		return str.matches(pattern);
	}
	
	/**
	 * Collects every line until end of stream into a list and closes the reader. The stream is
	 * only read; nothing is printed.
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
