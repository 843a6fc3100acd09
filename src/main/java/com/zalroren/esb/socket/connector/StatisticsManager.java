/*
 * Reads the statistics settings from configuration and, when reporting is enabled, creates and
 * activates a collector for that section. The result is published through a static flag.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.collections.ConfigurationProperties;

public class StatisticsManager {
	public static boolean statsReportingEnabled = false;
private StatisticsManager() {
	return;
}
public static void establishFrom(ConfigurationProperties configObj) {
	configure(configObj, "Transaction Statistics");
}
private static void configure(ConfigurationProperties configObj, String sectionName) {
	// Falls back to off when the property gives no value, and each call overwrites the flag.
	statsReportingEnabled = configObj.getBooleanProperty(sectionName, "StatsReporting", false);
	if( statsReportingEnabled )
		{
		TransactionStatisticsCollector statsCollector = new TransactionStatisticsCollector(configObj, sectionName);
		statsCollector.activate();
		}
}
}
