/*
 * Task whose run starts a DeploymentListener. Scheduler sets its state and timerTask under lock,
 * and cancel stops the pending TimerTask so that no further runs are scheduled.
 */
package com.zalroren.soa.deployment;

import java.util.TimerTask;

public class SchedulerTask implements Runnable 
{
	static final int STATE_SCHEDULED = 1;
	static final int STATE_CANCELLED = 2;

	final Object lock = new Object();
	int state = 0;
	TimerTask timerTask;

	//deployment listener
	private DeploymentListener listener;

	public SchedulerTask(DeploymentListener listener) 
	{ 
		this.listener=listener;
	}

	public boolean cancel()
	{
		synchronized (lock) 
		{
			if (timerTask != null)
			{
				// to avoid countless scheduled task
				timerTask.cancel();
			}
			// True only if the task was scheduled and not already cancelled.
			boolean result = (state == STATE_SCHEDULED);
			state = STATE_CANCELLED;
			return result;
		}
	}

	// start listener here
	private void startListener()
	{
		listener.startListener();
	}

	public void run()
	{
		startListener();
	}
}
