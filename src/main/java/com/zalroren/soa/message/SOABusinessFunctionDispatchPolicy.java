/*
 * Routes each SOA message to a broker class named for its request URI in the XML mapping
 * configuration. init loads that configuration and copies it into a table from URI to class name.
 * Each dispatch looks up the class, loads it through the repository deployer's class loader and
 * makes a fresh instance. It then passes the message to that broker, returning the broker's reply
 * on the synchronous path.
 */
package com.zalroren.soa.message;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.castormodels.base.SoaXMLMappingConfiguration;

import java.util.Properties;

public class SOABusinessFunctionDispatchPolicy extends SOAXMLMessageDispatchPolicy implements AutomationAppProcessor {
	
	 /**
	  * Maps request URI to broker class name and is filled by init. A later mapping entry with the
	  * same URI replaces an earlier one.
	  */
	 private Properties brokerClassNames = null;
	 
	 @Override
	public void init(String[] initParams) {
		 initializeSOAFactory(initParams);  
		 // the broker of each URI comes from the BFRB mapping (ReqURI -> BrokerClassName)
		 try {
			 initializeBFRBMapping(soaMappingFileName);
			 SoaXMLMappingConfiguration mappings = (SoaXMLMappingConfiguration) SOAFactory.getInstance().getMappingConfiguration();
			 brokerClassNames = new Properties();
			 for (int i = 0; i < mappings.getXMLMappingDescriptionCount(); i++) {
				 brokerClassNames.setProperty(mappings.getXMLMappingDescription(i).getReqURI(), mappings.getXMLMappingDescription(i).getBrokerClassName());
			 }
		 } catch (SOAException se) {
			 // A mapping failure is only logged, so init returns with brokerClassNames left null.
			 logError("SOABusinessFunctionDispatchPolicy::init() - failed to load the BFRB mapping.", se);
		 }
	 }
    /**
     * Each call creates a new broker instance, so no instance is reused between requests. A URI
     * with no table entry is a configuration error. A class that cannot be loaded, instantiated or
     * cast to SOABusinessFunctionRequestBroker becomes an instance error whose text includes the
     * cause.
     */
    private SOABusinessFunctionRequestBroker resolveBroker(String reqMsgURI) throws
            SOAException {
    	final String logPrefix = "SOABusinessFunctionDispatchPolicy::getServiceForURI - ";
    	
    	if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(
                logPrefix + "resolving URI:" + reqMsgURI + ".");
        }
    	String cls=brokerClassNames.getProperty(reqMsgURI);
           
        if(cls==null){
            
            throw SOAException.forConfigurationError(logPrefix + "Failed to resolve a service bfrb classname for uri: "+reqMsgURI+".");
            
        }else {
        
        SOABusinessFunctionRequestBroker broker = null;

        
        try {
            broker =
                    (SOABusinessFunctionRequestBroker)ResLoader.getClassForName(
                    cls,  RepositoryDeployer.getInstance().getClassLoader()).newInstance();
        } catch (Throwable x) {
            throw SOAException.forInstanceError(
                    logPrefix +
                    "Failed to create instance of bfrb service for: " + cls +
                    ". Encountered:  " + x.toString());
        }
        return broker;
        }
    }
    

   @Override
   public SOAMessage doSynchronous(SOAMessage reqMsg) throws SOAException {
       
        final String logPrefix = "SOABusinessFunctionDispatchPolicy::doSynchronous() - ";
        String reqMsgURI = reqMsg.getURI();
        
        // Here the URI must map to a synchronous broker; a broker of the other kind makes this
        // cast throw ClassCastException rather than a SOAException.
        SOASynchronousBusinessFunctionRequestBroker broker = (SOASynchronousBusinessFunctionRequestBroker)resolveBroker(reqMsgURI);
        
        String serviceClassName = broker.getClass().toString();
        
        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(
                logPrefix + "resolved: " + reqMsgURI + " to: " +
                serviceClassName + ".");
        }
      
        return broker.processMessage(reqMsg);
    }
  
    @Override
    public void doAsynchronous(SOAMessage reqMsg) throws SOAException {
        
        final String logPrefix = "SOABusinessFunctionDispatchPolicy::doAsynchronous() - ";
        String reqMsgURI = reqMsg.getURI();
        
        // The same rule as doSynchronous applies, except that the URI must map to an asynchronous
        // broker.
        SOAAsynchronousBusinessFunctionRequestBroker broker = (SOAAsynchronousBusinessFunctionRequestBroker)resolveBroker(reqMsgURI);
        
        String serviceClassName = broker.getClass().toString();
        
        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(
                logPrefix + "resolved: " + reqMsgURI + " to: " +
                serviceClassName + ".");
        }
        broker.handleMessage(reqMsg);
    }
    
    @Override
	public String getFactoryRegistrationKey() {
		return "XMLBFDispatcher";
	}
    
    
}
