/*
 * Holds one process-wide accumulation that finished stopwatches feed into. Each accumulate call
 * adds the server time and every host response time, creating the accumulation lazily.
 */
package com.zalroren.esb.socket.connector;

public class TransactionStatisticsAccumulator {
	private static TransactionStatisticsAccumulation accumulation;

	public static synchronized void accumulate(TransactionEventStopwatch aStopwatch) {
		int[] hostResponseTimes = aStopwatch.getHostResponseTimes();
		int hostTrxCount = hostResponseTimes.length;
		TransactionStatisticsAccumulation activeAccumulation = ensureAccumulation();
		activeAccumulation.addServerResponseTime(aStopwatch.totalServerResponseTime());
		for (int i = 0; i < hostTrxCount; i++) {
			activeAccumulation.addHostResponseTime(hostResponseTimes[i]);
		}
	}
	/**
	 * Not synchronized itself; it is only called from the synchronized accumulate.
	 */
	private static TransactionStatisticsAccumulation ensureAccumulation() {
		if (accumulation == null) {
			accumulation = new TransactionStatisticsAccumulation();
		}
		return accumulation;
	}
	public static synchronized TransactionStatisticsAccumulation reset() {
		// Returns the accumulation being replaced. This is null if nothing was accumulated or
		// reset before, and the caller then holds the only reference to it.
		TransactionStatisticsAccumulation prevAccumulation = TransactionStatisticsAccumulator.accumulation;
		TransactionStatisticsAccumulator.accumulation = new TransactionStatisticsAccumulation();
		return prevAccumulation;
	}
}
