/*
 * Schedules a single fixed moment. The constructor sets the date in the app's time zone, and next
 * returns it only while it is still in the future, otherwise null, so the schedule yields at most
 * one run.
 */
package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;
import jp.galbevel.config.SotaAppAlarm;
import jp.galbevel.config.SotaAppManager;

public class DateIterator implements ScheduleIterator{

	static final String TAG="DateIterator";
	static final boolean D=true;
	//タイマーに使うカレンダー
	private final Calendar calendar=Calendar.getInstance();
	public DateIterator(Date date){
		calendar.setTimeZone(SotaAppManager.TIME_ZONE);
    	calendar.setTime(date);
		CRobotUtil.Log(TAG, "set : " + SotaAppAlarm.dateFormat.format(calendar.getTime()));
	}
	@Override
	public Date next() {
		//今と比較しセットする
		if(calendar.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()){
			return calendar.getTime();
		}else{
			return null;
		}
	}
}
