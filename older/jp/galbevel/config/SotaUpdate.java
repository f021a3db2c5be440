/*
 * Checks for newer robot software packages, installs them and announces the outcome with sound.
 * exec only asks a system service to start in the background, while exec_proc does the work
 * itself. After an internet check, exec_proc starts a BackGroundSound thread, updates through apt
 * when sudo exists or through opkg otherwise, and compares versions with versionCheck. It then
 * stops the sound thread and waits for it before running a USB install script and playing the
 * result wave. The update and error flags set during the package step decide which wave plays and
 * whether the main service is restarted.
 */
package jp.galbevel.config;

import java.io.File;
import java.util.Arrays;
import java.util.Random;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SotaUpdate extends SotaConfigBase{
	static boolean D = true;
	final static String TAG = "SotaUpdate";
	
	public static void main(String[] args) {
		SotaUpdate up = new SotaUpdate();
		up.exec_proc();
	}
	
	@Override
	public boolean exec(){
		
		// The command runs in the background, so true here means only that the start was issued,
		// not that any update happened.
		final String run = "systemctl start sotaupdate.service";
		CRobotUtil.Log(TAG, "run " + run);
		ConfigUtils.runCmdBackGround(run, "/home/galbevel/vstonemagic/update");
		return true;
	}
	
	//子プロセスからの処理も同期するような処理
	public boolean exec_proc(){
		//インターネットチェック
		if(!ConfigUtils.checkInterNet()){
			return false;
		}
		// Plays filler sounds during the long package operations; it is stopped through its end
		// flag once the package step finishes.
		BackGroundSound task = new BackGroundSound();
		Thread th = new Thread(task);
		th.start();
		boolean update 	= false;
		boolean error 	= false;
		
		if(ConfigUtils.existSudo()){
			ConfigUtils.printOutput(ConfigUtils.runCmd("apt-get update"));
			
			Process process		=ConfigUtils.runCmd("apt-cache show vsmd-rpi | grep Version");
			String[] version	=ConfigUtils.getOutputStrings(process);
			
			process				=ConfigUtils.runCmd("dpkg -l | grep vsmd-rpi");
			String[] version_now=ConfigUtils.getOutputStrings(process);
			// A dpkg -l line holds status, name, version and more; turning tabs and runs of spaces
			// into single spaces puts the version at index 2 after the split.
			String version_now_str =version_now[0];
			version_now_str = version_now_str.replaceAll("\t", " ");
			version_now_str = version_now_str.replaceAll(" {2,}", " ");
			version_now		= version_now_str.split(" ");
			if(version.length >= 2){
				String version_str;
				int i;
				for(i = 0; i < version.length;i++){
					// Each apt-cache line reads like "Version: 1.2.3", so the part after the colon
					// keeps a leading space, which versionCheck strips. The first candidate newer
					// than the installed version triggers both installs and ends the loop.
					version_str = version[i].split(":")[1];
					if(this.versionCheck(version_now[2], version_str)){
						update = true;
						String cmd;
						cmd="apt-get install facedetect-rpi -y";
						ConfigUtils.printOutput(ConfigUtils.runCmd(cmd));
						cmd="apt-get install vsmd-rpi -y";
						ConfigUtils.printOutput(ConfigUtils.runCmd(cmd));
						break;
					}
				}
			}else{
				System.out.println("error");
				update = false;
			}
			
			//commu-packのアップデート
			{
				process 	= 	ConfigUtils.runCmd("dpkg -l commu-pack");
				String[] list 	= ConfigUtils.getErrorStrings(process);
				
				for(String string : list){
					System.out.println(string);
				}
				
				// Goes ahead when dpkg wrote nothing to stderr or its first error line is not the
				// no-match message, that is, when dpkg knows the package.
				if(list.length == 0 || list[0].indexOf("no packages found matching") < 0){
					String cmd;
					// Listing taken before the install, compared with a fresh listing afterwards.
					String[] installed = ConfigUtils.getOutputStrings(process);
					cmd="apt-get install commu-pack";
					ConfigUtils.printOutput(ConfigUtils.runCmd_withOut(cmd,new String[]{"yes"}));
					//入れ替わったときだけ更新あり
					if(!Arrays.equals(installed, ConfigUtils.getOutputStrings(ConfigUtils.runCmd("dpkg -l commu-pack")))){
						update = true;
					}
				}
				
			}
		}else{
			Process process	=ConfigUtils.runCmd("opkg update");
			ConfigUtils.printOutput(process);
			
			process			=ConfigUtils.runCmd("opkg list | grep vsmd | cut -d ' ' -f 3");
			String[] newver	= ConfigUtils.getOutputStrings(process);
			
			process			=ConfigUtils.runCmd("opkg list-installed | grep vsmd | cut -d ' ' -f 3");
			String[] oldver	= ConfigUtils.getOutputStrings(process);
			if(newver.length > 0 && oldver.length > 0){
				System.out.println(newver[0]);
				System.out.println(oldver[0]);
				
				// Unlike the apt branch, this branch also saves the version file after installing.
				update 	= versionCheck(oldver[0],newver[0]);
				
				if(update){
					process	=ConfigUtils.runCmd("opkg install facedetect-edison");
					ConfigUtils.printOutput(process);
					process	=	ConfigUtils.runCmd("opkg install vsmd-edison");
					ConfigUtils.printOutput(process);
					
					ConfigUtils.saveVersionFile();
				}
			}else{
				// error is set only here; the apt branch never sets it.
				error = true;
			}
		}
		// The volatile flag ends the sound loop, and polling until the thread dies lets a wave
		// already playing finish, so it does not overlap the result sound.
		task.end = true;
		while(th.isAlive()){
			CRobotUtil.wait(100);
		}
		if(ConfigUtils.mountsda()){
			File inst_usb=new File("/mnt/inst_usb.sh");
			ConfigUtils.run_sh(inst_usb);
			// Retries the unmount up to ten times, one second apart, and stops at the first
			// success.
			for(int i = 0 ; i < 10 ; i ++){
				if(!ConfigUtils.umountsda()) CRobotUtil.wait(1000);
				else break;
			}
		}
		CRobotUtil.wait(1000);
		if(error){
			CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/Error_Update.wav");
		}
		else{
			if(update){
				CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/Ending_Update.wav");
				if(ConfigUtils.existSudo()){
					ConfigUtils.printOutput(ConfigUtils.runCmd("sudo systemctl restart vsmd_rpi.service"));
				}else{
					ConfigUtils.printOutput(ConfigUtils.runCmd("systemctl restart vsmd_edison"));
				}
				// true is returned only when an update was installed and no error was flagged.
				return true;
			}else{
				CPlayWave.PlayWave_wait("/home/galbevel/vstonemagic/update/No_Update.wav");
			}
		}
		return false;
	}
	
	/**
	 * Compares major, then minor, then patch as integers after removing spaces, and returns true
	 * only when the new version is strictly greater. Example: now 1.2.3 and new 1.3.0 have equal
	 * majors and 3 > 2, so true; equal versions give false. Later parts are read only when earlier
	 * ones tie.
	 */
	boolean versionCheck(String now_str,String new_str){
		boolean update = false;
		System.out.println("now:" + now_str + " , new:" + new_str);
		String[] newvi 	= new_str.replaceAll(" ", "").split("\\.");
		String[] oldvi	= now_str.replaceAll(" ", "").split("\\.");
		
		if(Integer.valueOf(newvi[0]) > Integer.valueOf(oldvi[0])){
			update = true;
		}else if(Integer.valueOf(newvi[0]).equals(Integer.valueOf(oldvi[0]))){
			if(Integer.valueOf(newvi[1]) > Integer.valueOf(oldvi[1])){
				update = true;
			}else if(Integer.valueOf(newvi[1]).equals(Integer.valueOf(oldvi[1]))
					&& Integer.valueOf(newvi[2])>Integer.valueOf(oldvi[2])){
				update = true;
			}
		}
		return update;
	}
	
	class BackGroundSound implements Runnable{
		volatile boolean end=false;
		@Override
		public void run() {
			Random rand=new Random();
			String path="/home/galbevel/vstonemagic/update/";
			while(!end){
				// Waits about 15 seconds (150 × 100 ms) between sounds and checks end every 100
				// ms, so the thread exits quickly unless a wave is playing.
				for(int i =0;i <150;i++){
					CRobotUtil.wait(100);
					if(end) return;
				}
				switch(rand.nextInt(5)){
				case 0:
					CPlayWave.PlayWave_wait(path + "e.wav");
					break;
				case 1:
					CPlayWave.PlayWave_wait(path + "f.wav");
					break;
				case 2:
					CPlayWave.PlayWave_wait(path + "b.wav");
					break;
				case 3:
					CPlayWave.PlayWave_wait(path + "c.wav");
					break;
				case 4:
					CPlayWave.PlayWave_wait(path + "d.wav");
					break;
				}
			}
		}
	}

}
