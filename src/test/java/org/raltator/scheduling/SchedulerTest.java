/*
 * Checks that Scheduler runs a task once per date until the iterator gives null or the task
 * cancels it. It also checks that RestrictedDailyIterator starts today only while the time is
 * still ahead, and that CompositeIterator gives equal dates once.
 */
package org.raltator.scheduling;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SchedulerTest {

	/** n dates, 50 ms apart, then null */
	static ScheduleIterator dates(final int n) {
		return new ScheduleIterator() {
			int given = 0;
			public Date next() {
				// Each date is now plus 50 ms at the moment of the call, so a later date is set
				// only once the previous run has rescheduled.
				return given++ < n ? new Date(System.currentTimeMillis() + 50) : null;
			}
		};
	}

	@Test
	public void runsAtEachDateUntilNull() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		new Scheduler().schedule(new SchedulerTask() {
			public void run() {
				runs.incrementAndGet();
			}
		}, dates(3));
		// 600 ms leaves room for three 50 ms waits plus the Timer's delays.
		Thread.sleep(600);
		assertEquals(3, runs.get());
	}

	@Test
	public void cancelFromInsideTheTaskStopsIt() throws Exception {
		final AtomicInteger runs = new AtomicInteger();
		final Scheduler scheduler = new Scheduler();
		scheduler.schedule(new SchedulerTask() {
			public void run() {
				runs.incrementAndGet();
				// After cancel(), the rescheduling schedule call finds cancelled set and returns,
				// so the task runs only once.
				scheduler.cancel();
			}
		}, dates(5));
		Thread.sleep(500);
		assertEquals(1, runs.get());
	}

	static final long DAY = 24 * 60 * 60 * 1000L;

	/** now + minutes, to the minute */
	static Calendar minutesFromNow(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	static RestrictedDailyIterator daily(Calendar c, int dayOffset) {
		// Gives the weekday dayOffset days after c's, wrapped into 1 to 7. For example, Saturday
		// (7) plus 1 gives (7 - 1 + 1) % 7 + 1 = 1, which is Sunday.
		int day = (c.get(Calendar.DAY_OF_WEEK) - 1 + dayOffset) % 7 + 1;
		return new RestrictedDailyIterator(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0, new int[] { day });
	}

	@Test
	public void restrictedDailyStartsTodayOnlyWhileTheTimeIsAhead() {
		Calendar ahead = minutesFromNow(2);
		RestrictedDailyIterator iter = daily(ahead, 0);
		// With one weekday listed and the time two minutes ahead, the first date is today and the
		// next one a week later.
		assertEquals(ahead.getTime(), iter.next());
		assertEquals(ahead.getTimeInMillis() + 7 * DAY, iter.next().getTime());

		Calendar past = minutesFromNow(-2);
		// With the time two minutes past, today is skipped and the first date is a week ahead.
		assertEquals(past.getTimeInMillis() + 7 * DAY, daily(past, 0).next().getTime());
	}

	@Test
	public void compositeGivesTheEarliestDateOnce() {
		Calendar t = minutesFromNow(2);
		// The first iterator fires tomorrow and the other two today. Their equal dates give start
		// once, then start + 1 day, start + 7 days from the advanced pair, and start + 8 days.
		CompositeIterator iter = new CompositeIterator(new ScheduleIterator[] { daily(t, 1), daily(t, 0), daily(t, 0) });
		long start = t.getTimeInMillis();
		assertEquals(start, iter.next().getTime());
		assertEquals(start + DAY, iter.next().getTime());
		assertEquals(start + 7 * DAY, iter.next().getTime());
		assertEquals(start + 8 * DAY, iter.next().getTime());
	}
}
