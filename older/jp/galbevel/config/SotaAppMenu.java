/*
 * Runs the app-selection submenu inside the manager's settings mode: exec takes over the manager's
 * button pipe with its own read loop, steps a cursor through AppList announcing each title, and
 * either returns the manager to idle or starts the chosen app and sets app-run. getExecApp then
 * gives the app at the cursor, which execConfig reads after exec returns.
 */
package jp.galbevel.config;

import jp.galbevel.RobotLib.CRobotUtil;

public class SotaAppMenu extends SotaConfigBase {
	static boolean D=true;
	static final String TAG="SotaAppMenu";
	public SotaAppManager appctl=null;//本体
	public SotaAppMenu(SotaAppManager parent) {
		appctl=parent;
	}
	
	boolean EndFlag=true;
	int ConfigPos=0;
	
	/**
	 * Returns true only when an app was started; the cursor restarts at 0, the exit entry, on
	 * every call.
	 */
	public boolean exec() {
		boolean ret=false;
		EndFlag=true;
		ConfigPos=0;
		while(EndFlag){
			String str=appctl.fifo.popFifo();
			CRobotUtil.Log(TAG,str);
			// As in the manager's loop, null means the writers closed, so the pipe is reopened.
			if(str==null){
				appctl.fifo.closeFifo();
				if(!appctl.fifo.openFifo()){
					CRobotUtil.Err(TAG, "Can not open Bottun Fifo");
					return false;
				}
				continue;
			}
			switch(str){
			case SotaAppManager.CMD_BTN0S:
				{
				// Wraps backwards: with 3 entries listed, position 0 becomes (3+0-1)%3 = 2.
				ConfigPos=(appctl.AppList.size()+ConfigPos-1);
				ConfigPos%=appctl.AppList.size();//ポジションを１つ下げる
				String fpath=null;
				fpath=appctl.AppList.get(ConfigPos).getTitleSoundPath();
				appctl.playconfsound(fpath);
				}
				break;
			case SotaAppManager.CMD_BTN1S:
				{
				ConfigPos++;
				ConfigPos%=appctl.AppList.size();//ポジションを１つ上げる
				String fpath=null;
				fpath=appctl.AppList.get(ConfigPos).getTitleSoundPath();
				appctl.playconfsound(fpath);
				}
				break;
			case SotaAppManager.CMD_BTN01S:
				{//戻る
				EndFlag=false;
				ret=false;
				appctl.playconfsound(SotaAppManager.VSTONEMAGIC_HOME + "menu/Ending_Setting_Mode.wav");
				appctl.setMODE(SotaAppManager.MODE_IDLE);//アイドル状態へ
				}
				break;
			case SotaAppManager.CMD_BTN0L:
				break;
			case SotaAppManager.CMD_BTN1L:
				break;
			case SotaAppManager.CMD_BTN01L:
				{//戻る
				EndFlag=false;
				ret=false;
				appctl.playconfsound(SotaAppManager.VSTONEMAGIC_HOME + "menu/Ending_Setting_Mode.wav");
				appctl.setMODE(SotaAppManager.MODE_IDLE);//アイドル状態へ
				}
				break;
			// Power-off does not end this loop.
			case SotaAppManager.CMD_BTN4L:
				appctl.poweroff();//電源を落とす
				break;	
			case SotaAppManager.CMD_BTN4S:
				// Position 0 is the exit entry from loadAppList, so choosing it leaves to idle.
				if(ConfigPos==0){
					EndFlag=false;
					ret=false;
					appctl.setMODE(SotaAppManager.MODE_IDLE);//アイドル状態へ
					appctl.playconfsound(SotaAppManager.VSTONEMAGIC_HOME + "menu/Ending_Setting_Mode.wav");			
				}else{
					String fpath=null;
					fpath=appctl.AppList.get(ConfigPos).getTitleSoundPath();
					// The title finishes before the start cue; the app-run MODE set below is what
					// execConfig checks.
					appctl.playconfsound_wait(fpath);
					appctl.playconfsound(SotaAppManager.VSTONEMAGIC_HOME + "menu/app_start.wav");
					appctl.AppList.get(ConfigPos).start();
					appctl.setMODE(SotaAppManager.MODE_APP_RUN);//アプリ実行状態へ
					EndFlag=false;
					ret=true;
				}
				break;	
			}
		}
		
		return ret;
	}
   /**
    * Meaningful after exec returned true; otherwise the cursor may still be at the exit entry.
    */
   public SotaAppExec getExecApp(){
	return appctl.AppList.get(ConfigPos);
   }

}
