/*
 * Runs a task at each date an iterator yields, on a daemon Timer. Each run schedules the task
 * again with the iterator's next date, and a null date or cancel() ends the chain.
 */
package org.raltator.scheduling;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ScheduleIteratorが返す日時ごとにSchedulerTaskを実行する
 */
public class Scheduler{

	private final Timer timer=new Timer(true);
	private boolean cancelled=false;

	public void schedule(final SchedulerTask task,final ScheduleIterator iterator){
		Date time=iterator.next();
		// Holding the lock keeps cancel() from cancelling the Timer between the check and
		// timer.schedule, which throws on a cancelled Timer.
		synchronized(this){
			//nullなら終了
			if(cancelled || time==null){
				return;
			}
			timer.schedule(new TimerTask(){
				@Override
				public void run(){
					task.run();
					//次の日時で再登録
					schedule(task,iterator);
				}
			},time);
		}
	}

	public synchronized void cancel(){
		cancelled=true;
		timer.cancel();
	}
}
