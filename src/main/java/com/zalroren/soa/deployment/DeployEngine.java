/*
 * Keeps one shared engine that starts the periodic deployment scan. startSearch copies the tech
 * flag into the shared DeploymentListener, wraps the listener in a SchedulerTask and schedules it
 * with a DeploymentIterator that supplies run times.
 */
package com.zalroren.soa.deployment;

public class DeployEngine
{
	private static DeployEngine instance = new DeployEngine();
	private Scheduler scheduler = null;
	
	private boolean tech = true;
	
	/**
	 * @return Returns the tech.
	 */
	public boolean isTech()
	{
		return tech;
	}
	
	/**
	 * @param pTech The tech to set.
	 */
	public void setTech(boolean pTech)
	{
		tech = pTech;
	}
	
	public static DeployEngine getInstance()
	{
		return instance;
	}
	
	
	public void startSearch()
	{
		scheduler = new Scheduler();
		DeploymentListener listener = DeploymentListener.getInstance();
		// The flag is copied at this point, so setTech must be called before startSearch to affect
		// this scan.
		listener.setTech(this.tech);
		SchedulerTask task = new SchedulerTask(listener);
		scheduler.schedule(task, new DeploymentIterator());		
	}
}
