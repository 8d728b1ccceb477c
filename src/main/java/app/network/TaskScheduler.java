/*
 * Process-wide singleton around a scheduled executor; schedule runs a Callable once after the
 * given milliseconds and returns a future that the caller can cancel.
 */
package app.network;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
	private static final TaskScheduler instance = new TaskScheduler();
	private ScheduledExecutorService executor;
	private TaskScheduler() {
		// The pool has a single thread, so scheduled tasks never run at the same time and a slow
		// task delays the ones due after it.
		executor = Executors.newScheduledThreadPool(1);
	}
	public static TaskScheduler getInstance() {
		return instance;
	}
	public ScheduledFuture schedule(Callable callable, long milliSec) {
		return executor.schedule(callable, milliSec, TimeUnit.MILLISECONDS);
	}
	
}
