/*
 * Runs the robot's button-driven launcher: main starts a TCP control server, then exec recreates a
 * named pipe and reads one button command per line from it in a loop. Each line is dispatched on
 * MODE: idle changes volume, powers off, reloads or enters the spoken settings menu; config moves
 * a cursor through ConfigMenuList and runs the chosen item; app-run can stop the running app.
 * loadAppList builds AppList and AlarmAppList from app.properties, the app menu item reads AppList
 * and the pipe, and appexec holds the app it launched. A shutdown hook deletes the pipe and stops
 * the listed apps.
 */
package jp.galbevel.config;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;

public class SotaAppManager {
	static final String TAG = "SotaAppManager";
	
	public static final String VSTONEMAGIC_HOME="/home/galbevel/vstonemagic/";
	public static final String APP_HOME="/home/galbevel/vstonemagic/app/jar/";
	public static final String LOG_HOME=VSTONEMAGIC_HOME+"app/log/";
	
	public static final String APP_PROP_FILEPATH=APP_HOME+"app.properties";
	
	/**
	 * Default zone; each loadAppList replaces it with the TimeZone value from app.properties.
	 */
	public static TimeZone TIME_ZONE= TimeZone.getTimeZone("Asia/Tokyo");
	
	static ControlTCPServer tcpserver;
	
	/**
	 * exec then occupies the main thread with the button loop after the version file is written
	 * and the TCP server started.
	 */
	public static void main(String[] args){
		ConfigUtils.saveVersionFile();
		tcpserver=new ControlTCPServer();	
		tcpserver.StartServer();
		SotaAppManager app=new SotaAppManager();
		app.exec();
	}
	
	public  SotaAppManager() 
	{
		// The hook runs Shutdown on JVM exit so the pipe file is removed and listed apps are
		// stopped.
		Runtime.getRuntime().addShutdownHook(new Shutdown());
	}
	
	/**
	 * Named pipe through which button events arrive as command names, one per line.
	 */
	final static String FIFO_NAME=VSTONEMAGIC_HOME+"menu.fifo";
	
	static final String CMD_BTN0S="CMD_BTN0S";
	static final String CMD_BTN1S="CMD_BTN1S";
	static final String CMD_BTN4S="CMD_BTN4S";
	
	static final String CMD_BTN0L="CMD_BTN0L";
	static final String CMD_BTN1L="CMD_BTN1L";
	static final String CMD_BTN4L="CMD_BTN4L";
	
	static final String CMD_BTN01S="CMD_BTN01S";
	static final String CMD_BTN01L="CMD_BTN01L";
	
	static final String RELOAD="RELOAD";//設定リロード用

	/**
	 * Index 0 is the item that leaves settings mode, which execConfig(0) relies on.
	 */
	ArrayList<configParam> ConfigMenuList;
	
	
	static final int MODE_IDLE=0;
	static final int MODE_CONFIG=1;
	static final int MODE_APP_RUN=2;
	
	
	/**
	 * One settings item: sound_sel plays when the cursor reaches it, sound_exec (may be null) when
	 * it runs, and obj (null for the exit item) does the work.
	 */
	class configParam{
		String type;
		SotaConfigBase obj;// config command class
		String name;
		String sound_sel;
		String sound_exec;
		public configParam(String _name,String _sound_sel,String _sound_exec,SotaConfigBase _obj){
			name=_name;
			sound_sel=_sound_sel;
			sound_exec=_sound_exec;
			obj=_obj;
		}
		
	}
	
	
	private int MODE=MODE_IDLE;
	
	static final String CONF_END_CONFIG="CONF_END_CONFIG";
	static final String CONF_APPPLAY="CONF_APPPLAY";
	static final String CONF_IPADDRESS="CONF_IPADDRESS";
	static final String CONF_OPE_TEST="CONF_OPE_TEST";
	static final String CONF_UPDATE="CONF_UPDATE";
	static final String CONF_SEREALCODE="CONF_SEREALCODE";
	static final String CONF_QR_CODE="CONF_QR_CODE";
	static final String CONF_WPS="CONF_WPS";

	/**
	 * Index 0 is always the exit entry added first by loadAppList.
	 */
	public ArrayList<SotaAppExec> AppList;
	/**
	 * Kept apart from AppList so a reload can cancel their scheduled tasks.
	 */
	ArrayList<SotaAppAlarm> AlarmAppList;


	public void setMODE(int mODE)
	{
	MODE = mODE;
	}
	
	public class appParam{
		String trigger;
		String triggeroption;
		String name;
		String exec;
		String dir;
		String type;
		String soundfile;
		String pid;
		public appParam(
			String _name,
			String _exec,
			String _dir,
			String _soundfile,
			String _type,
			String _trigger,
			String _triggeroption){
			
			name=_name;
			exec=_exec;
			dir=_dir;
			soundfile=_soundfile;
			type=_type;
			trigger=_trigger;
			triggeroption=_triggeroption;
		}
	};
	
	/**
	 * Item order is cursor order; with nine items the cursor wraps from the WPS item back to the
	 * exit item.
	 */
	private void setconfig(){
		ConfigMenuList =new ArrayList<configParam>();
		
		configParam tmp = new configParam(CONF_END_CONFIG,
				"menu/End_Setting_Mode.wav", "menu/Ending_Setting_Mode.wav", null);
		ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_APPPLAY,
	                "menu/app_menu.wav", "menu/app_menu_select.wav", new SotaAppMenu(this));
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_IPADDRESS,
	                "menu/IP_Address.wav", null, new SotaIPAddress());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_OPE_TEST,
	                "menu/Operation_Test.wav", "menu/Start_Operation_Test.wav", new SotaOperationTest());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_UPDATE,
	                "menu/Update.wav", "update/Starting_Update.wav", new SotaUpdate());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_SEREALCODE,
	                "ipvoice/version.wav", null, new SotaVersion());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_SEREALCODE,
	                "ipvoice/serialcode.wav", null, new SerialCodeVoice());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_QR_CODE,
	                "menu/wlan.wav", "wps/wlan_start.wav", new ConnectWifiQRCode());
	        ConfigMenuList.add(tmp);

	        tmp = new configParam(CONF_WPS,
	                "menu/WPS_Connect.wav", "wps/wps.wav", new ConnectWifiWPS());
	        ConfigMenuList.add(tmp);
	}
	
	/**
	 * Reads keys length and TimeZone, then for i from 1 to length the keys appN.title, jar,
	 * workingdir, type, trigger and triggeroption; for example length=2 reads app1.* and app2.*.
	 */
	private void loadAppList()
	{
		CRobotUtil.Log(TAG, "LoadProperties ");
		
		AppList =new ArrayList<SotaAppExec>();
		
		// Cancels timers from a previous load so RELOAD does not leave old alarms running
		// alongside new ones.
		if(AlarmAppList!=null)
			for(SotaAppAlarm app : AlarmAppList){
				app.cancel();
			}
		
		AlarmAppList =new ArrayList<SotaAppAlarm>();
		
		// The exit entry has no jar; SotaAppMenu treats its position 0 as leaving the menu.
		appParam app = new appParam("設定モード終了", null, null,VSTONEMAGIC_HOME + "menu/End_Setting_Mode.wav" , "app", null, null);
		SotaAppExec ex= new SotaAppExec(app,AppList.size());
		AppList.add(ex);
		
		Properties prop = new Properties();

		try	{
			CRobotUtil.Debug(TAG, "load ");
			// Read as UTF-8 so non-ASCII titles load, since Properties.load on a raw stream would
			// assume ISO-8859-1.
			InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(APP_PROP_FILEPATH)), "UTF-8");
			prop.load(reader);
			reader.close();
			
			
			CRobotUtil.Debug(TAG, "length ");
			// A missing length gives null, parseInt throws NumberFormatException, and the catch
			// below leaves AppList holding only the exit entry.
			int length=Integer.parseInt( getPropValue(prop,"length"));
			
			String timezone= getPropValue(prop,"TimeZone");
			TimeZone tz=TimeZone.getTimeZone(timezone);
			TIME_ZONE=tz;
			
			
			for(int i=1;i<length+1;i++ ){
				// Each entry has its own try so one malformed app is printed and skipped while the
				// rest still load.
				try{
					String posname="app"+i+".";
					// title.wav is appended directly to this path, so workingdir needs a trailing
					// slash, e.g. clock/ gives APP_HOME + clock/title.wav.
					String dir= APP_HOME+getPropValue(prop,posname+"workingdir");
					CRobotUtil.Debug(TAG, "dir " + dir);
					File soundfile =new File(dir+"title.wav");
					String soundfilepath=null;
					if(soundfile.exists()){
						soundfilepath=soundfile.getAbsolutePath();
					}
					CRobotUtil.Debug(TAG, "soundfilepath " + soundfilepath);
					app = new appParam(
						getPropValue(prop,posname+"title"),
						getPropValue(prop,posname+"jar"),
						getPropValue(prop,posname+"workingdir"),
						soundfilepath,
						getPropValue(prop,posname+"type"),
						getPropValue(prop,posname+"trigger"),
						getPropValue(prop,posname+"triggeroption")
					);
					
					
					// String.valueOf turns a missing trigger into "null", so such apps fall to the
					// default case instead of throwing.
					switch(String.valueOf(app.trigger)){
						case "time":
						case "date":
							CRobotUtil.Log(TAG, "add_list time or date: " + app.name+ " " + app.exec + " "+ soundfilepath);
							// The alarm gets AppList.size() as its index but is not added to
							// AppList, so it is absent from the app menu; settask then schedules
							// it.
							SotaAppAlarm timeapp = new SotaAppAlarm(app,AppList.size());
							timeapp.setListener(new SotaAppExec.SotaAppExecListener(){

								public void beforeStop() {}

								// Before this alarm app starts, killapp stops the app launched
								// from the menu.
								public void beforeStart() {
									killapp();
								}
							});
							AlarmAppList.add(timeapp);
							timeapp.settask();
							break;
						default:
							CRobotUtil.Log(TAG, "add_list app : " + app.name+ " " + app.exec + " "+ soundfilepath);
							ex= new SotaAppExec(app,AppList.size());
							ex.setListener(new SotaAppExec.SotaAppExecListener(){

								public void beforeStop() {}

								// Starting a listed app likewise first stops whatever appexec
								// holds.
								public void beforeStart() {
									killapp();
								}
						   });
							AppList.add(ex);
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}            
			
		}catch (FileNotFoundException e)	{
			e.printStackTrace();
		}catch (IOException e)	{
			e.printStackTrace();
		}catch (NumberFormatException e)	{
			e.printStackTrace();
		}
	}
	
	private void reloadConf(){
		loadAppList();
	}
	
	/**
	 * Returns null for a missing key; callers pass that null on, e.g. to parseInt or the appParam
	 * fields.
	 */
	private String getPropValue(Properties prop,String key){
		String ret=null;
		try{
			ret=prop.getProperty(key);
		}catch (Exception e){}
		return ret;
	}
	
	boolean EndFlag=true;
	/**
	 * Handle of the last non-blocking sound, kept so playstop can cut it off before the next one.
	 */
	CPlayWave cplay=null;//読み上げ用音声

	NamedPipeUtil fifo;
	CRobotMem mem;
	CSotaMotion mot;
	

	public void exec(){
		
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));
		
		
		//モーター接続準備
		mem=new CRobotMem();
		mot=new CSotaMotion(mem);
		
		// Deleting first and then running mkfifo recreates FIFO_NAME as a named pipe instead of
		// reusing what was left there.
		File fifofile=new File(FIFO_NAME);//既存のFIFOを削除して作り直す
		if(fifofile.exists()){
			fifofile.delete();
		}
		
		ConfigUtils.runCmd("mkfifo "+FIFO_NAME);
		
		setconfig();
		loadAppList();
		int ConfigPos=0;

		fifo = new NamedPipeUtil(FIFO_NAME);
		// Opening a FIFO for reading blocks until a writer opens it, so this waits for the button
		// sender.
		if(!fifo.openFifo()){
			CRobotUtil.Err(TAG, "Can not open Button Fifo");
			return;
		}
		while(EndFlag){
			String str=fifo.popFifo();
			CRobotUtil.Log(TAG, str);
			// readLine returns null once every writer has closed the pipe; reopening waits for the
			// next writer instead of ending the loop.
			if(str==null){
				fifo.closeFifo();
				if(!fifo.openFifo()){
					CRobotUtil.Err(TAG, "Can not open Button Fifo");
					return ;					
				}
				continue;
			}
			switch(MODE){
			case MODE_IDLE:
				switch(str){
				case CMD_BTN0S:
					volumedown();					
					break;
				case CMD_BTN1S:
					volumeup();
					break;
				case CMD_BTN01S:
					break;
				case CMD_BTN0L:
					break;
				case CMD_BTN1L:
					break;
				case CMD_BTN4S:
					break;	
				case CMD_BTN4L:
					poweroff();//電源を落とす
					break;
				case CMD_BTN01L:
					ConfigPos=0;
					MODE=MODE_CONFIG;
					// The waiting variant lets the mode announcement finish, since playconfsound
					// stops any sound still playing.
					playconfsound_wait(VSTONEMAGIC_HOME + "menu/Setting_Mode.wav");
					playconfsound(VSTONEMAGIC_HOME + "menu/Description.wav");//説明ファイル
					
					
					break;
				case RELOAD:
					reloadConf();
					break;
				}
				break;
			case MODE_CONFIG:
				switch(str){
				case CMD_BTN0S:
					// Adding the size keeps the value non-negative before %, which keeps the sign
					// in Java: with 9 items, position 0 becomes (9+0-1)%9 = 8, the last item.
					ConfigPos=(ConfigMenuList.size()+ConfigPos-1);
					ConfigPos%=ConfigMenuList.size();//ポジションを１つ下げる
					playconfsound(VSTONEMAGIC_HOME + ConfigMenuList.get(ConfigPos).sound_sel);
					break;
				case CMD_BTN1S:
					ConfigPos++;
					ConfigPos%=ConfigMenuList.size();//ポジションを１つ上げる
					playconfsound(VSTONEMAGIC_HOME + ConfigMenuList.get(ConfigPos).sound_sel);
					break;
				case CMD_BTN01S:
					// Item 0 plays its exit sound, has no obj, and execConfig then returns MODE to
					// idle.
					execConfig(0);//戻る
					break;
				case CMD_BTN0L:
					break;
				case CMD_BTN1L:
					break;
				case CMD_BTN4L:
					poweroff();//電源を落とす
					break;
				case CMD_BTN01L:
					execConfig(0);//戻る
					break;
				case CMD_BTN4S:
					// For the app menu this blocks inside SotaAppMenu.exec until that submenu
					// leaves.
					execConfig(ConfigPos);
					break;
				case RELOAD:
					reloadConf();
					break;
				}
				break;
			case MODE_APP_RUN:
				switch(str){
				case CMD_BTN0S:
					volumedown();					
					break;
				case CMD_BTN1S:
					volumeup();
					break;
				case CMD_BTN01S:
				case CMD_BTN01L:
					// appexec is cleared here only if the app was still alive when the press
					// arrived.
					if(appexec!=null){
						if(appexec.isAlive()){
							appexec.stop();
							playconfsound_wait(appexec.getTitleSoundPath());
							playconfsound_wait(VSTONEMAGIC_HOME+"menu/app_end.wav");
							appexec=null;
						}
					}
					break;
				case CMD_BTN0L:
					break;
				case CMD_BTN1L:
					break;
				case CMD_BTN4L:
					poweroff();//電源を落とす
					break;
				case CMD_BTN4S:
					break;	
				case RELOAD:
					reloadConf();
					break;
				}
				// Checked only after a pipe line arrives: a finished app, or none, returns the
				// manager to idle so the next press is handled there.
				if(appexec!=null){
					if(!appexec.isAlive()){
						MODE=MODE_IDLE;
						appexec=null;
					}
				}else{
					MODE=MODE_IDLE;
				}
				break;
			}
		}
		fifo.closeFifo();
	}
	

	SotaAppExec appexec=null;
	/**
	 * Any exception is printed and the button loop carries on.
	 */
	private void execConfig(int pos){
		try{
		configParam parm=ConfigMenuList.get(pos);
		
	
		if(parm.sound_exec!=null)
			playconfsound(VSTONEMAGIC_HOME+parm.sound_exec);	
		if(parm.obj!=null){
			parm.obj.exec();
			// The cast relies on MODE_APP_RUN being set only by the app menu, whose getExecApp
			// returns the entry it started.
			if(MODE==MODE_APP_RUN){
				appexec=((SotaAppMenu)parm.obj).getExecApp();//アプリメニューがアプリを起動しているので、アプリを取得
			}
		}	
		// Items other than the app menu leave MODE at config, so the menu closes after one action;
		// the app menu sets idle or app-run itself.
		if(MODE==MODE_CONFIG){//アプリメニュー以外ではMODE_CONFIGが持続しているので、MODE_CONFIGのままであればMODE_IDLEに変更
			MODE=MODE_IDLE;
		}
		// Reads and discards lines until popFifo returns null, so presses made while the action
		// ran are not replayed.
		fifo.clearFifo();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void playconfsound(String Filepath) {
		playstop();
		cplay = CPlayWave.PlayWave(Filepath);
	}
	
	/**
	 * The handle is not kept, so playstop cannot interrupt this sound.
	 */
	public void playconfsound_wait(String Filepath) {
		playstop();
		CPlayWave.PlayWave_wait(Filepath);
	}
	
	private void playstop(){
		if(cplay!=null)
		{
			cplay.stop();
			cplay=null;
		}
	}
	

	/**
	 * openFifo must succeed before popFifo; after popFifo returns null the caller closes and
	 * reopens the pipe.
	 */
	public static class NamedPipeUtil {
		private BufferedReader input;
		String fifoname;

		public NamedPipeUtil(String fifoname) {
			this.fifoname=fifoname;
		}
		
		public boolean openFifo() {
			File file=new File(fifoname);
			// Marks the pipe writable for all users so a sender running as another user can open
			// it.
			file.setWritable(true,false);
			try {
				input = new BufferedReader(new FileReader(fifoname));
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}

		public void closeFifo() {
			try {
				input.close();// FIFOのクローズ
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Null means end of stream, or an IO error that has been printed.
		 */
		public String popFifo() {
			String line = null;
			try {
				// 読み込み
				if ((line = input.readLine()) != null) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return line;
		}

		private void clearFifo(){
			while(popFifo()!=null){}
		}
		
	}

	/**
	 * The good-night sound plays to completion before the system poweroff command runs.
	 */
	public void poweroff(){
		CRobotUtil.Log(TAG, "poweoff");
		CPlayWave.PlayWave_wait(VSTONEMAGIC_HOME+"power/oyasumi.wav");
		ConfigUtils.printOutput(ConfigUtils.runCmd("poweroff"));//終了コマンドを送信
	}


    /**
     * Flashes the LED red, plays the cue, runs volumeup.sh, waits 30, then puts back the LED state
     * of the pose targeted beforehand.
     */
    public void volumeup()
	{
	CRobotPose oldpose = mot.getTargetPose();

    CRobotPose pose=new CRobotPose();


    if(pose!=null)
      {
      pose.setLED_Telenoid(Color.RED);
      mot.play(pose,16);
      }
	CRobotUtil.Log(TAG, "volumeup");
    playconfsound(VSTONEMAGIC_HOME+"volume/vol_up.wav");
    ConfigUtils.printOutput(ConfigUtils.runCmd(VSTONEMAGIC_HOME + "volume/volumeup.sh"));//音量を上げる
	CRobotUtil.wait(30);


    if(pose!=null && oldpose!=null)
      {
      // Only the earlier LED state is copied back; the restore is skipped when no target pose was
      // available.
      pose.SetLed(oldpose.getLed());
      mot.play(pose,200);
      }
	}
	
	/**
	 * Same sequence as volumeup with a blue LED and volumedown.sh.
	 */
	public void volumedown()
	{
	CRobotPose oldpose = mot.getTargetPose();

      CRobotPose pose=new CRobotPose();

      if(pose!=null)
        {
        pose.setLED_Telenoid(Color.BLUE);
         mot.play(pose,16);
        }

	CRobotUtil.Log(TAG, "volumedown");
    playconfsound(VSTONEMAGIC_HOME+"volume/vol_down.wav");
    ConfigUtils.printOutput(ConfigUtils.runCmd(VSTONEMAGIC_HOME + "volume/volumedown.sh"));//音量を下げる
	CRobotUtil.wait(30);

     if(pose!=null && oldpose!=null)
           {
           pose.SetLed(oldpose.getLed());
           mot.play(pose,200);
           }
	}

	/**
	 * Each listed and alarm app calls this from beforeStart, so at most the menu-launched app is
	 * stopped and forgotten.
	 */
	public void killapp(){
		if(appexec!=null){
			if( appexec.isAlive())appexec.stop();
			appexec=null;
		}
	}
	
	/**
	 * Removes the pipe file and stops each entry of AppList when the JVM exits.
	 */
	private class Shutdown extends Thread
	{
		public void run()
		{
		    
			File fifo=new File(FIFO_NAME);
			if(fifo.exists())
				fifo.delete();
			
			for(SotaAppExec app : AppList)
				app.stop();
		}
	}
}
