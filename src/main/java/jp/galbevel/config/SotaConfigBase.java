/*
 * Base class for settings-menu actions: exec runs the subclass's proc between the listener's
 * beforeStart(null) and beforeStop(null), so the manager pauses the startup app and resets MODE
 * around each action.
 */
package jp.galbevel.config;

public abstract class SotaConfigBase {
	
	public SotaConfigBase(SotaAppExec.SotaAppExecListener listener){
		this.listener=listener;
	}
	
	public abstract boolean proc();
	

	
	public boolean exec(){
		doBeforeStart();
		boolean b = proc();
		doBeforeStop();
		return b;
	}
	
	SotaAppExec.SotaAppExecListener listener=null;
	

	
	public void setListener(SotaAppExec.SotaAppExecListener listener){
		this.listener=listener;
	}
	public void removeListener(){
		this.listener=null;
	}
	
	private void doBeforeStart(){
		if(listener!=null){
			listener.beforeStart(null);
		}
	}

	private void doBeforeStop(){
		if(listener!=null){
			listener.beforeStop(null);
		}
	}
	
}
