/*
 * Work that Scheduler runs at each scheduled date.
 */
package org.raltator.scheduling;

/**
 * Schedulerが実行する処理
 */
public abstract class SchedulerTask{
	public abstract void run();
}
