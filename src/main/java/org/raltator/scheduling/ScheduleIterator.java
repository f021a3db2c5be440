package org.raltator.scheduling;

import java.util.Date;

/**
 * Defines the iteration methods of a schedule.
 */
public interface ScheduleIterator {

    /**
     * Returns the next time the schedule should run. The date
     * returned is the exact date the schedule should run and
     * not a lower bound on the date. It is possible that the dates
     * returned by two ScheduleIterators will be exactly the same.
     *
     * @return the date the schedule should run next.
     */
    Date next();

}
