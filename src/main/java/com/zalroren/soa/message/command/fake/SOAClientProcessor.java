package com.zalroren.soa.message.command.fake;

import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.appserver.AutomationListenerProcessor;
import com.zalroren.esb.appserver.BusinessFactoryRegistry;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAFactory;
import com.zalroren.soa.message.SOAMQMessage;
import com.zalroren.soa.message.SOAMessage;

import java.util.StringTokenizer;

/**
 * A Linear Fake SOA Client Processor. It is Fake because the environment will
 * be so different from the REAL SOA. We will not use JMS MDB to process the
 * message. Instead, we use the original {@link ListenerProcessor} as the
 * implement of the processing module. The substitute object will be
 * {@link AutomationListenerProcessor}.
 * 
 */
public class SOAClientProcessor {
	// Configuration section listing the application classes to register,
	// one "ClassN" entry per class.
	public static String applicationSection = "UAdapter Application Classes";
	private ListenerProcessor listenerProcessor = null;
	/**
	 * This is an eagerly created shared instance. The public constructor still allows separate
	 * instances with their own listener processor.
	 */
	private static SOAClientProcessor instance = new SOAClientProcessor();

	/**
	 * Create a new client processor.
	 * 
	 */
	public SOAClientProcessor() {

		listenerProcessor = new AutomationListenerProcessor();
	}
	
	/**
	 * Get the instance of SOAClientProcessor.
	 * 
	 * @return the only instance of SOAClientProcessor.
	 */
	public static SOAClientProcessor getInstance(){
		
		return instance;
	}

	/**
	 * Register all business classes.
	 * 
	 * @return True if all business classes are registered successfully;
	 *         Otherwise false.
	 */
	private boolean registerApplicationClasses() {

		// Entries are read as Class1, Class2 and so on until the first missing or empty one. A gap
		// in the numbering ends the scan.
		boolean moreClass = true;
		String className = null;
		InstanceFactory registry = BusinessFactoryRegistry.getBrokerFactory();
		try {
			int count = 1;
			while (moreClass) {
				String context = "Class" + String.valueOf(count);
				String theValue = ResSystem.getConfig().getProperty(applicationSection, context, "");
				if (theValue.equals(""))
					moreClass = false;
				else {
					count++;
					// Each value is "key,className". A value without a comma throws, which ends
					// registration.
					StringTokenizer sToken = new StringTokenizer(theValue, ",");
					String key = (String) sToken.nextElement();
					className = (String) sToken.nextElement();
					registry.registerClass(key, Class.forName(className));
				}
			}
		} catch (Exception e) {
			ResSystem.getLog().reportException(
				e,
				"Application class registration failure [" + className + "]");
			return false;
		}
		return true;
	}

	/**
	 * Initialize the configuration of the SOAFactory object AND ListenerProcessor.
	 * 
	 * @param requesterId
	 * @throws SOAException
	 */
	public void initializeFor(String requesterId) 
		throws SOAException {
		
		String workPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath");
		// The factory configuration is always read from config/soafactoryconfig.xml under the
		// WorkPath directory.
		String configurationFile = workPath+"/config/soafactoryconfig.xml";
		
		SOAFactory soaFactory = SOAFactory.getInstance();
		// The factory is configured before classes are registered. A registration failure
		// therefore leaves the factory already configured.
		soaFactory.initConfiguration(configurationFile);
		
		try {
			if (!registerApplicationClasses()) {
				throw new Exception("Fatal Error: Application Classes Missed. It should not happen.");
			}

			listenerProcessor.init(requesterId);
		} catch (Exception e) {
			
			throw SOAException.forConfigurationError(e.getMessage());
		}
	}
	
	/**
	 * Execute the SOAMessage using ListenerProcessor.
	 * 
	 * @param soaMessage
	 * @throws SOAException
	 */
	public SOAMessage execute(SOAMessage soaMessage) 
		throws SOAException{
		
		Object responseObj = null;
		// The whole message is marshalled to a string and processed in-process, with a new empty
		// AccessProfile.
		String payload = soaMessage.marshal();
		
		try {
			responseObj = listenerProcessor.process(payload, new AccessProfile());
		} catch (Exception e) {
			
			throw SOAException.forMiscError(e.getMessage());
		}
		
		// Only synchronous messages get a response. It is always parsed into a SOAMQMessage,
		// whatever the request type.
		if (soaMessage.isSynchronous()) {
			SOAMessage responseMessage = new SOAMQMessage();
			responseMessage.unmarshal((String)responseObj);
			return responseMessage;
		}
		
		// Asynchronous messages return null.
		return null;
	}
}
