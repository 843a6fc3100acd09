/*
 * Package-private mutable counters and timing bounds, all starting at zero.
 */
package com.zalroren.esb.base;

class TransactionStats
{
	public int numComplete = 0;
	public int numRejected = 0;
	public long maxTime = 0;
	public long minTime = 0;
	/**
	 * Created with six slots, indexes 0 to 5.
	 */
	public long[] phaseTotals = new long[6];
}
