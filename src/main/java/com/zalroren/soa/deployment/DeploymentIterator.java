/*
 * Produces successive run times for the deployment scheduler, each one a configured step after the
 * previous, starting from construction time.
 */
package com.zalroren.soa.deployment;

import com.zalroren.base.core.ResSystem;

import java.util.Calendar;
import java.util.Date;

public class DeploymentIterator
{
	private Calendar calendar = null;
	
	public DeploymentIterator()
	{
		calendar = Calendar.getInstance();
	}	
	
	public Date next()
	{
		// Config is read on every call; the defaults are minutes and 30, so the first next()
		// returns construction time plus 30 minutes.
		String c = ResSystem.getConfig().getProperty("Deployment Iterator", "IteratorPeriod", "Calendar.MINUTE");
		int    i = Integer.valueOf(ResSystem.getConfig().getProperty("Deployment Iterator", "IteratorInterval", "30")).intValue();
		
		// Any other period string leaves the calendar unchanged, so the previous time is returned
		// again.
		if ("Calendar.MINUTE".equalsIgnoreCase(c))
		{
			calendar.add(Calendar.MINUTE,i);
		}
		else if ("Calendar.HOUR_OF_DAY".equalsIgnoreCase(c))
		
		{
			calendar.add(Calendar.HOUR_OF_DAY,i);
		}
		
		return calendar.getTime();
	}	
}
