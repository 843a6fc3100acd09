/*
 * Background task that periodically rebuilds the SOA message factory configuration and the mapping
 * configuration for this business entity and service provider. It installs both in the SOAFactory
 * singleton and then clears the endpoint lookup cache. The two flags given at construction decide
 * whether rebuilding happens at all, and whether BFRB or BO mappings are manufactured. It is meant
 * to run on its own thread, because run never returns.
 */
package com.zalroren.soa.message.mapping;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.castormodels.base.MappingConfiguration;
import com.zalroren.soa.message.castormodels.base.SoaMessageFactoryConfiguration;
import com.zalroren.soa.message.rc.EndpointLookup;

public class SynchronizationPolicy implements SOAMessageLibraryConstants, Runnable {
	protected boolean			syncEnabled = false;
	protected boolean			bfrbEnabled = false;
	protected String			configKeyName = null;
	protected String			configKeyValue = null;
	
	/**
	 * Read once when the class loads, so later changes to these properties are not seen by the
	 * sync cycles.
	 */
	protected static String		serviceProviderCode = ResSystem.getConfig().getProperty(
															"Business Domain", 
															"ServiceProviderCode",
															"");
	protected static String		businessEntityName = ResSystem.getConfig().getProperty(
														"Business Domain", 
														"BusinessEntityName",
														"");
	public SynchronizationPolicy(boolean bfrbResources, boolean synchronizationEnabled) {
		bfrbEnabled = bfrbResources;
		syncEnabled = synchronizationEnabled;
	}
	public SynchronizationPolicy(boolean bfrbResources, boolean synchronizationEnabled, String key, String keyValue) {
		bfrbEnabled = bfrbResources;
		syncEnabled = synchronizationEnabled;
		configKeyName = key;
		configKeyValue = keyValue;
	}
		
	public void run() {
		String logPrefix = "SynchronizationPolicy::run() - "; 
		
		while (true) {
			// 1 - sleep for a while (configurable)
			// 2 - check if we need to update the mapping objects
			// 3 - if update is required, build the new configuration and update it 
			
			try {
				 // The interval is re-read each cycle, in minutes; the default 30 gives 1000*60*30
				 // = 1,800,000 ms. Sleeping comes first, so the first rebuild happens one interval
				 // after start.
				 ResSystem.sleepForMilliseconds(1000 * 60 * ResSystem.getConfig().getIntegerProperty(
						 											"Synchronization Policy", 
						 											"SynchronizationInterval",
						 											30));
				 
				 SOAFactory factory = SOAFactory.getInstance();
				 SoaMessageFactoryConfiguration factoryConfig = null;
				 MappingConfiguration bfrbConfig = null;
				 
				 // we need to differentiate bfrbEnabled and boEnabled mapping calls
				 if (syncEnabled) {
					 DebuggingLog.printDetailedInfo(logPrefix + "START");
					 factoryConfig = factory.manufactureConfiguration(businessEntityName, serviceProviderCode);
					 
					 if (bfrbEnabled) {
						 bfrbConfig = factory.manufactureBFRBConfiguration(businessEntityName, serviceProviderCode);
					 } else {
						 bfrbConfig = factory.manufactureBOConfiguration(businessEntityName, serviceProviderCode);
					 }
					 // Both configurations are built before either is installed, so if
					 // manufacturing throws, neither setter runs and the old pair stays in place.
					 // The cache is cleared only after both are set.
					 factory.setConfiguration(factoryConfig);
					 factory.setMappingConfiguration(bfrbConfig);
					 
					 // clear the endpoint cache now
					 EndpointLookup.clearCache();
					 DebuggingLog.printDetailedInfo(logPrefix + "END");
				 }
			 } catch (Exception e) {
				 // Any exception is logged and swallowed inside the loop, so one failed cycle does
				 // not end the thread.
				 ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			 }
		}
	}
}
