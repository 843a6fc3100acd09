package com.zalroren.esb.appserver;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.esb.appserver.common.AutomationEventProcessor;
import com.zalroren.soa.deployment.RepositoryDeployer;

/**
 *  This class loads the named event processor class and runs it.
 */
public class EventProcessTask implements Runnable {

    //NOTES: the class name is used to find the event processor to be run
    
    private String eventClassName = "";
    
    public EventProcessTask(String className) {
        //store the name used to load the class when the task runs
        eventClassName = className;
    }
    
	/**
	 * Creates an instance of the event processor class and runs it.
	 */
	public void run() {
	    
	    final String method = "RunEventTask::run() - ";
	    Object specificClass = null;
	    
        try {
            specificClass = ResLoader.getClassForName(eventClassName, 
                    RepositoryDeployer.getInstance().getClassLoader()).newInstance();

            //run the process
            ((AutomationEventProcessor)specificClass).process();
            
            //print out
            if (DebuggingLog.willPrintDetailedInfo()) {
                DebuggingLog.printDetailedInfo(method + "Event Process Class(" 
                        + eventClassName + ") start to run.");
            }
            
        } catch (Throwable ex) {
            ResSystem.getLog().reportException(ex, "Failed to create instance of Event Process Class for: " 
    		        + eventClassName);
        }
	}
}
