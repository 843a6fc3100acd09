/*
 * Runs a SchedulerTask on a daemon Timer at each date a DeploymentIterator yields. After every run
 * it fetches the next date and schedules again. A null date cancels the task. The task's lock
 * guards its state and current TimerTask against a concurrent cancel.
 */
package com.zalroren.soa.deployment;

import org.apache.axis2.java.security.AccessController;

import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler 
{
	/**
	 * a timer for scheduling
	 */
	private final Timer timer = 
		(Timer) AccessController.doPrivileged(
				new PrivilegedAction()
				{
					public Object run()
					{    
						//Create Timer as a daemon thread
						//so this thread does not block jvm shutdown
						return new Timer(true);
					}
				});

	private void scheduleNext(
		final SchedulerTask task, final DeploymentIterator iterator)
	{
		// A null date ends the chain by cancelling the task.
		Date nextTime = iterator.next();
		if (nextTime == null) 
		{
			task.cancel();
		} 
		else 
		{
			synchronized (task.lock) 
			{
				// Checked under the lock so that a cancel arriving during a run is not undone by a
				// new schedule.
				if (task.state != SchedulerTask.STATE_CANCELLED)
				{
					task.timerTask = new TimerTask() 
									 {
				        				public void run() 
				        				{
				        					task.run();
				        					scheduleNext(task, iterator);
				        				}
				        			 };
				    timer.schedule(task.timerTask, nextTime);
				}
			}
		}
	}

	// Schedule the specified task for execution at the specified times.
	public void schedule(
		final SchedulerTask task, final DeploymentIterator iterator) 
	{
		// fast fail:
		Date firstTime = iterator.next();
		if (firstTime == null)
		{
			task.cancel();
		} 
		else 
		{
			synchronized (task.lock) 
			{
				// Setting the state here lets cancel return true once the task has been scheduled.
				task.state = SchedulerTask.STATE_SCHEDULED;
				task.timerTask = new TimerTask() 
				{
			        public void run() 
			        {
			            task.run();
			            scheduleNext(task, iterator);
			        }
				};
				timer.schedule(task.timerTask, firstTime);
			}
		}
	}
	
	public void cleanup()
	{
		// Drops all pending runs, and the timer cannot be reused afterwards.
		timer.cancel();
	}
}
