package com.zalroren.esb.socket.connector;

import com.zalroren.base.collections.ConfigurationProperties;
import com.zalroren.base.util.TraceLog;

public class TransactionStatisticsCollector implements Runnable {
	private long intervalMillis;
	private Thread thread;
	private TransactionStatisticsAccumulation lastAccumulation;
	private TraceLog traceLog;

	public TransactionStatisticsCollector(ConfigurationProperties pp, String sectionName) {
		super();
		configure(pp, sectionName);
	}
	public void activate() {
		// create a daemon Collector thread
		thread = new Thread(this);
		thread.setDaemon(true);
		// start it up
		thread.start();
	}
	private TraceLog getTraceLog() {
		return traceLog;
	}
	private void configure(ConfigurationProperties pp, String sectionName) {
		this.traceLog = new TraceLog(pp, sectionName);
		this.intervalMillis = pp.getIntegerProperty(sectionName, "StatsReportingInterval", 1) * 60 * 1000;
		return;
	}
	/**
	 * Sleeps for the reporting interval, then reports the results of the most recently completed
	 * accumulation interval each time it wakes up.
	 */
	public void run() {
		while (true) {
			try {
				Thread.sleep(this.intervalMillis);
			} catch (InterruptedException ie) {
				;
			}
			reportAndReset();
		}
	}
	private void reportAndReset() {
		lastAccumulation = TransactionStatisticsAccumulator.reset();
		report();
	}
	private synchronized void report() {
		if (lastAccumulation != null) {
			if (this.getTraceLog().echoToSystem()) {
				System.out.println("Statistics Reporting");
			}
			this.getTraceLog().println(lastAccumulation.formatExport());
		}
	}
}
