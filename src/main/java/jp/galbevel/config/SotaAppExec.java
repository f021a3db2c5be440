/*
 * Runs one configured app as a separate java -jar process in its directory under
 * SotaAppManager.APP_HOME, and reports its lifecycle to an optional listener. start sends
 * beforeStart and launches the process. Two LogOutTask threads copy the process's stdout and
 * stderr to the log, and beforeStop is sent when the stdout reader finishes. Apps of type
 * "oneshot" are also stopped by a timer ten seconds after launch. getTitleSoundPath picks the
 * spoken title file.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.sotatalk.TextToSpeechSota;

public class SotaAppExec  {

	static final String TAG="SotaAppExec";
	SotaAppManager.appParam appparam;
	private Process process=null;

	/**
	 * Used only to name the fallback title sound file.
	 */
	private int pos=0;
	private Timer timer;
	private TimerTask timertask;
	boolean isStartUp=false;

	SotaAppExecListener listener=null;
	public interface SotaAppExecListener extends EventListener {
		void beforeStart(SotaAppExec _exec);
		void beforeStop(SotaAppExec _exec);
	}
	public void setListener(SotaAppExecListener _li) {
		listener=_li;
	}
	public void removeListener() {
		listener=null;
	}
	private void doBeforeStart() {
		if(listener!=null)listener.beforeStart(this);
	}
	private void doBeforeStop() {
		if(listener!=null)listener.beforeStop(this);
	}

	public SotaAppExec(SotaAppManager.appParam _appparam,int _pos) {
		appparam=_appparam;
		pos=_pos;
	}


	public void start() {
		CRobotUtil.Log(TAG, "start "+appparam.name);
		doBeforeStart();
		//プロセスを起動する
		startShell();
	}

	/**
	 * The command is java, two fixed -D options, any space-separated exec_prop tokens, then -jar
	 * and exec. For example, exec_prop "-Xmx64m -Dx=1" adds two arguments before -jar.
	 */
	private void startShell() {

		ArrayList<String> cmdArray=new ArrayList<String>();
		cmdArray.add("java");
		cmdArray.add("-Dfile.encoding=UTF8");
		cmdArray.add("-Djava.library.path=/usr/local/share/OpenCV/java/");

		if(appparam.exec_prop!=null){
			String props[]=appparam.exec_prop.split(" ");
			for(String _prop:props){
				cmdArray.add(_prop);
			}
		}

		cmdArray.add("-jar");
		cmdArray.add(appparam.exec);
		String cmds[]=cmdArray.toArray(new String[0]);
		try {
			process=Runtime.getRuntime().exec(cmds,null,new File(SotaAppManager.APP_HOME+appparam.dir));
		} catch (IOException e) {
			e.printStackTrace();
			//起動できなければ終了扱い
			doBeforeStop();
			return;
		}
		startLogOutTask(process);

		//起動後すぐ消すパターン
		switch(String.valueOf(appparam.type))
		{
			case "app"://プログラムの起動時に動くアプリ
					 break;
			case "oneshot":
				// The task calls stop, which kills the process and cancels both this timer and
				// this task.
				timertask=new TimerTask() {
					   public void run() {
					     stop();
							if(timer!=null){
								timer.cancel();
							}
					   }
					 };
					 //タイマーの標準名を変更している
					 timer = new Timer("遅延タイマー");
					 System.out.println("main start：" + new Date());
					 timer.schedule(timertask, TimeUnit.SECONDS.toMillis(10));
					 break;
		}

	}

	Thread thread=null;
	/**
	 * Must run after process is assigned, because run checks the outer process field rather than
	 * this parameter.
	 */
	private void startLogOutTask(Process _process) {
		try {
			LogOutTask outtask=new LogOutTask(true);
			outtask.logtag="App";
			outtask.is=_process.getInputStream();


			LogOutTask errortask=new LogOutTask(false);
			errortask.logtag="App:Error";
			errortask.is=_process.getErrorStream();

			outtask.start();
			errortask.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the task built with endProc true, the stdout reader, sends beforeStop, so the listener
	 * gets one stop notice per process once stdout ends or the process exits.
	 */
	class LogOutTask extends Thread
	{
		boolean beEnd=false;
		String logtag=null;
		InputStream is=null;
		boolean endProc=false;

		public LogOutTask(boolean endProc) {
			this.endProc=endProc;
		}
		@Override
		public void run() {
			if(process==null || is==null || logtag==null)return;
			BufferedReader br;
			try {
				br = new BufferedReader(new InputStreamReader(is));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				// The loop ends at end of stream, at process exit or on a read error. A readLine
				// already blocked returns only when its stream closes.
				while(beEnd==false && process.isAlive()){
					String line=br.readLine();
					if(line==null)break;
					CRobotUtil.Log(logtag,line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(endProc) {
				doBeforeStop();
			}
		}
	}
	/**
	 * False before start and after a failed launch, since process stays null.
	 */
	public boolean isAlive() {
		if(process!=null){
			return process.isAlive();
		}
		return false;
	}
	/**
	 * Kills by the pid ConfigUtils reads from process. The null checks cover apps that never
	 * created a timer.
	 */
	public void stop() {
		ConfigUtils.killPid(ConfigUtils.getPid(process));

		if(timer!=null){
			timer.cancel();
		}
		if(timertask!=null){
			timertask.cancel();
		}

	}



	/**
	 * Checks the configured soundfile first, then a TTS file for the title when isTTSLicense is
	 * true, then ipvoice/<pos>.wav. With pos 3, no soundfile and no license, the result is
	 * .../ipvoice/3.wav.
	 */
	public String getTitleSoundPath() {
		String FilePath=appparam.soundfile;
		//ユーザーが音声パスを設定していない場合は音声合成ファイル
		if(FilePath==null) {
			if(ConfigUtils.isTTSLicense()){
				FilePath=TextToSpeechSota.getTTSFile(getTitle());
			}
		}
		//音声ファイルがないなら?
		if(FilePath ==null) {
			FilePath="/home/galbevel/vstonemagic/ipvoice/"+pos+".wav";
		}
		return FilePath;
	}
	public String getTitle() {
		return appparam.name;
	}

}
