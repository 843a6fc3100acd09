/*
 * Times one server transaction. recordStart and recordStop bracket the whole transaction, and
 * calls to mark timestamp host exchanges. Consecutive marks are read as the start and end of one
 * host call, so host response times come from paired slices. Server time is the bracketed span
 * minus the summed host time. Once recordStop has run, later marks and recordStart calls are
 * ignored.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.collections.CollectionFunctions;
import com.zalroren.base.util.TimestampRecorder;

import java.util.Vector;

public class TransactionEventStopwatch implements TimestampRecorder {
	class IntervalSlice {
		private String label = "";
		private long timestamp = 0;
		public IntervalSlice(String label)
		{
			this.label = label;
			this.timestamp = System.currentTimeMillis();
		}
		public long getTimestamp()
		{
			return this.timestamp;
		}
	}

	private String name = "";
	private long startTime = 0;
	private long stopTime = 0;
	private Vector intervals = new Vector(2);
	private boolean recording = true;

public TransactionEventStopwatch(String name) {
	this.name = name;
	return;
}
public int[] getHostResponseTimes()
	{
	long[] timeArray = this.getIntervalTimes();
	// Marks pair up as start and end. With 5 marks only 2 pairs are formed and the last mark is
	// dropped.
	int intervalCount = timeArray.length / 2;
	int[] responseTimes = new int[intervalCount];
int slice = 0;
	for( int t=0; t<intervalCount; ++t)
		{
		responseTimes[slice++] = (int)(timeArray[(t*2)+1] - timeArray[(t*2)]);
		}
	return responseTimes;
	}
public IntervalSlice[] getIntervalSlices() {
	Object[] anArray = CollectionFunctions.asArray(intervals);
	int count = anArray.length;
	IntervalSlice[] slices = new IntervalSlice[count];
	int index = 0;
	for( int i=0; i<count; ++i ) {
		slices[index++] = ((IntervalSlice)anArray[i]);
	}
	return slices;
}
public long[] getIntervalTimes() {
	IntervalSlice[] vector = getIntervalSlices();
	int count = vector.length;
	long[] times = new long[count];
int index = 0;
	for( int i=0; i<count; ++i ) {
		times[index++] = vector[i].getTimestamp();
	}
	return times;
}
public void mark() {
	mark("** Unnamed **");
}
public void mark(String tag) {
	// After recordStop the stopwatch is frozen, so late marks are not counted.
	if ( ! this.recording ) return;
	IntervalSlice slice = new IntervalSlice(tag);
	this.intervals.addElement(slice);
}
public void recordStart() {
	if( ! this.recording )
		{
		return;
		}
	this.startTime = System.currentTimeMillis();
}
public void recordStop() {
	this.stopTime = System.currentTimeMillis();
	this.recording = false;
}
public int totalHostResponseTime() {
	int hostResponseTimes[] = this.getHostResponseTimes();
	int totalTime = 0;
	for( int t=0; t < hostResponseTimes.length; ++t )
	{
	totalTime += hostResponseTimes[t];
	}
	return totalTime;
}
public int totalNumberOfHostTransactions() {
	int hostResponseTimes[] = this.getHostResponseTimes();
	return hostResponseTimes.length;
}
public int totalNumberOfServerTransactions() {
	return 1;
}
public int totalServerResponseTime() {
	// Example: start 0 and stop 1000 with host calls of 300 and 200 give 500 ms of server time.
	return (int)(this.stopTime - this.startTime - this.totalHostResponseTime());
}
}
