/*
 * Dispatches SOA messages to an ApplicationManager using the business-object mapping entry whose
 * request URI matches, either waiting for a reply or not. init must run first: it sets up the SOA
 * factory and loads the mapping configuration that findMappingDescription later scans. Both
 * dispatch methods resolve the mapping by request URI and hand request and mapping to a new
 * ApplicationManager. The synchronous path wraps the returned string in a response message kept in
 * the responseMessage field.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.soa.deployment.DeployEngine;
import com.zalroren.soa.message.castormodels.base.BOMappingDescription;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.soa.message.castormodels.base.SoaBOMappingConfiguration;
import com.zalroren.ua.adapter.framework.processor.ApplicationManager;

public class SOAAppMessageDispatchPolicy extends SOAXMLMessageDispatchPolicy implements AutomationAppProcessor{
	/**
	 * Holds the response of the most recent doSynchronous call; each synchronous dispatch
	 * overwrites it, and getResponseMessage returns it.
	 */
	private SOAMessage responseMessage;

	/**
	 * Scans the mapping configuration in order and returns the first entry whose request URI
	 * equals reqMsgURI exactly, case included. If two entries share a URI, the earlier one wins.
	 */
	@Override
    protected MappingDescription findMappingDescription(String reqMsgURI) throws SOAException {

        final String logPrefix = "SOAAppMessageDispatchPolicy::getMappingDescription() - ";
        MappingDescription uriMapDesc=null;
       
        try {
            SOAFactory soaFactory = SOAFactory.getInstance();
            //Get MappingDescription elements from mapping document with Virtual App URI
            SoaBOMappingConfiguration soaMapping = (SoaBOMappingConfiguration) soaFactory.getMappingConfiguration();  
            int count = soaMapping.getBOMappingDescriptionCount();
            
            for(int i=0; i<count; i++){
                BOMappingDescription mapDesc = soaMapping.getBOMappingDescription(i);
                
                String uri = mapDesc.getReqURI();
                if(uri.equals(reqMsgURI)) {
                    return mapDesc;
                }
            }
        }
        catch(Exception exc) {           
        	ResSystem.getLog().reportException(exc, exc.getLocalizedMessage());
        }
        
        String message = logPrefix + "No BOMappingDescription element found in Mapping configuration for uri: " + 
                            reqMsgURI;
        ResSystem.getLog().note(message);
        throw SOAException.forConfigurationError(message);
    }
   
	/**
	 * Setup runs only while initialized is false. If any step throws, the flag stays false and the
	 * error is only logged, so a later call repeats every step from the factory onward.
	 */
	@Override
	public void init(String[] initParams) {
		 final String logPrefix = "SOAAppMessageDispatchPolicy::init() - ";
		 DebuggingLog.printDetailedInfo(logPrefix+"START");

	        try {
	            if (!initialized ) {
	                if (DebuggingLog.willPrintDetailedInfo()) {
	                    DebuggingLog.printDetailedInfo(logPrefix +"start to synchronize configuration and ACL." );
	                }

	                // The factory must be set up before the mapping is loaded, because
	                // initializeBOMapping stores its result in the factory instance.
	                initializeSOAFactory(initParams);
	                initializeBOMapping(soaMappingFileName);

	                // Authentication policy and ACL load only when AccessControlInUse in the
	                // Access Control Options section is true; it defaults to false.
	                if (ResSystem.getConfig().getBooleanProperty(
	                        "Access Control Options", "AccessControlInUse", false)) {

	                    loadAuthenticationPolicy();
	                    loadAclConfiguration();
	                }
	                startSynchronization(false);	        
	                DeployEngine.getInstance().setTech(false);
	                DeployEngine.getInstance().startSearch();
	                initialized = true;

	                if (DebuggingLog.willPrintDetailedInfo()) {
	                    DebuggingLog.printDetailedInfo(logPrefix +"end to synchronize configuration and ACL." );
	                }
	            }
	        } 
	        catch (Exception e) {
	            logError(logPrefix+"Failed to initialize SOA Dispatcher environment.", e);
	         
	        }

		 DebuggingLog.printDetailedInfo(logPrefix+"END");

	}
	/**
     *  Initialize the request/response mapping
     * configuration that is to be used to dispatch requests.
     *
     *  @param  mapFile  path of mapping document
     *
     * @throws SOAException 
     */
	
    public void initializeBOMapping(String mapFile) throws SOAException {
        String logPrefix = "SOAAppMessageDispatchPolicy::initializeBOMapping() - ";
        DebuggingLog.printDetailedInfo(logPrefix +"START");

        try {
            // useRegistryCenter selects the source: the registry, keyed by business entity name
            // and provider code, or the mapFile document. On failure the factory keeps its
            // previous mapping, and only the logged exception carries the original cause.
            if(useRegistryCenter) {
                SoaBOMappingConfiguration mapConfg = SOAFactory.getInstance().manufactureBOConfiguration(
                        getBusinessEntityName(), getServiceProviderCode());  
                
                SOAFactory.getInstance().setMappingConfiguration(mapConfg);
            } else {
                SoaBOMappingConfiguration mapConfg =SOAFactory.getInstance().initBOConfiguration(mapFile);
                
                SOAFactory.getInstance().setMappingConfiguration(mapConfg);
            }
        }
        catch(Exception e) {
            String message = logPrefix + "failed to initialize BO mapping configuration. ";
        	ResSystem.getLog().reportException(e, message);
            throw SOAException.forInitializationError(message);
        }
        DebuggingLog.printDetailedInfo(logPrefix +"END");
    }

   
    private SOAMessage createResponseMessage(String respURI, String requester, String serviceProvider) throws SOAException{
       
    	return SOAFactory.getInstance().getSOAMessage(
    			respURI, requester, serviceProvider);
        
       
    }

    private void setResponseMessage(SOAMessage respMsg){
        this.responseMessage = respMsg;
    }

    protected SOAMessage getResponseMessage(){
        return this.responseMessage;
    }
    
    /**
     * The mapping lookup sits outside the try, so its configuration error reaches the caller
     * unchanged. The response message is created before the application runs, addressed to the
     * mapping's response URI, with the request's requester id and its dispatch value as service
     * provider.
     */
    @Override
    public SOAMessage doSynchronous(SOAMessage reqMsg) throws SOAException {
        final String logPrefix = "SOAAppMessageDispatchPolicy::doSynchronous() - ";
        DebuggingLog.printDetailedInfo(logPrefix+"START");

        //get mapping
        MappingDescription mapDesc = findMappingDescription(reqMsg.getURI());
        
        Object RequestObject = null;
        try {
            //set resp header
            setResponseMessage(createResponseMessage(mapDesc.getRespURI(),
                    reqMsg.getRequesterId(), reqMsg.getSoaDispatch()));

            // A new ApplicationManager is built for each request from the requester id; it returns
            // the reply body as a string.
            ApplicationManager appManager = new ApplicationManager(reqMsg.getRequesterId());
            
          //get message payload from response object
            String message = appManager.SynchronousAdapterFramework(reqMsg, mapDesc);
            
            //set body content in payload
            this.getResponseMessage().setPayload(message);
            
            //set payload type as same as request message
            this.getResponseMessage().setPayloadType(reqMsg.getPayloadType());

        } catch (SOAException e) {
           // SOAExceptions pass through unchanged. Every other Throwable, Errors included, is
           // logged and rethrown as a misc error carrying only its localized message.
           throw e;
        }
        catch (Throwable e) {
        	//log Exception, and throw it as SOAException
        	ResSystem.getLog().reportException(e, e.getMessage());
    		throw SOAException.forMiscError(e.getLocalizedMessage());
		}
        DebuggingLog.printDetailedInfo(logPrefix +"END");

        return this.getResponseMessage();
    }

	/**
	 * Uses the same mapping lookup as doSynchronous but returns nothing. Here every Throwable from
	 * the application call, SOAException included, is wrapped in a misc error.
	 */
	@Override
	public void doAsynchronous(SOAMessage reqMsg) throws SOAException {
		 final String logPrefix = "SOAAppMessageDispatchPolicy::doAsynchronous() - ";
	        DebuggingLog.printDetailedInfo(logPrefix+"START");

	        //get mapping
	        MappingDescription mapDesc = findMappingDescription(reqMsg.getURI());
	        
	        try {
	            ApplicationManager appManager = new ApplicationManager(reqMsg.getRequesterId());
         
	            appManager.AsynchronousAdapterFramework(reqMsg, mapDesc);

	        }
	        catch (Throwable e) {
	        	//log Exception, and throw it as SOAException
	        	ResSystem.getLog().reportException(e, e.getMessage());
	    		throw SOAException.forMiscError(e.getLocalizedMessage());
			}
	        DebuggingLog.printDetailedInfo(logPrefix +"END");
		
	}
	@Override
	public String getFactoryRegistrationKey() {
		return "XMLAppDispatcher";
	}

}
