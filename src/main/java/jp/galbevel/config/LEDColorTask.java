/*
 * Runs all LED changes on one worker thread that the constructor starts. The public methods wrap
 * ids and colours in a LedTask with a mode and hand it over a SynchronousQueue, so each caller
 * blocks in put until the worker takes it. In the worker, SET locks the ids under key and plays
 * the colours, FLASH plays them and then restores the LEDs of the pose targeted before, and RESET
 * only restores and unlocks. The oldpose field carries the saved pose from set to reset.
 */
package jp.galbevel.config;

import java.awt.Color;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import jp.galbevel.RobotLib.CRobotMem;
import jp.galbevel.RobotLib.CRobotPose;
import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.RobotLib.CSotaMotion;

public class LEDColorTask implements Runnable{
	BlockingQueue<LedTask> posequeue = new SynchronousQueue<LedTask>();
	String key = "LEDColorTask";
	volatile boolean end = false;
	/**
	 * All field initializers, including ledconf and the nulls given to mem and motion, run before
	 * this body starts the thread, so the worker never sees them unset and its own assignments in
	 * run are not overwritten.
	 */
	public LEDColorTask(){
		Thread th = new Thread(this);
		th.start();
	}
	LEDConf ledconf = new LEDConf();
	static final int MODE_FLASH = 0;
	static final int MODE_SET = MODE_FLASH +1;
	static final int MODE_RESET = MODE_FLASH+2;
	
	/**
	 * Ids and colours pair up by position: three button entries and six speech-recognition
	 * entries.
	 */
	class LEDConf{
		Byte[] btn_ids = {0,1,2};
		Short[] btn_color = {255,153,51};
		Byte[] speechrecog_ids = {8,9,10,11,12,13};
		Short[] speechrecog_color = {60,255,200,60,255,200};
	}
	
	 public void setBtnLED(){
		 flashLED(ledconf.btn_ids,ledconf.btn_color);
	 }
	 
	 public void setSpeechrecLED(){
		 setLED(ledconf.speechrecog_ids,ledconf.speechrecog_color);
	 }
	 
	 public void resetSpeechrecLED(){
		 resetLED(ledconf.speechrecog_ids,ledconf.speechrecog_color);
	 }
	 
	 
	public void flashLED(Byte[] ids, Short[] colors){
		LedTask task = new LedTask();
		task.pose = new CRobotPose();
		task.pose.SetLed(ids,colors);
		task.Mode = MODE_FLASH;
		task.ids = ids;
		try{
			posequeue.put(task);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	public void setLED(Byte[] ids, Short[] colors){
		LedTask task = new LedTask();
		task.pose = new CRobotPose();
		task.pose.SetLed(ids,colors);
		task.Mode = MODE_SET;
		task.ids = ids;
		try{
			posequeue.put(task);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void resetLED(Byte[] ids, Short[] colors){
		LedTask task = new LedTask();
		task.pose = new CRobotPose();
		task.pose.SetLed(ids,colors);
		task.Mode = MODE_RESET;
		task.ids = ids;
		try{
			posequeue.put(task);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The magenta task has no ids, so nothing is locked, and end is set only after put returns,
	 * that is after the worker has taken this last task.
	 */
	public void end(){
		CRobotPose pose = new CRobotPose(); 
		pose.setLED_Telenoid(Color.MAGENTA);
		LedTask task = new LedTask();
		task.pose = pose;
		task.Mode = MODE_SET;
		try{
			posequeue.put(task);
		}catch(Exception e){
			e.printStackTrace();
		}
		//最後のタスクを渡してから終了
		end=true;
	}
	class LedTask{
		CRobotPose pose;
		int Mode = MODE_FLASH;
		Byte[] ids = null;
	}
	
	CRobotPose oldpose = null;
	CRobotMem mem = null;
	CSotaMotion motion = null;
	@Override
	public void run() {
		mem = new CRobotMem();
		motion = new CSotaMotion(mem);
		while(!end){
			try{
				LedTask task = posequeue.take();
				if(task==null){
					continue;
				}
				switch(task.Mode){
					case MODE_SET:
						if(task.ids!=null){
							motion.LockLEDHandle(key, task.ids);
						}
						set(task.pose);
						break;
					case MODE_FLASH:
						if(task.ids!=null){
							motion.LockLEDHandle(key, task.ids);
						}
						set(task.pose);
						reset();
						if(task.ids!=null){
							motion.UnLockLEDHandle(task.ids);
						}
						break;
					case MODE_RESET:
						reset();
						if(task.ids!=null){
							motion.UnLockLEDHandle(task.ids);
						}
						break;
				}
			}catch(InterruptedException e){
				e.printStackTrace();
				CRobotUtil.wait(1000);
			}

		}
	}
	
	/**
	 * Stores the motion's current target pose in oldpose before playing, so reset can later put
	 * back its LED values; only the LED part of the task pose is copied into the pose that is
	 * played.
	 */
	private void set(CRobotPose pose){
		oldpose = motion.getTargetPose();
		CRobotPose nextpose = new CRobotPose();
		nextpose.SetLed(pose.getLed());
		if(nextpose!=null){
			motion.play(nextpose,17,key);
		}
		CRobotUtil.wait(30);
	}
	
	private void reset(){
		CRobotPose nextpose = new CRobotPose();
		// With no saved pose, as after an earlier reset, nothing is played, yet oldpose is cleared
		// so a repeated reset never replays an old pose.
		if(oldpose!=null){
			nextpose.SetLed(oldpose.getLed());
			motion.play(nextpose,34,key);
		}
		oldpose = null;
		CRobotUtil.wait(55);
	}
	
}
