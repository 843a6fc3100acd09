/*
 * Keeps retrying to re-open the MQ connection named by connectionName through
 * ConnectorMQ.initConnection until the attempt succeeds or stopReconnecting sets the volatile
 * stopped flag. On success, it calls startConsumer on each RequestListener registered under that
 * name in ListenerRegistry, then the thread ends. After a failed attempt or an exception, it waits
 * for the configured "Interval" (default 10000 ms) before trying again. setConnectionName must be
 * called before start, since run reads the name on every attempt.
 */
package com.zalroren.esb.mq.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.mq.connector.ConnectorMQ;

import java.util.Enumeration;
import java.util.Vector;

class ReconnectThread extends Thread
{


	private String connectionName;
	private boolean connected = true;
	/**
	 * Every path to a sleep first reloads this from config, so the 30000 starting value never sets
	 * a wait.
	 */
	private long retryIntervalMs = 30000;
	private volatile boolean stopped = false;

	/**
	* Run a loop until restart is successful or reconnecting is stopped.
	*
	**/
 	public void run()
	{
		while(!stopped)
    	try {
		  if (DebuggingLog.willPrintDetailedInfo())	DebuggingLog.printDetailedInfo("start to reconnection" + connectionName);
    	      connected = ConnectorMQ.getInstance().initConnection(connectionName);
	    	  if (connected){
	    	      // Recreate all active listeners
	    		    if (ListenerRegistry.hasListeners(connectionName)) {
	    		        Vector listeners = ListenerRegistry.getListeners(connectionName);

	    		        for (Enumeration enumeration = listeners.elements(); enumeration.hasMoreElements(); ) {
	    		            RequestListener l = (RequestListener) enumeration.nextElement();
	    		            l.startConsumer(connectionName);
	    		        }
	    		    }
		            
	    			// Success ends run, so any later outage needs a new thread.
	    			return;
	    		}
			    
	    		retryIntervalMs = ResSystem.getConfig().getIntegerProperty(connectionName, "Interval", 10000);
			    ResSystem.sleepForMilliseconds(retryIntervalMs);
    }catch (Exception ex) {
    	ResSystem.getLog().reportException(ex, "MQ reconnection failure for: " + connectionName);
    	retryIntervalMs = ResSystem.getConfig().getIntegerProperty(connectionName, "Interval", 10000);
    	ResSystem.sleepForMilliseconds(retryIntervalMs);
    }
	
	}

  public void stopReconnecting() {
	    stopped = true;
	    this.interrupt();
  }
  
  public String getConnectionName() {
		return connectionName;
	}


	public void setConnectionName(String connectionName) {
			this.connectionName = connectionName;
	}
	
 


}
