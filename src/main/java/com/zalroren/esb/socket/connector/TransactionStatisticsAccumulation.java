/*
 * Accumulates server and host response times into fixed-width histograms plus running totals,
 * dated from its creation time. Callers add single times through the synchronized add methods.
 * toString, and formatExport through it, render one comma-separated record: start date, start
 * time, server count, server total, server buckets, host count, host total, then host buckets.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.util.DateFunctions;

import java.util.Date;

public class TransactionStatisticsAccumulation {
	private Date startDate;
	private long serverTotalTime;
	private long hostTotalTime;
	/**
	 * Bucket layout: (10000 - 0) / 500 + 1 gives 21 buckets, each 500 ms wide, shared by both
	 * histograms.
	 */
	private static int bucketWidth = 500;
	private static int maxResponseTime = 10000;
	private static int minResponseTime = 0;
	private int[] serverBuckets;
	private int[] hostBuckets;

	public TransactionStatisticsAccumulation() {
		super();
		startDate = new Date();
		serverBuckets = new int[bucketCount()];
		hostBuckets = new int[bucketCount()];
	}
	public synchronized void addHostResponseTime(int aResponseTime) {
		int bucketIndex = bucketIndex(aResponseTime);
		this.hostTotalTime += aResponseTime;
		// increment bucket count
		this.hostBuckets[bucketIndex]++;
	}
	public synchronized void addServerResponseTime(int aResponseTime) {
		int bucketIndex = bucketIndex(aResponseTime);
		this.serverTotalTime += aResponseTime;
		// increment bucket count
		this.serverBuckets[bucketIndex]++;
	}
	private void appendBuckets(StringBuffer aBuffer, int[] buckets) {
		for (int i = 0; i < buckets.length; i++) {
			aBuffer.append(",");
			aBuffer.append(buckets[i]);
		}
	}
	/**
	 * Counts are summed from the buckets rather than stored, since every added time lands in
	 * exactly one bucket.
	 */
	private synchronized int totalHostCount() {
		int tot = 0;
		for (int i = 0; i < hostBuckets.length; i++) {
			tot += hostBuckets[i];
		}
		return tot;
	}
	private synchronized int totalServerCount() {
		int tot = 0;
		for (int i = 0; i < serverBuckets.length; i++) {
			tot += serverBuckets[i];
		}
		return tot;
	}
	/**
	 * The export format is identical to toString.
	 */
	public String formatExport() {
		return toString();
	}
	private long getHostTotalTime() {
		return hostTotalTime;
	}
	private long getServerTotalTime() {
		return serverTotalTime;
	}
	private static int bucketIndex(int aResponseTime) {
		// Integer division already truncates, so 1234 / 500 is 2. Times of 10000 or more all fall
		// into the last bucket, index 20.
		int i = (int) Math.floor(aResponseTime / bucketWidth);
		return Math.min(i, bucketCount() - 1);
	}
	private static int bucketCount() {
		return computeBucketCount();
	}
	private static int computeBucketCount() {
		return (((maxResponseTime - minResponseTime) / bucketWidth) + 1);
	}
	@Override
	public String toString() {
		StringBuffer tempBuffer = new StringBuffer();
		tempBuffer.append(DateFunctions.toStringYYYYMMDD(startDate));
		tempBuffer.append(",");
		tempBuffer.append(DateFunctions.toTimeString(startDate));
		tempBuffer.append(",");
		tempBuffer.append(totalServerCount());
		tempBuffer.append(",");
		tempBuffer.append(getServerTotalTime());
		appendBuckets(tempBuffer, serverBuckets);
		tempBuffer.append(",");
		tempBuffer.append(totalHostCount());
		tempBuffer.append(",");
		tempBuffer.append(getHostTotalTime());
		appendBuckets(tempBuffer, hostBuckets);
		return tempBuffer.toString();
	}
}
