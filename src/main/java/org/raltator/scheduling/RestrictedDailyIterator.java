/*
 * Yields the given time of day on the listed weekdays by moving one Calendar forward a day at a
 * time and skipping days whose weekday is not in days.
 */
package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

/**
 * 指定した曜日の毎日hour:minute:second
 */
public class RestrictedDailyIterator implements ScheduleIterator{

	private final Calendar calendar=Calendar.getInstance();
	private final int[] days;
	public RestrictedDailyIterator(int hour,int minute,int second,int[] days){
		this.days=days;
		Calendar now=Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,minute);
		calendar.set(Calendar.SECOND,second);
		calendar.set(Calendar.MILLISECOND,0);
		//今日の時刻がまだなら今日から
		if(calendar.after(now)){
			// Stepping back a day lets next()'s first add land on today; otherwise today's time
			// has passed and the first date falls on a later day.
			calendar.add(Calendar.DATE,-1);
		}
	}
	@Override
	public Date next(){
		// The loop runs until the weekday is one of days, so days needs at least one value in
		// Calendar's DAY_OF_WEEK range of 1 to 7.
		do{
			calendar.add(Calendar.DATE,1);
		}while(!isDay(calendar.get(Calendar.DAY_OF_WEEK)));
		return calendar.getTime();
	}
	private boolean isDay(int day){
		for(int d:days){
			if(d==day){
				return true;
			}
		}
		return false;
	}
}
