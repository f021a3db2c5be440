/*
 * Launches a configured app on a schedule instead of at once. settask wraps start in a
 * SchedulerTask that logs each run, and schedules it with the iterator that getIterator builds
 * from appparam.trigger and triggeroption. A "time" trigger runs at a clock time on the listed
 * weekdays; a "date" trigger runs once at a parsed moment. stop cancels and discards the scheduler
 * before stopping the process.
 */
package jp.galbevel.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.galbevel.RobotLib.CRobotUtil;

import org.raltator.scheduling.CompositeIterator;
import org.raltator.scheduling.DateIterator;
import org.raltator.scheduling.RestrictedDailyIterator;
import org.raltator.scheduling.ScheduleIterator;
import org.raltator.scheduling.Scheduler;
import org.raltator.scheduling.SchedulerTask;

public class SotaAppAlarm extends SotaAppExec {

	private Scheduler scheduler = new Scheduler();
	/**
	 * SimpleDateFormat is not thread-safe, so the task synchronizes on this shared instance while
	 * formatting.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd . HH:mm:ss.SSS");
	private int hourOfDay;
	private int minute;
	private int second;

	public SotaAppAlarm(SotaAppManager.appParam _appparam, int _pos) {
		super(_appparam, _pos);
	}

	//タスク設定.cancelするまで定期実行
	public void settask() {
		SchedulerTask task = new SchedulerTask() {
			@Override
			public void run() {
				synchronized(dateFormat){
					CRobotUtil.Log(TAG,dateFormat.format(Calendar.getInstance().getTime()) + " : Run " + appparam.name);
				}
				SotaAppAlarm.this.start();
			}
		};

		ScheduleIterator iter = getIterator();
		// A null iterator, from an unknown trigger or an unparseable date, means nothing is
		// scheduled.
		if( iter != null ){
			scheduler.schedule(task, iter);
		}
	}
	@Override
	public void start() {
		super.start();
	}


	public  ScheduleIterator getIterator(){
		switch(appparam.trigger){
		// For "7:14,mon,fri", days_str is [7:14, mon, fri], Hour is 7 and Min is 14. One iterator
		// at 7:14:00 is added for Monday and one for Friday.
		case "time":// "time":7:14,mon,tue... のように指定する
		{
			ArrayList<ScheduleIterator> days = new ArrayList<ScheduleIterator>();
			String days_str[]=appparam.triggeroption.split(",");

			int Hour = Integer.parseInt(days_str[0].split(":")[0]);
			int Min = Integer.parseInt(days_str[0].split(":")[1]);
			System.out.println("Hour "+ Hour);
			System.out.println(" Min"+ Min);
			//TODO: 曜日の指定がないものを追加する
			//例えば "7:00,mon" → 月曜日だけを追加
			//"7:00" → 曜日指定がないのでなので毎日実行するようにする
			for(int i=0;i<days_str.length-1;i++){
				// Day tokens must match exactly in lowercase with no spaces; other tokens are
				// skipped. With no day tokens, the composite gets an empty array.
				switch(days_str[i+1]){
				case "mon":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.MONDAY }));
					break;
				case "tue":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.TUESDAY }));
					break;
				case "wed":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.WEDNESDAY }));
					break;
				case "thu":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.THURSDAY }));
					break;
				case "fri":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.FRIDAY }));
					break;
				case "sat":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.SATURDAY }));
					break;
				case "sun":
					days.add(new RestrictedDailyIterator(Hour,  Min,   0, new int[] { Calendar.SUNDAY }));
					break;
				}
			}
			return new CompositeIterator( days.toArray( new ScheduleIterator[0] ) );
		}
		// Expects yyyy/MM/dd HH:mm in the zone from CRobotUtil.getTimeZone. A ParseException falls
		// through to return null.
		case "date":
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				sdf.setTimeZone(CRobotUtil.getTimeZone());
				Date formatDate = sdf.parse(appparam.triggeroption);
				return new DateIterator(formatDate);

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	public void stop() {
		// Cancelling first keeps a scheduled start from firing while the process is being stopped.
		cancel();
		super.stop();

	}
	/**
	 * Setting scheduler to null makes repeat calls do nothing.
	 */
	public void cancel()
	{
		if( scheduler != null ){
			scheduler.cancel();
			scheduler = null;
		}
	}


}
