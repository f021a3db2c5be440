/*
 * Posts the servo log on a schedule. The constructor starts a 10-minute scheduler. Each run skips
 * when there is no internet, otherwise posts once. After the first post, set_second_schedule()
 * cancels that scheduler and starts a daily one.
 */
package jp.galbevel.config;

import jp.galbevel.RobotLib.CRobotUtil;

import org.raltator.scheduling.MinuteIterator;
import org.raltator.scheduling.Scheduler;
import org.raltator.scheduling.SchedulerTask;

public class SotaScheduleTask {

    private static final String TAG = "SotaScheduleTask";

    private Scheduler scheduler = null;
    
    
    /**
     * Shared between the outer class and the task. It stays true until the first post, so the
     * switch to the daily schedule happens only once.
     */
    boolean firstsend=true;
    
    public SotaScheduleTask(){
     
        //１回目のスケジュール
        set_first_schedule();
    }

    /**
     * 最初のスケジュールを生成
     * 
     */
    public void set_first_schedule(){
      CRobotUtil.Log(TAG, "set_fist_schedule");
      MinuteIterator iter = new MinuteIterator(10);//10minuteごと

      if (iter != null) {
          scheduler = new Scheduler();
          scheduler.schedule(new SceduleUpdateTask(), iter);
      }
    }
    
    /**
     * ２回目以降は一日のスケジュール
     */
    
    public void set_second_schedule(){
      CRobotUtil.Log(TAG, "set_Scound_schedule");
      if(scheduler != null){
          // The old scheduler is cancelled before the new one is made, so two schedules never post
          // side by side.
          scheduler.cancel();
          scheduler = null;
      }
      
      firstsend=false;
      
      MinuteIterator iter = new MinuteIterator(1440);//一日毎
      if (iter != null) {
          scheduler = new Scheduler();
          scheduler.schedule(new SceduleUpdateTask(), iter);
      }
    }
    
    
    
    class SceduleUpdateTask extends SchedulerTask{
        @Override
        public void run() {
            // Without internet this run does nothing, and firstsend stays true, so the 10-minute
            // retries go on.
            if(!ConfigUtils.checkInterNet())
            {
                return;
            }

            PostServoLog postlog = new PostServoLog();
            postlog.postJson();
            
            // Only the first post moves the task to the once-a-day schedule.
            if(firstsend){
                set_second_schedule();
            }
        }
    }

}
