package com.zalroren.esb.mq.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * entries and expiryOrder always change together under the lock on entries. expiryOrder is sorted
 * by deadline, because lastAccess holds the time the entry expires, not the time it was read.
 */
public class ExpiringCache implements Worker, Runnable {
					
		private static final Log LOG = LogFactory.getLog(ExpiringCache.class);

    private Map entries = new HashMap();
    
    private SortedSet expiryOrder = new TreeSet();
    
    private ScheduledExecutorService scheduler;
    
    private long interval;
    
    private static ExpiringCache instance;
    
    /**
     * Shared instance, so that only one cache and one scheduler thread are
     * created.
     */
    public static ExpiringCache getInstance() {
      if (instance == null)
        synchronized (ExpiringCache.class) {
          if (instance == null) {
            ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
            // The shared instance polls every 1000 ms on its own single-thread scheduler.
            instance = new ExpiringCache(scheduler, 1000L);
          }
        }
              
              return instance;
    }
    
    /**
     * Create a new cache with no timed evictions. The default poll period is
     * set to a second.
     */
    public ExpiringCache() {
      // With no scheduler, schedule() does nothing, so entries leave only through evictExpired()
      // or discard().
      this(null, 1000L);
    }
    
    /**
     * Create a new instance which is trigged by the given scheduler.
     */
    public ExpiringCache(ScheduledExecutorService scheduler, long interval) {
      this.scheduler = scheduler;
      this.interval = interval;
      // The first poll runs interval ms after construction.
      schedule();
    }
    
    /**
     * Update the last access time for the entry and its position in the
     * ordering set. If there is no valid entry then null is returned.
     */
    public Object get(Object key) {
      Object result = null;
      
      synchronized(entries) {
          CacheEntry entry = (CacheEntry) entries.get(key);
          if (entry == null)
              return(null);
         
          // The entry leaves the sorted set before touch() moves its deadline and goes back in
          // after, so its position matches the new deadline.
          expiryOrder.remove(entry);
          touch(entry);
          expiryOrder.add(entry);
          result = entry.getValue();
      }
          
      return result;
    }
    
    /**
     * Create an entry for the given value in cache, adding it to the ordering
     * set and removing any previous entry it replaces.
     */
    public void putWithTimeout(Object key, Object value, long timeout) {
        CacheEntry entry = new CacheEntry(key, value, timeout);
        synchronized(entries) {
          Object old = entries.put(key, entry);
          // The replaced entry still has its old deadline, which is what the sorted set needs to
          // find it.
          if (old != null)
            expiryOrder.remove(old);
          touch(entry);
          expiryOrder.add(entry);
        }
    }
    
    /**
     * Discard the named entry if it is present in the cache.
     */
    public void discard(Object key) {
      synchronized(entries) {
            CacheEntry entry = (CacheEntry) entries.remove(key);
            if (entry != null)
              expiryOrder.remove(entry);
      }
    }
    
    /**
     * Return the keys held in the cache. This is a snapshot and will not
     * change to reflect updates in the cache. The keys retrieved can be used to
     * fetch objects using the get() call.
     */
    public Object[] getKeys() {
        Object[] result = null;
        synchronized(entries) {
          Set set = entries.keySet();
          // Every key must be a String, because toArray into a String[] throws ArrayStoreException
          // otherwise.
          result = new String[set.size()];
          set.toArray(result);
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
      evictExpired();
      // Each pass schedules the next, so polls run interval ms apart, counted from the end of each
      // pass. If evictExpired() throws, no further poll is scheduled.
      schedule();
    }
    
    /**
     * Remove entries which have been inactive for longer than their timeout.
     */
    public void evictExpired() {
      long now = currentTime();
      
      synchronized(entries) {
          Iterator iter = expiryOrder.iterator();
          while (iter.hasNext()) {
            CacheEntry entry  = (CacheEntry) iter.next();
            // Deadlines ascend, so the first entry not yet due ends the scan. An entry is due once
            // its deadline is strictly before now.
            if (entry == null || entry.getLastAccess() >= now)
            	break;
            
            // An entry kept by isEvictable() stays in place, and the scan moves on.
            if (isEvictable(entry)) {
            	if (LOG.isDebugEnabled()) 
            		LOG.debug("Evicting inactive request for correlationID: " + entry); 
            	entries.remove(entry.getKey());
            	// Removing through the iterator keeps the iteration valid.
            	iter.remove();
            }
          } 
      }
    }
    
    /**
     * Retrieve the poll interval used to check for evictions.
     */
    public long getInterval() {
      return interval;
    }
    
    /**
     * Set the poll interval used in this cache.
     */
    public void setInterval(long interval) {
      this.interval = interval;
    }
    
    /**
     * Retrieve the configured scheduler used for polls.
     */
    public ScheduledExecutorService getScheduler() {
      return scheduler;
    }
    
    /**
     * Set the scheduler used for polls.
     */
    public void setScheduler(ScheduledExecutorService scheduler) {
      this.scheduler = scheduler;
    }
    
    /**
     * Setup the next poll with the scheduler.
     */
    protected void schedule() {
      if (scheduler != null)
          scheduler.schedule(this, interval, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Whether an expired entry may be evicted; every entry may.
     */
    protected boolean isEvictable(CacheEntry entry) {
      return true;
    }
    
    /**
     * Update the last access to be now + the timeout for the given entry. This
     * is done in order for the sort operation to pick these entries up as a
     * "window" of excluded entries.
     */
    protected void touch(CacheEntry entry) {
        long now = currentTime();
        // A timeout of 30000 touched at 1000000 gives a deadline of 1030000. The entry is evicted
        // by the first poll at 1030001 or later.
        entry.setLastAccess((entry.getExpiry() + now));
    }
    
    /**
     * Retrieve the current time in milliseconds.
     */
    protected long currentTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Shut down the scheduler.
     */
    public void shutdown() {
      scheduler.shutdown();
    }
}
