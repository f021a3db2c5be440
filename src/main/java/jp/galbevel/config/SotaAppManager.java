/*
 * Runs a button-driven voice menu. The constructor starts a TCP server that shares an LED task, a
 * playback control thread and a schedule task. It then creates a named pipe, builds the settings
 * menu and loads the app list from app.properties. ButtonProc reads command lines from the pipe
 * forever and dispatches each one by MODE (idle, config, app select, app run). Each command moves
 * ConfigPos through the settings menu or the app list, plays wave prompts, or starts and stops
 * apps. One shared listener pauses and resumes the startup app around every app or settings action
 * and updates MODE, and a shutdown hook removes the pipe and stops the listed apps.
 */
package jp.galbevel.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

import jp.galbevel.RobotLib.CPlayWave;
import jp.galbevel.RobotLib.CRobotUtil;

public class SotaAppManager {
	final static String TAG = "SotaAppManager";
	public final static String VSTONEMAGIC_HOME="/home/galbevel/vstonemagic/";
	public final static String APP_HOME="/home/galbevel/vstonemagic/app/jar/";
	public final static String LOG_HOME="/home/galbevel/vstonemagic/app/log/";
	public final static String APP_PROP_FILEPATH = APP_HOME+"app.properties";
	public static TimeZone TIME_ZONE= TimeZone.getTimeZone("Asia/Tokyo");
	
	
	//Server
	ControlTCPServer tcpserver;
	SotaScheduleTask scheduletask;
	
	/**
	 * Named pipe that carries button commands as text lines, one command per line.
	 */
	static final String FIFO_NAME = VSTONEMAGIC_HOME+"menu.fifo";
	/**
	 * ButtonProc compares each line read from the pipe with these strings; a line that matches
	 * none of them only triggers the LED update.
	 */
	static final String CMD_BTN0S = "CMD_BTN0S";
	static final String CMD_BTN1S = "CMD_BTN1S";
	static final String CMD_BTN4S = "CMD_BTN4S";
	static final String CMD_BTN0L = "CMD_BTN0L";
	static final String CMD_BTN1L = "CMD_BTN1L";
	static final String CMD_BTN4L = "CMD_BTN4L";
	static final String CMD_BTN01S = "CMD_BTN01S";
	static final String CMD_BTN01L = "CMD_BTN01L";
	static final String RELOAD = "RELOAD";
	static final String START_STARTUP = "START_STARTUP";
	static final String STOP_STARTUP = "STOP_STARTUP";
	
	
	ArrayList<configParam> ConfigMenuList;
	/**
	 * Values of MODE; the same command does different things in each mode.
	 */
	static final int MODE_IDLE=0;
	static final int MODE_CONFIG=1;
	static final int MODE_APP_SELECT=2;
	static final int MODE_APP_RUN=3;
	
	
	public static void main(String[] args) {
		SotaAppManager app = new SotaAppManager();
		app.ButtonProc();
	}
	
	public SotaAppManager(){
		// The hook is registered first, so the pipe is deleted and the apps are stopped even if a
		// later step fails.
		Runtime.getRuntime().addShutdownHook(new Shutdown());
		ConfigUtils.saveVersionFile();    	
    	//Server立ち上げ
    	ledcolortask = new LEDColorTask();
    	tcpserver=new ControlTCPServer(ledcolortask);
    	tcpserver.StartServer();
    	new SotaAplayCtlThread().start();
    	
    	// Audio defaults are set only when CRobotUtil.isEdison() returns true; a failure is logged
    	// and start-up continues.
    	if(CRobotUtil.isEdison()){
    		try {
    			//スピーカーとか設定
				ConfigUtils.setAudioDefaultTI();				
			} catch (Exception e) {
				e.printStackTrace();
			}    		
    	}
    	// If this constructor throws, scheduletask stays null and start-up still goes on.
    	try {
			scheduletask = new SotaScheduleTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	
    	// Must run last in the constructor: ButtonProc, which main calls next, needs the fifo
    	// object, the menu and the app list that this creates.
    	InitAppMng();
    }
    
	
	/**
	 * One settings menu entry: sound_sel plays when the cursor lands on it, sound_exec (if not
	 * null) plays before it runs, and obj is the action it runs. Entries with a null obj only play
	 * their prompt, apart from CONF_APPPLAY, which execConfig handles by name. type is never set.
	 */
	class configParam{
		String name;
		String sound_sel;
		String sound_exec;
		SotaConfigBase obj;
		String type;		
		public configParam(String _name,String _sound_sel,String _sound_exec,SotaConfigBase _obj){
			name=_name;
			sound_sel=_sound_sel;
			sound_exec=_sound_exec;
			obj=_obj;
		}
	}
	
	/**
	 * Written by ButtonProc, execConfig and execlistener; it selects how every button command is
	 * handled.
	 */
	private int MODE=MODE_IDLE;
	static final String CONF_END_CONFIG="CONF_END_CONFIG";
	static final String CONF_APPPLAY="CONF_APPPLAY";
	static final String CONF_IPADDRESS 	= "CONF_IPADDRESS";
	static final String CONF_OPE_TEST 	= "CONF_OPE_TEST";
	static final String CONF_UPDATE 	= "CONF_UPDATE";
	static final String CONF_SEREALCODE = "CONF_SEREALCODE";
	static final String CONF_QR_CODE 	= "CONF_QR_CODE";
	static final String CONF_WPS 		= "CONF_WPS";
				
	/**
	 * Settings for one launchable app, read from app.properties and passed to SotaAppExec or
	 * SotaAppAlarm; pid is not set in this file.
	 */
	public class appParam{
		String name;
		String exec;
		String exec_prop;
		String dir;
		String soundfile;
		String type;
		String trigger;
		String triggeroption;
		String pid;
		
		public appParam(String _name,String _exec,String _exec_prop,String _dir,String _soundfile,String _type,String _trigger,String _triggeroption){
			name=_name;
			exec=_exec;
			exec_prop=_exec_prop;
			dir=_dir;
			soundfile=_soundfile;
			type=_type;
			trigger=_trigger;
			triggeroption=_triggeroption;
		}
		
	}
	
	/**
	 * Toggled by START_STARTUP and STOP_STARTUP; when it is false, execlistener neither stops nor
	 * restarts the startup app.
	 */
	boolean startupEnable=true;
	SotaAppExec startupapp=null;
	public ArrayList<SotaAppExec> AppList;
	ArrayList<SotaAppAlarm> AlarmAppList;
	LEDColorTask ledcolortask=null;
	private void setconfig(){
		
	 	
		// List order sets the ConfigPos index of each entry. Index 0 is the end entry, which
		// execConfig(0) uses as a cancel, and only CONF_APPPLAY is matched by name, so duplicate
		// names do no harm elsewhere.
		ConfigMenuList=new ArrayList<configParam>();
				
		configParam  tmp = new configParam(
				CONF_END_CONFIG,
				"menu/End_Setting_Mode.wav","menu/Ending_Setting_Mode.wav",
				null
				);
		
		
		ConfigMenuList.add(tmp);
		
		tmp= new configParam(
				CONF_APPPLAY,
				"menu/app_menu.wav","menu/app_menu_select.wav",
				null
				);
		ConfigMenuList.add(tmp);	
	 	
		
		// sound_exec is null here, so execConfig plays no prompt before running the action.
		tmp = new configParam(
				CONF_IPADDRESS,
				"menu/IP_Address.wav",null ,
				new SotaIPAddress(execlistener));
		ConfigMenuList.add(tmp);
	 	
	 	//動作テスト
	 	tmp= new configParam(
				CONF_OPE_TEST ,
				"menu/Operation_Test.wav","menu/Start_Operation_Test.wav",
				new SotaOperationTest(execlistener)
				);
		ConfigMenuList.add(tmp);
	 	
		//ソフトアップデート
		tmp = new configParam(
				CONF_UPDATE,
				"menu/Update.wav","update/Starting_Update.wav",
				new SotaUpdate(execlistener)
				);
		ConfigMenuList.add(tmp);
	 	
		//バージョン読み上げ
	 	tmp = new configParam(
				CONF_SEREALCODE,
				"ipvoice/version.wav",null,
				new SotaVersion(execlistener));
		ConfigMenuList.add(tmp);
	 	
		
	 	//シリアルコード読み上げ
	 	tmp = new configParam(
				CONF_SEREALCODE,
				"ipvoice/serialcode.wav",null,
				new SerialCodeVoice(execlistener));
		ConfigMenuList.add(tmp);
	 	
	 	//Wifi qr
		//QRコードを読み取ってネットワークに接続
	 	tmp =new configParam(
				CONF_QR_CODE 	,
				"menu/wlan.wav","wps/wlan_start.wav" ,
				new ConnectWifiQRCode(execlistener)
				);
		
		ConfigMenuList.add(tmp);
	 	
		//WPSボタンでネットワークに接続
		tmp = new configParam(
				CONF_WPS 		,
				"menu/WPS_Connect.wav","wps/wps.wav" ,
				new ConnectWifiWPS(execlistener)
				);
		ConfigMenuList.add(tmp);
	 	
		
	}
	
	
	/**
	 * A null app means a settings action is running. beforeStart stops a running startup app, and
	 * for an app that is not the startup app it also kills the current app, records the new one in
	 * appexec and sets MODE_APP_RUN. beforeStop restarts the startup app and goes back to idle.
	 * Callbacks for the startup app itself change nothing.
	 */
	SotaAppExec.SotaAppExecListener execlistener=new SotaAppExec.SotaAppExecListener() {
				
		@Override
		public void beforeStart(SotaAppExec app) {
			if(app==null){
				//SotaConfigBase
				if(startupapp!=null && startupapp.isAlive() && startupEnable){
					startupapp.stop();
				}
			}else if(!app.isStartUp){
				killapp();
				//SotaAppExec app
				if(startupapp!=null && startupapp.isAlive() && startupEnable){
					startupapp.stop();
				}
				MODE=MODE_APP_RUN;
				appexec=app;
			}
		}
		
		@Override
		public void beforeStop(SotaAppExec app) {
			if(app==null){
				//SotaConfigBase
				if(startupapp!=null && startupEnable){
					startupapp.start();
				}
				MODE=MODE_IDLE;
			}else if(!app.isStartUp){
				//SotaAppExec app
				if(startupapp!=null && startupEnable){
					startupapp.start();
				}
				MODE=MODE_IDLE;
			}
			
		}
	};
		
	
	/**
	 * Rebuilds AppList from scratch. Entry 0 is always a placeholder that announces the end of
	 * settings mode, so ButtonProc treats cursor 0 as the exit and the list is never empty. Old
	 * alarms are cancelled before they are replaced.
	 */
	private void loadAppList(){
		CRobotUtil.Log(TAG, "loadAppList ");
		AppList=new ArrayList<SotaAppExec>();
		
		if(AlarmAppList!=null){
			for(SotaAppAlarm app: AlarmAppList){
				app.cancel();
			}
		}
		AlarmAppList=new ArrayList<SotaAppAlarm>();
		
		appParam app = new appParam(
				"設定モード終了",
				null,null,null,
				 VSTONEMAGIC_HOME+"menu/End_Setting_Mode.wav",
				 "app",
				 null,null);
		SotaAppExec ex = new SotaAppExec(app,AppList.size());
		AppList.add(ex);
		

		
		Properties prop = new Properties();
		
		try {
			CRobotUtil.Debug(TAG, "load ");
			InputStreamReader reader = new InputStreamReader(
				new FileInputStream(new File(APP_PROP_FILEPATH)),"UTF-8");
			prop.load(reader);
			reader.close();
			CRobotUtil.Debug(TAG, "length ");
			// If "length" is missing or not a number, parseInt throws NumberFormatException, which
			// is caught below; AppList then holds only the placeholder, and no startup app or
			// alarm is reloaded.
			int length=Integer.parseInt(getPropValue(prop,"length"));
			
			// The TimeZone value is written to /etc/timezone as it is; if the write fails, the
			// error is logged and loading continues.
			String timezone=getPropValue(prop,"TimeZone");
			if(timezone!=null){
				try {
					File tzfile = new File("/etc/timezone");
					PrintWriter pw = new PrintWriter(new FileWriter(tzfile));
					pw.write(timezone);
					pw.flush();
					pw.close();
					
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				
			}
			
			// The value is split on "/" and only the first two parts are used, e.g.
			// "sample/run.jar" gives dir "sample" and file "run.jar".
			String startuppath= getPropValue(prop,"Startup");
			if(startuppath!=null){
				String[] strs =startuppath.split("/");
				//動いている前のStartupは止めて、新しいものを動かす
				boolean running = startupapp!=null && startupapp.isAlive();
				if(running){
					startupapp.stop();
				}
				String dir=strs[0];
				String file=strs[1];
				appParam app1 = new appParam(
						"StartUp",
						file,null,
						 dir,
						 null,
						 "app",
						 null,null);
				CRobotUtil.Log(TAG,  file+":"+dir);
				// The index is AppList.size(), which is 1 at this point, but the startup app is
				// never added to AppList.
				startupapp = new SotaAppExec(app1,  AppList.size());
				startupapp.setListener(execlistener);
				startupapp.isStartUp=true;
				if(running){
					startupapp.start();
				}
			}
			
			
				
			// Reads keys app1. through app<length>.; each entry is wrapped in its own try, so one
			// bad entry is skipped while the others still load.
			for(int i=1;i<length+1;i++){
				try{
					String posname="app"+i+".";
					// The prefix is joined to workingdir by plain concatenation, so title.wav is
					// found only if workingdir ends with a path separator; otherwise the title
					// sound path stays null.
					String dir = APP_HOME+getPropValue(prop,posname+"workingdir");
					CRobotUtil.Debug(TAG, "dir "+dir);
					File soundfile = new File(dir +"title.wav");
					String soundfilepath = null;
					if(soundfile.exists()){
						soundfilepath= soundfile.getAbsolutePath();
					}
					CRobotUtil.Debug(TAG, "soundfilepath "+soundfilepath);
					appParam app1 = new appParam(
							 getPropValue(prop,posname+"title"),
							 getPropValue(prop,posname+"jar"),
							 getPropValue(prop,posname+"exec_prop"),
							 getPropValue(prop,posname+"workingdir"),
							 soundfilepath,
							 getPropValue(prop,posname+"type"),
							 getPropValue(prop,posname+"trigger"),
							 getPropValue(prop,posname+"triggeroption"));
					// String.valueOf turns a missing trigger into the text "null", so the switch
					// does not throw and the entry goes to the default branch.
					String trigger=String.valueOf(app1.trigger);
					// date/time指定はアラームとして登録、それ以外はアプリ一覧に追加
					switch(trigger){
					case "date":
					case "time":
						CRobotUtil.Log(TAG,"add_list time or date: "+app1.name+" "+app1.exec +" "+soundfilepath);
						SotaAppAlarm timeapp = new SotaAppAlarm(app1,AppList.size());
						timeapp.setListener(execlistener);
						AlarmAppList.add(timeapp);
						timeapp.settask();
						break;
					default:
						CRobotUtil.Log(TAG,"add_list app : "+app1.name+" "+app1.exec +" "+soundfilepath);
						SotaAppExec ex1 = new SotaAppExec(app1, AppList.size());
						ex1.setListener(execlistener);
						AppList.add(ex1);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In app select the cursor goes back to the placeholder, because the reloaded list may be
	 * shorter. The settings menu is not rebuilt, so a config-mode cursor stays valid.
	 */
	private void reloadConf(){
		CRobotUtil.Log(TAG,"reloadConf");
		loadAppList();
		if(MODE==MODE_APP_SELECT){
			ConfigPos=0;
		}
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	private String getPropValue(Properties prop,String key){
		String ret=null;
		try{
			ret=prop.getProperty(key);
		}catch(Exception e){
			
		}
		
		return ret;
	}
	
	CPlayWave cplay=null;
	NamedPipeUtil fifo;
	/**
	 * One cursor serves both the settings menu and the app list; it is reset to 0 whenever the
	 * mode switches between them.
	 */
	int ConfigPos;
	public void InitAppMng(){
		CRobotUtil.Log(TAG,"init");
		//fifoファイルをつくる
		ConfigUtils.printOutput(ConfigUtils.runCmd("env"));
		// A leftover pipe is deleted before mkfifo, so mkfifo does not fail on an existing path.
		File fifofile = new File(FIFO_NAME);
		if(fifofile.exists()){
			fifofile.delete();
		}
		//パイプを削除してから作る
		ConfigUtils.runCmd("mkfifo "+FIFO_NAME);
		setconfig();
		loadAppList();
		
		// Only creates the reader; the pipe is opened in ButtonProc.
		fifo= new NamedPipeUtil(FIFO_NAME);
		CRobotUtil.Log(TAG,"cbeck Startup");
		CRobotUtil.Log(TAG,"cbeck End");
		CRobotUtil.Log(TAG,"while hoge");
		
		// The startup app was created by loadAppList just above and is started once here.
		if(startupapp!=null){
			startupapp.start();
		}
		
		
		
	}
	
	
	
	/**
	 * Blocks for the life of the process; it returns only if the pipe cannot be opened.
	 */
	public void ButtonProc(){
		CRobotUtil.Log(TAG,"ButtonProc");
		ConfigPos=0;
		
		if (fifo.openFifo() == false) {
			CRobotUtil.Err(TAG, "Can not open Button Fifo");
			return;
		}

		try {
			while (true) {
				String str = null;
				CRobotUtil.Log(TAG,"while" );
				// Returns null at end of stream (when the writers have closed the pipe) or on a
				// read error; the code after the switch then reopens the pipe.
				str = fifo.popFifo();
				CRobotUtil.Log(TAG, "BTN: " + str + "  MODE:" + MODE);
				if (str != null) {
					// サーバーのLEDへ反映
					
					ledcolortask.setBtnLED();
					
					switch (str) {
					case START_STARTUP:
						if(startupapp!=null){
							startupapp.start();
							startupEnable=true;
						}
												
					break;
					case STOP_STARTUP:
						if(startupapp!=null){
							startupapp.stop();
							startupEnable=false;
						}
					break;
					case RELOAD:
						switch(MODE){
						case MODE_IDLE:
						case MODE_CONFIG:
						case MODE_APP_SELECT:
						case MODE_APP_RUN:
							//設定-設定を再ロード
							reloadConf();
							break;
						default:
							break;
						}
						break;
					case CMD_BTN0S:
						switch(MODE){
						case MODE_IDLE:
						case MODE_APP_RUN:
							volumedown();break;
							
						case MODE_CONFIG:
							//設定-1つ前の設定を読み上げ
							ConfigPos=(ConfigMenuList.size()+ConfigPos-1);
							ConfigPos=(ConfigPos % ConfigMenuList.size());
							playconfsound(VSTONEMAGIC_HOME+ConfigMenuList.get(ConfigPos).sound_sel);
							break;
						case MODE_APP_SELECT:
							//アプリ選択-1つ前のアプリ名を読み上げ
							ConfigPos=(AppList.size()+ConfigPos-1);
							ConfigPos=(ConfigPos % AppList.size());
							playconfsound(AppList.get(ConfigPos).getTitleSoundPath());
							break;
						default:break;
						}
						break;
					case CMD_BTN1S:
						switch(MODE){
						case MODE_IDLE:
							volumeup();break;
						case MODE_APP_RUN:
							volumeup();break;
						case MODE_CONFIG:
							//設定-次の設定
							ConfigPos++;
							ConfigPos=(ConfigPos% ConfigMenuList.size());
							playconfsound(VSTONEMAGIC_HOME+ConfigMenuList.get(ConfigPos).sound_sel);
							break;
						case MODE_APP_SELECT:
							ConfigPos++;
							ConfigPos=ConfigPos%AppList.size();							
							playconfsound(AppList.get(ConfigPos).getTitleSoundPath());
							break;
						default:break;
						}
						break;
					case CMD_BTN4S:
						switch(MODE){
						case MODE_CONFIG:
							//設定-選択した設定を実行
							execConfig(ConfigPos);
							
							break;
						case MODE_APP_SELECT:
							// Position 0 is the placeholder and leaves app select. Any other
							// position announces the title, waits for it to finish, and starts the
							// app; MODE is not changed here but by execlistener.beforeStart.
							if(ConfigPos==0){
								MODE=MODE_IDLE;
								playconfsound(VSTONEMAGIC_HOME+"menu/Ending_Setting_Mode.wav");
							}else{
								playconfsound_wait(AppList.get(ConfigPos).getTitleSoundPath());
								playconfsound(VSTONEMAGIC_HOME+"menu/app_start.wav");
								AppList.get(ConfigPos).start();
							}
							break;
						default:break;
						}
						break;
					// CMD_BTN0L and CMD_BTN1L have no action in any mode.
					case CMD_BTN0L:
						switch(MODE){
						case MODE_IDLE:
							break;						
						case MODE_CONFIG:
						case MODE_APP_SELECT:
							break;

						case MODE_APP_RUN:
							break;
						default:break;
						}
						break;
					case CMD_BTN1L:
						switch(MODE){
						case MODE_IDLE:
							//各モード-なし
							break;
						case MODE_CONFIG:
						case MODE_APP_SELECT:
							break;

						case MODE_APP_RUN:
							break;
						default:break;
						}
						break;
					case CMD_BTN4L:
						switch(MODE){
						case MODE_IDLE:
						case MODE_CONFIG:
						case MODE_APP_SELECT:
						case MODE_APP_RUN:
							//各モード-電源OFF
							poweroff();
							break;
						default:break;
						}
						break;
					case CMD_BTN01S:
						switch(MODE){
						case MODE_IDLE:
							break;
						case MODE_CONFIG:
						case MODE_APP_SELECT:
							//すぐ終了
							execConfig(0);//きゃんせる
							MODE=MODE_IDLE;
							break;
						case MODE_APP_RUN:
							// The reference is copied first because killapp sets appexec to null,
							// and the title is still needed for the announcement.
							SotaAppExec exectemp=appexec;
							if(killapp()&&(exectemp!=null)){
								playconfsound_wait(exectemp.getTitleSoundPath());
								playconfsound_wait(VSTONEMAGIC_HOME+"menu/app_end.wav");							
							}
							
							break;
						default:break;
						}
						break;
					case CMD_BTN01L:
						switch(MODE){
						case MODE_IDLE:
							//設定　-設定開始
							ConfigPos=0;
							MODE=MODE_CONFIG;
							playconfsound_wait(VSTONEMAGIC_HOME+"menu/Setting_Mode.wav");
							playconfsound(VSTONEMAGIC_HOME+"menu/Description.wav");
							break;
						case MODE_CONFIG:
						case MODE_APP_SELECT:
							//すぐ終了
							execConfig(0);//きゃんせる
							MODE=MODE_IDLE;
							break;
						case MODE_APP_RUN:
							SotaAppExec exectemp=appexec;
							if(killapp()&&(exectemp!=null)){
								playconfsound_wait(exectemp.getTitleSoundPath());
								playconfsound_wait(VSTONEMAGIC_HOME+"menu/app_end.wav");							
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					// A line was read, so the stream is still open and the reopen below is
					// skipped.
					continue;
				}
				// 読み取り終端に達したらFIFOを開き直す
				fifo.closeFifo();
				if (fifo.openFifo() == false) {
					CRobotUtil.Err(TAG, "Can not open Button Fifo");
					return;
				}
			}
		} finally {
			fifo.closeFifo();
		}

		
		
	}
	
	/**
	 * The app currently running: set by execlistener.beforeStart and cleared by killapp.
	 */
	SotaAppExec appexec=null;
	/**
	 * Runs a settings entry synchronously. CONF_APPPLAY switches to app select, and any other
	 * entry runs obj.exec, whose beforeStop callback sets idle. Afterwards clearFifo reads and
	 * discards lines until end of stream, so presses made while the entry ran are dropped. An
	 * invalid pos is caught and logged.
	 */
	private void execConfig(int pos){
		try{
			configParam parm=ConfigMenuList.get(pos);
			if(parm.sound_exec!=null){
				playconfsound(VSTONEMAGIC_HOME+parm.sound_exec);					
			}
					
			if(parm.name.equals(CONF_APPPLAY)){
				MODE=MODE_APP_SELECT;
				ConfigPos=0;
			}
			else if(parm.obj!=null){
				parm.obj.exec();
			}
			if(MODE==MODE_CONFIG){
				MODE=MODE_IDLE;
			}
			fifo.clearFifo();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Does not block; the handle is kept so the next prompt cuts this one off.
	 */
	public void playconfsound(String Filepath){
		playstop();
		cplay=CPlayWave.PlayWave(Filepath);		
	}

	/**
	 * Blocks until playback ends and first stops any non-blocking prompt still playing.
	 */
	public void playconfsound_wait(String Filepath){
		playstop();
		CPlayWave.PlayWave_wait(Filepath);
	}
	
	private void playstop(){
		if(cplay!=null){
			cplay.stop();
			cplay=null;
		}
	}

	public void poweroff(){
		CRobotUtil.Log(TAG,"poweoff");
		// Blocking playback makes the goodbye sound finish before the poweroff command runs.
		CPlayWave.PlayWave_wait(VSTONEMAGIC_HOME+"power/oyasumi.wav");
		ledcolortask.setBtnLED();
		
		
		ConfigUtils.printOutput(ConfigUtils.runCmd("poweroff"));
	}

	public void volumeup(){
		CRobotUtil.Log(TAG,"volumeup");
		playconfsound(VSTONEMAGIC_HOME+"volume/vol_up.wav");
		ConfigUtils.printOutput(ConfigUtils.runCmd(VSTONEMAGIC_HOME+"volume/volumeup.sh"));
	}
	
	public void volumedown(){
		CRobotUtil.Log(TAG,"volumedown");
		playconfsound(VSTONEMAGIC_HOME+"volume/vol_down.wav");
		ConfigUtils.printOutput(ConfigUtils.runCmd(VSTONEMAGIC_HOME+"volume/volumedown.sh"));
		
	}
	
	

	/**
	 * Line reader over a named pipe. openFifo must succeed before popFifo, closeFifo or clearFifo,
	 * because input is null until then.
	 */
	public static class NamedPipeUtil {
		String fifoname;
		BufferedReader input;

		public NamedPipeUtil(String name) {
			fifoname = name;
		}

		public boolean openFifo() {
			File f = new File(fifoname);
			// Makes the pipe writable by all users, so other processes can send commands.
			f.setWritable(true, false);
			try {
				input = new BufferedReader(new FileReader(f));
				return true;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		public void closeFifo() {
			try {
				input.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		public String popFifo() {
			String line = null;
			try {
				if ((line = input.readLine()) != null) {
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return line;
		}
		
		private void clearFifo() {
			while (popFifo() != null) {
			}
		}
	}

	
	
	
	/**
	 * Returns true whenever an app was recorded, even one that had already ended, so callers
	 * announce its end either way.
	 */
	public boolean killapp(){
		CRobotUtil.Log(TAG,"killapp");
		if(appexec!=null){
			if(appexec.isAlive()){
				CRobotUtil.Log(TAG,"appexec Stop");
				appexec.stop();
			}
			appexec=null;
			return true;
		}else{
			CRobotUtil.Log(TAG,"appexec not Runnning");
			return false;
		}
		
	}
	private class Shutdown extends Thread {
        @Override
        public void run() {
        	File fifo = new File(SotaAppManager.FIFO_NAME);
        	if(fifo.exists()){
        		fifo.delete();
        	}
        	for(SotaAppExec app:AppList){
        		app.stop();
        	}
        	 ledcolortask.end();
        }
    }

}
