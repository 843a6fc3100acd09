package com.zalroren.esb.mq.base;

import java.util.Map;

/**
 * Ordering is by lastAccess, then key hash, then key text, and is not tied to equals. An entry
 * held in a sorted set must be taken out before its lastAccess changes, or the set can no longer
 * find it.
 */
public class CacheEntry implements Comparable, Map.Entry {
	/**
	 * Key used for storage and sorting.
	 */
	private Object key;
	
	/**
	 * Value instance that this entry represents.
	 */
	private Object value;
	
	/**
	 * The time stamp used to order entries for eviction.
	 */
	private long lastAccess;
	
	/**
	 * Timeout specified for the entry.
	 */
	private long expiry;
	
	/**
	 * Create a new instance of a cache entry.
	 * @param key The retrieval key for the entry.
	 * @param value The value this entry represents.
	 * @param expiry The timeout of the entry in milliseconds.
	 */
	public CacheEntry(Object key, Object value,long expiry) {
		// lastAccess stays 0 until it is set, so it has to be set before the entry goes into a
		// sorted set.
		this.key = key;
		this.value = value;
		this.expiry = expiry;
	}
	
	/**
	 * Retrieve the retrieval key.
	 */
	public Object getKey() {
		return key;
	}
	
	/**
	 * Retrieve the timestamp of the last update. This timestamp is used to
	 * prioritise entries for eviction.
	 * @return A long representing the timestamp of the last update.
	 */
	public long getLastAccess() {
		return lastAccess;
	}
	
	/**
	 * Set the last access time stamp for the entry.
	 * @param lastAccess The last time stamp when this entry was used.
	 */
	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}
	
	/**
	 * Retrieve the value the entry represents.
	 * @return The object this entry represents.
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * Replace the value of this entry and return the old value.
	 */
	public Object setValue(Object newValue) {
		Object oldValue = value;
		this.value = newValue;
		return oldValue;
	}
	
	/**
	 * Retrieve the timeout associated with this entry.
	 * @return The timeout associated with this entry in milliseconds.
	 */
	public long getExpiry() {
		return expiry;
	}
	
	/**
	 * Set the expiry for this entry.
	 */
	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}
	
	/**
	 * Compare this entry to the supplied one for use in the sorted
	 * collection. This is based on the retrieving the difference between the
	 * last access time stamps for the entries.
	 */
	public int compareTo(Object o) {
		if (this == o)
			return (0);
		// Anything that is not a CacheEntry sorts before this entry.
		if (o instanceof CacheEntry)
			return (compareAccess((CacheEntry) o));
		else
			return (1);
	}
	
	/**
	 * Compare the access times for this and the given entry. If the difference
	 * of time stamps is zero then the hash codes are compared, and the keys'
	 * text when these are equal too. It is important that two different
	 * entries where there time stamp differences is zero has different sort
	 * indexes.
	 */
	public int compareAccess(CacheEntry other) {
		long diff = lastAccess - other.lastAccess;
		// Only the sign of the difference is used. Two entries with equal lastAccess, key hash and
		// key text compare as 0 and count as one element of a sorted set.
		if (diff > 0)
			return (+1);
		else if (diff < 0)
			return (-1);
		else if (key.hashCode() != other.key.hashCode())
			return (key.hashCode() < other.key.hashCode() ? -1 : +1);
		else
			return (key.toString().compareTo(other.key.toString()));
	}
	
	/**
	 * Return a string representation of this cache entry.
	 */
	public String toString() {
		return ("Entry for key: " + key);
	}
}
