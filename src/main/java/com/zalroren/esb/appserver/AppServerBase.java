package com.zalroren.esb.appserver;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.core.InstanceFactoryRegistrant;
import com.zalroren.base.core.SystemInitializationTask;

/**
 * Base for dispatch policies that register themselves during system initialization.
 */
public abstract class AppServerBase implements InstanceFactoryRegistrant, DispatchPolicy, SystemInitializationTask
{
	/**
	 * Constructor
	 */
	protected AppServerBase()
	{
		super();
	}

	/**
	 * @see com.zalroren.base.core.SystemInitializationTask#performSystemInitializationTask(com.zalroren.base.collections.ConfigurationProperties)
	 */
	public boolean performSystemInitializationTask( ConfigurationProperties configurationProperties )
	{
		// Register this policy
		DispatchPolicyRegistry.registerPolicy( this );

		return true;
	}
}
