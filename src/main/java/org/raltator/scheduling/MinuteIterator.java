/*
 * Steps one Calendar, set to the time of construction, forward by the given minutes on each call,
 * so the first date is one step after construction.
 */
package org.raltator.scheduling;

import java.util.Calendar;
import java.util.Date;

/**
 * 今からn分ごと
 */
public class MinuteIterator implements ScheduleIterator{

	private final Calendar calendar=Calendar.getInstance();
	private final int minutes;
	public MinuteIterator(int minutes){
		this.minutes=minutes;
	}
	@Override
	public Date next(){
		calendar.add(Calendar.MINUTE,minutes);
		return calendar.getTime();
	}
}
