package com.zalroren.esb.base;

import com.zalroren.base.logs.LoggingFile;
import com.zalroren.base.util.SimpleTimestamp;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ListenerStatistics records per-transaction timing statistics and writes them
 * to the stats trace log.
 */
public class ListenerStatistics {

	/**
	 * Slots 0-5 hold a start time in ms until endTimer turns them into elapsed ms in place. An
	 * index outside 0-5 throws from startTimer, but endTimer catches it and clears all six slots.
	 */
	private long[] timers = new long[6];// this is emptied after each run.
	/**
	 * name written with each statistics record
	 */
	private String statsName = null;

	/**
	 * transaction id
	 */
	private String txId = null;


	public final int TIMER_INDEX_0 = 0;
	public final int TIMER_INDEX_1 = 1;
	public final int TIMER_INDEX_2 = 2;
	public final int TIMER_INDEX_3 = 3;
	public final int TIMER_INDEX_4 = 4;
	public final int TIMER_INDEX_5 = 5;

	private Hashtable statsByName;  // statistics per transaction name


	public ListenerStatistics() {

		reset();

	}

	/**
	 * @param index_ the timer index to start
	 */
	public void startTimer(int index_) {
		timers[index_] = System.currentTimeMillis();
	}


	/**
	 * @param index_ the timer index to end
	 */
	public void endTimer(int index_) {
		try { 
			// Example: started at 1000, ended at 1250, so the slot now holds 250.
			timers[index_] = System.currentTimeMillis() - timers[index_];
		} catch (Exception e) {
			// don't want this to mess up normal request processing
			resetTmp();
		}
	}
	/**
	 * Convenience method to end and start a timer.
	 * @param endIndex
	 * @param startIndex
	 */
	public void endTimer(int endIndex, int startIndex) {

		endTimer(endIndex);
		startTimer(startIndex);

	}

	/**
	 * Call this when the transaction has completed.  It is 
	 * assumed this is called after start/ endtimer.
	 * @param msgName the name of the transaction
	 * @param timers the timer values of the transaction
	 * @param requestSucc whether the transaction completed
	 */
	synchronized public void endTiming(String msgName, long[] timers, boolean requestSucc) {

		// Sums the timers argument, not this object's fields. The array needs at least six
		// elements.
		try {
			if (!statsByName.containsKey(msgName)) {
				statsByName.put(msgName, new TransactionStats());
			} 

			TransactionStats transStatObj = (TransactionStats) statsByName.get(msgName);

			if(requestSucc){
				transStatObj.numComplete++;

				for (int i = 0; i < 6; i++) {
					transStatObj.phaseTotals[i] = transStatObj.phaseTotals[i] + timers[i];
				}
				// Only phases 0-2 count toward max, min and the logged averages. Phases 3-5 are
				// added to phaseTotals but never reported.
				long totalTimer = timers[0] + timers[1] + timers[2];
				if (transStatObj.maxTime < totalTimer)
					transStatObj.maxTime = totalTimer;
				// A minTime of 0 means "not yet set". So a true total of 0 is replaced by the next
				// total: totals 0 then 40 leave min at 40.
				if (transStatObj.minTime > totalTimer || transStatObj.minTime == 0)
					transStatObj.minTime = totalTimer;
			}
			else{
				transStatObj.numRejected++;
			}
		} catch (Exception e) {
			// don't want this to mess up normal request processing
			resetTmp();
		}

	}
	private String formatAverage( long parmTotal, int parmCount)
	{
		// A zero count yields 0.00 rather than dividing by zero. Example: total 1001 over 4 gives
		// 250.25, rounded half-up to two places.
		double divisionResult = (parmCount == 0) ? 0 : (((double) parmTotal) / parmCount);
		BigDecimal bigDecNum = new BigDecimal( divisionResult) ;
		bigDecNum = bigDecNum.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bigDecNum.toString();
	}
	private String formatMillis(long parmMillis)
	{
		// Whole milliseconds, so the scale only adds ".00", e.g. 250 becomes "250.00".
		BigDecimal bigDecNum = new BigDecimal( parmMillis ) ;
		bigDecNum = bigDecNum.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bigDecNum.toString();
	}
	private String formatTime ( long parmTime )
	{
		BigDecimal bigDecNum = new BigDecimal( parmTime) ;
		bigDecNum = bigDecNum.setScale( 2, BigDecimal.ROUND_HALF_UP );
		return bigDecNum.toString();
	}
	/**
	 * @param msgName
	 */
	synchronized public void incrementNumTxComplete(String msgName) {

		try {
			// For a name never passed to endTiming, get returns null. The NullPointerException is
			// caught, only the timers are cleared, and no entry is created.
			TransactionStats transStatObj = (TransactionStats)statsByName.get(msgName);
			transStatObj.numComplete++;
		} catch (Exception e) {
			// don't want this to mess up normal request processing
			resetTmp();
		}

	}

	/**
	 * @param msgName
	 */
	synchronized public void incrementNumTxReject(String msgName) {

		try {
			TransactionStats transStatObj = (TransactionStats)statsByName.get(msgName);
			transStatObj.numRejected++;
		} catch (Exception e) {
			// don't want this to mess up normal request processing
			resetTmp();
		}

	}

	/**
	 * When logStats is called these timers will be logged.  Most of these are for debugging performance.
	 */
	public void logStats() {

		for (Enumeration e = statsByName.keys(); e.hasMoreElements();) {
			String msgName = (String)e.nextElement();
			TransactionStats transStatObj = (TransactionStats) statsByName.get(msgName);
			// Names with no completions or rejections are left out. Field order is timestamp,
			// statsName, name, total, complete, rejected, average 0-2, max, min, then averages for
			// phases 0, 1 and 2.
			if ((transStatObj.numComplete > 0) || ( transStatObj.numRejected > 0 ) )
			{
				StringBuffer rawMessage = new StringBuffer( 200 );
				rawMessage.append(SimpleTimestamp.now());
				rawMessage.append(" ");
				rawMessage.append(this.statsName);
				rawMessage.append(" ");
				rawMessage.append(msgName);
				rawMessage.append(" ");
				rawMessage.append( String.valueOf(transStatObj.numComplete + transStatObj.numRejected));

				rawMessage.append(" ");
				rawMessage.append( String.valueOf(transStatObj.numComplete));

				rawMessage.append(" ");
				rawMessage.append( String.valueOf(transStatObj.numRejected));

				rawMessage.append(" ");
				rawMessage.append(formatAverage( transStatObj.phaseTotals[0] + transStatObj.phaseTotals[1] + transStatObj.phaseTotals[2],
						transStatObj.numComplete));

				rawMessage.append(" ");
				rawMessage.append(formatMillis( transStatObj.maxTime));

				rawMessage.append(" ");
				rawMessage.append(formatTime(transStatObj.minTime));

				rawMessage.append(" ");
				rawMessage.append(formatAverage( transStatObj.phaseTotals[0], transStatObj.numComplete));

				rawMessage.append(" ");
				rawMessage.append(formatAverage( transStatObj.phaseTotals[1], transStatObj.numComplete));

				rawMessage.append(" ");
				rawMessage.append(formatAverage( transStatObj.phaseTotals[2], transStatObj.numComplete));

				rawMessage.append(LoggingFile.lineSeparator);
				StatsTraceLog.getInstance().note( rawMessage.toString() );
			}
		}
	}

	/**
	 * Tmp means that we reset the timers between requests as they are processed.
	 */
	public void resetTmp(){
		// reset the timers
		for (int i = 0; i < 6; i++) {
			timers[i] = 0;
		}
	}

	/**
	 * reset() resets the timers and empties the stored statistics of the tx's
	 */
	public void reset() {

		resetTmp();

		// Replacing the table drops every per-name count and total.
		statsByName = null;
		statsByName = new Hashtable();

	}

	/**
	 * @param statsName The statsName to set.
	 */
	public void setStatsName(String statsName) {
		this.statsName = statsName;
	}

	/**
	 * @param txId The txId to set.
	 */
	public void setTxID(String txId) {
		this.txId = txId;
	}

}
