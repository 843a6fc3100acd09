/*
 * SOAFactory keeps one shared instance that holds the factory configuration, which is a list of
 * message descriptions keyed by URI, and a mapping configuration. Configurations are built by
 * unmarshalling XML, either from a file or from a string returned by RCService. initClient reads
 * the Res config to choose the source and stores the result on the singleton, then optionally
 * opens the MQ connector and loads the ACL. getSOAMessage needs that configuration to be set
 * first: it finds the description for a URI, picks a transport and calls one of four create
 * methods to build the matching SOAMessage subclass. buildErrorMessage and
 * getSOAErrorResponseMessageMarshalled turn a request and a SOAException into a marshalled error
 * reply.
 */
package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.esb.mq.connector.ConnectorMQ;
import com.zalroren.soa.message.castormodels.base.MappingConfiguration;
import com.zalroren.soa.message.castormodels.base.RequesterLocale;
import com.zalroren.soa.message.castormodels.base.SoaBOMappingConfiguration;
import com.zalroren.soa.message.castormodels.base.SoaMessageDescription;
import com.zalroren.soa.message.castormodels.base.SoaMessageFactoryConfiguration;
import com.zalroren.soa.message.castormodels.base.SoaXMLMappingConfiguration;
import com.zalroren.soa.message.rc.RCService;
import com.zalroren.soa.message.security.ACLFactory;

import java.io.FileReader;
import java.io.StringReader;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * This singleton functions as the central manufacturing facility for SOA Messages
 * As such its a central processing point.  For additional functionality it uses either
 * XML configuration files or it connects directly to the Resource Center configuration services
 * for its configuration.
 */
public class SOAFactory    
  implements SOAMessageLibraryConstants 
{


/**
 * Created eagerly when the class loads, so getInstance returns this same object on every call and
 * never needs a null check.
 */
private  static SOAFactory       instance      = new SOAFactory();
/**
 * Stays null until setConfiguration is called. While it is null, both getSOAMessage overloads
 * refuse to build messages, and findMessageDescription scans whatever this field holds at the
 * moment of the call.
 */
private  SoaMessageFactoryConfiguration configuration  = null;
/**
 * Only stored here and returned by getMappingConfiguration; no other method of this class reads
 * it.
 */
private  MappingConfiguration          mappingConfiguration = null;

/**
 * A private constructor, so the field above is the only instance.
 */
private SOAFactory()
{
}

/** The SOAfactory singleton */
public static SOAFactory getInstance()
{
   return instance;
}

/**
 * Replaces the whole configuration. Passing null returns the factory to its uninitialized state,
 * which makes getSOAMessage throw; initClient can do this when RCService returns no XML.
 */
public void setConfiguration(SoaMessageFactoryConfiguration newConfiguration)
{
  this.configuration = newConfiguration;
}

public void setMappingConfiguration(MappingConfiguration mappingConfiguration)
{
  this.mappingConfiguration = mappingConfiguration;
}

/**
 * Returns null until a configuration has been set. getSoaMessageDescription calls this and uses
 * the result directly.
 */
public SoaMessageFactoryConfiguration getSoaMessageFactoryConfiguration()
{
	return configuration;
	
}

public MappingConfiguration getMappingConfiguration()
{
	return mappingConfiguration;	
}

/**
 * Read a SoaMessageFactoryConfiguration from the XML file supplied
 * @param configFileName the file from which to read the XML configuration
 */
public SoaMessageFactoryConfiguration initConfiguration(String configFileName)
  throws SOAException
{
   // A prefix that goes on every log line and exception message from this method, so failures can
   // be traced to it.
   String methodName = "SOAFactory::initConfiguration() - ";
   SoaMessageFactoryConfiguration newConfiguration = null;

   try {
    // The file name is used as given. Any failure, such as a missing file or XML that does not
    // match the model, lands in the catch block below.
    newConfiguration  =
      SoaMessageFactoryConfiguration.unmarshal(new FileReader(configFileName));
    if (DebuggingLog.willPrintDetailedInfo())
      DebuggingLog.printDetailedInfo(methodName+"initialized configuration from: "+configFileName);
   } catch (Exception exception) {
      // The original exception reaches the thrown SOAException only through its toString text in
      // this message.
      String errorMessage = methodName+"failed to initialize configuration from: "+configFileName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      // Every failure is reported as an initialization error, whatever the underlying cause was.
      throw SOAException.forInitializationError(errorMessage);
   }

   return newConfiguration;
}

/**
 * Read a SoaXMLMappingConfiguration from the XML file supplied
 * @param configFileName the file from which to read the XML configuration
 */
public SoaXMLMappingConfiguration initBFRBConfiguration(String configFileName)
  throws SOAException
{
   // Follows the same pattern as initConfiguration but for the XML mapping model. The result is
   // only returned, not stored on the factory, so the caller has to keep it.
   String methodName = "SOAFactory::initBFRBConfiguration() - ";
   SoaXMLMappingConfiguration newConfiguration = null;

   try {
    newConfiguration  =
      SoaXMLMappingConfiguration.unmarshal(new FileReader(configFileName));

    if (DebuggingLog.willPrintDetailedInfo())
      DebuggingLog.printDetailedInfo(methodName+"initialized BFRB configuration from: "+configFileName);
   } catch (Exception exception) {
      String errorMessage = methodName+"failed to initialize BFRB configuration from: "+configFileName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      throw SOAException.forInitializationError(errorMessage);
   }

   return newConfiguration;
}



/**
 * Read a SoaBOMappingConfiguration from the XML file supplied
 * @param configFileName the file from which to read the XML configuration
 */
public SoaBOMappingConfiguration initBOConfiguration(String configFileName)
  throws SOAException
{
   // Same pattern again for the business-object mapping model. The result is returned to the
   // caller and not kept in any field.
   String methodName = "SOAFactory::initBOConfiguration() - ";
   SoaBOMappingConfiguration newConfiguration = null;

   try {
    newConfiguration  =
      SoaBOMappingConfiguration.unmarshal(new FileReader(configFileName));

    if (DebuggingLog.willPrintDetailedInfo())
      DebuggingLog.printDetailedInfo(methodName+"initialized BusinessObjects configuration from: "+configFileName);
   } catch (Exception exception) {
      String errorMessage = methodName+"failed to initialize BusinessObjects configuration from: "+configFileName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      throw SOAException.forInitializationError(errorMessage);
   }

   return newConfiguration;
}

/**
 * Initilize a SoaMessageFactoryConfiguration from the service name supplied.
 * Returns null when the Resource Center supplies no configuration.
 * @param businessEntityName the business entity owning the service
 * @param serviceName the service whose configuration is requested
 */
public SoaMessageFactoryConfiguration manufactureConfiguration(String businessEntityName, String serviceName)
  throws SOAException
{
   // Unlike the file-based init methods, this one asks RCService for the XML by business entity
   // and service name.
   String  methodName = "SOAFactory::manufactureConfiguration(serviceName) - ";
   SoaMessageFactoryConfiguration  soaMessageFactoryConfiguration = null;

   try {
       String configXML = RCService.getSoaMessageFactoryConfiguration(businessEntityName, serviceName);
       // An RC answer that is null or empty is not an error: the method returns null without
       // logging and without throwing, so callers must be ready for null.
       if ( StringFunctions.isNullOrEmpty(configXML) )
         return null;

       // The RC string is parsed in memory. A parse failure goes to the catch below just like an
       // RC call failure.
       soaMessageFactoryConfiguration =
        SoaMessageFactoryConfiguration.unmarshal(new StringReader(configXML));
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(methodName+"initialized service: "+serviceName);
   } catch (Exception exception) {
      // Only serviceName appears in the message, so two entities with the same service name give
      // identical error text.
      String errorMessage = methodName+"failed to initialize service: "+serviceName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      throw SOAException.forInitializationError(errorMessage);
   }

   return soaMessageFactoryConfiguration;
}

/**
 * Initilize a SoaXMLMappingConfiguration from the service name supplied.
 * Returns null when the Resource Center supplies no configuration.
 * @param businessEntityName the business entity owning the service
 * @param serviceName the service whose configuration is requested
 */
public SoaXMLMappingConfiguration manufactureBFRBConfiguration(String businessEntityName, String serviceName)
  throws SOAException
{
   String  methodName = "SOAFactory::manufactureBFRBConfiguration(serviceName) - ";
   SoaXMLMappingConfiguration  soaMessageFactoryConfiguration = null;

   try {
       // Same flow as manufactureConfiguration, using RCService's XML mapping lookup and the
       // SoaXMLMappingConfiguration model.
       String configXML = RCService.getSoaXMLMappingConfigurations(businessEntityName, serviceName);
       if ( StringFunctions.isNullOrEmpty(configXML) )
         return null;

       soaMessageFactoryConfiguration =
        SoaXMLMappingConfiguration.unmarshal(new StringReader(configXML));
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(methodName+"initialized service: "+serviceName);
   } catch (Exception exception) {
      String errorMessage = methodName+"failed to initialize service: "+serviceName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      throw SOAException.forInitializationError(errorMessage);
   }

   return soaMessageFactoryConfiguration;
}


/**
 * Initilize a SoaBOMappingConfiguration from the service name supplied.
 * Returns null when the Resource Center supplies no configuration.
 * @param businessEntityName the business entity owning the service
 * @param serviceName the service whose configuration is requested
 */
public SoaBOMappingConfiguration manufactureBOConfiguration(String businessEntityName, String serviceName)
  throws SOAException
{
   String  methodName = "SOAFactory::manufactureBOConfiguration(serviceName) - ";
   SoaBOMappingConfiguration  soaMessageFactoryConfiguration = null;

   try {
       // Same flow again, using RCService's BO mapping lookup. A null or empty answer returns
       // null.
       String configXML = RCService.getSoaBOMappingConfigurations(businessEntityName, serviceName);
       if ( StringFunctions.isNullOrEmpty(configXML) )
         return null;

       soaMessageFactoryConfiguration =
        SoaBOMappingConfiguration.unmarshal(new StringReader(configXML));
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(methodName+"initialized service: "+serviceName);
   } catch (Exception exception) {
      String errorMessage = methodName+"failed to initialize service: "+serviceName+
                                   ". Exception: "+exception;
      if (DebuggingLog.willPrintDetailedInfo())
        DebuggingLog.printDetailedInfo(errorMessage);
      throw SOAException.forInitializationError(errorMessage);
   }

   return soaMessageFactoryConfiguration;
}
/**
 * Initializes the client side: factory configuration, MQ transport and access control.
 */
public static void initClient()
  throws SOAException
{
  String  methodName = "SOAFactory::initClient() - ";


  // The four settings are read once per call. Each boolean defaults to false, so a client with no
  // config at all sets nothing up and simply returns.
  String  workPath           = ResSystem.getConfig().getProperty("System Environment", "WorkPath");
  boolean accessControlInUse =
     ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false);
  boolean useRegistryCenter =
     ResSystem.getConfig().getBooleanProperty("SoaClient", "UseRegistryCenter", false);
  boolean initializeSoaFactoryConfiguration =
     ResSystem.getConfig().getBooleanProperty("SoaClient" , "InitializeSOAFactoryConfiguration", false);

// An unset or empty WorkPath falls back to the process's current working directory.
if ( StringFunctions.isNullOrEmpty(workPath) )
   workPath = ResSystem.currentWorkingDirectory();

 // When this flag is false, no configuration is loaded here, and something else must call
 // setConfiguration before getSOAMessage can succeed.
 if (initializeSoaFactoryConfiguration) {  // client configuration initialization
  if (useRegistryCenter) {   // initialize from Registry Center
     String businessEntityName = ResSystem.getConfig().getProperty("Business Domain", "BusinessEntityName");
     // ServiceProviderCode is passed as the service name for the RC lookup.
     String serviceProviderCode = ResSystem.getConfig().getProperty("Business Domain", "ServiceProviderCode");
     SoaMessageFactoryConfiguration soaMessageFactoryConfigurationRC =
       SOAFactory.getInstance().manufactureConfiguration(businessEntityName, serviceProviderCode);
       // Can store null if RC supplied no XML. Later getSOAMessage calls then fail with the "not
       // initialized" error rather than failing here.
       SOAFactory.getInstance().setConfiguration(soaMessageFactoryConfigurationRC);
  }  else {

      String configFileName =
        ResSystem.getConfig().getProperty("SoaClient", "SoaFactoryConfigurationFile");

     // Only an absent property is rejected. An empty value passes, and configURL then becomes just
     // workPath.
     if (configFileName == null)  // if no SoaClient.SoaFactoryConfigurationFile is specified 
     {
        throw SOAException.forConfigurationError(methodName + 
        "section: [SoaClient] property: SoaFactoryConfigurationFile" +
        ", not found in Res config as expected.");
     }

     // Plain concatenation with no separator added, so workPath must end with one. For example,
     // "/opt/app/" plus "soa.xml" gives "/opt/app/soa.xml", but "/opt/app" gives
     // "/opt/appsoa.xml".
     String configURL = workPath + configFileName;
     ResSystem.getLog().note(methodName+"initializing from file: "+configURL);

     SoaMessageFactoryConfiguration soaMessageFactoryConfiguration =
        SOAFactory.getInstance().initConfiguration(configURL);
        SOAFactory.getInstance().setConfiguration(soaMessageFactoryConfiguration);
   }
  }
  // The MQ connector is opened only when MQ is listed in SoaClient.TransportInUse and
  // SoaMqClient.InitializeMQTransport is true. shutdownClient checks the same two conditions.
  if ( isMqTransportInUse() ) {
    boolean initializeMQTransport =
      ResSystem.getConfig().getBooleanProperty("SoaMqClient", "InitializeMQTransport", false);

    if (initializeMQTransport) {
      // "SoaMqClient" is passed as the config section name for the connection. A false result
      // aborts startup, but any configuration set above stays in place.
      if ( ConnectorMQ.getInstance().initConnection("SoaMqClient") )
       ResSystem.getLog().note(methodName+"initialized SOA MQ messaging okay.");
      else {
         ResSystem.getLog().note(methodName+"failure initializing SOA MQ messaging. Aborting");
         // Thrown after the log note, so the failure is recorded even if the caller swallows the
         // exception.
         throw SOAException.forInitializationError(methodName+"failed to initialize ConnectorMQ");
      }
    }
  }

  // The ACL is loaded last, so it is reached only if configuration loading and MQ startup did not
  // throw.
  if (accessControlInUse)
    ACLFactory.getInstance().loadACLConfiuration(true);
}

/**
 * Checks whether MQ is listed in the client's TransportInUse setting
 * @return true if the system is configured to use MQ Transport
 *          false otherwise.
 */
private static boolean isMqTransportInUse()
{
  // The default "" yields no tokens, so a missing setting means MQ is not in use.
  String transportInUse = ResSystem.getConfig().getProperty("SoaClient","TransportInUse","");
  // Entries are split on commas only and are not trimmed. "SOAP,MQ" matches, but "SOAP, MQ" yields
  // the token " MQ", which does not.
  StringTokenizer st = new StringTokenizer(transportInUse,",");

  while (st.hasMoreElements())
  {
     String key = (String) st.nextElement();

     // The match ignores case, so "mq" also counts.
     if ( "MQ".equalsIgnoreCase(key) )
       return true;
  }
  return false;
}

/**
 * Shuts down the client's MQ transport if it was configured.
 */
public static void shutdownClient() 
{
  // Reads the config again instead of keeping state from initClient. It therefore shuts MQ down
  // only when the same settings that made initClient start it still hold.
  String  methodName = "SOAFactory::shutdownClient() - ";

  if ( isMqTransportInUse() ) {
    boolean initializeMQTransport =
      ResSystem.getConfig().getBooleanProperty("SoaMqClient", "InitializeMQTransport", false);

    if (initializeMQTransport) {
      // A static call on ConnectorMQ; no per-instance handle from initClient is needed.
      ConnectorMQ.shutdown();
      ResSystem.getLog().note(methodName+"shutdown of SOA MQ messaging requested.");
    }
  }
}

/**
 * create a SOAFileMessage SOAMessage
 */
private SOAMessage createFileMessage(SoaMessageDescription  soaMessageDescription
                                                   , String requesterId)
  throws SOAException
{
      // The concrete type must be SOAFileMessage, because the casts below set its file names.
      SOAMessage  soaMessage  = new SOAFileMessage();
      soaMessage.setVersion(VERSION_2_0);
      soaMessage.setRequesterId(requesterId);
      soaMessage.setURI(soaMessageDescription.getURI());
      // "RES-" plus a random UUID gives every manufactured message its own id, which
      // buildErrorMessage later copies into the error reply.
      String messageIdString = "RES-" + UUID.randomUUID();
      soaMessage.setMessageId(messageIdString);
      // "soaFile" matches the "soaFILE" key of the three-argument getSOAMessage, because that
      // method compares without case.
      soaMessage.setSoaDispatch("soaFile");
      soaMessage.setIsSynchronous(soaMessageDescription.getIsSynchronous());
      // Starts at 0. SOAFileMessage.sendReceive treats a status above 0 in a response as an error.
      soaMessage.setSoaStatusCode(0);
      
      // Set requester lang to Chinese
      applyChineseLocale( soaMessage );
      
      // Both the transport and its file description must be present. Otherwise no message is
      // returned and a configuration error is thrown.
      if ( soaMessageDescription.getTransport() != null  &&
         soaMessageDescription.getTransport().getFileDescription() != null )
      {
        ((SOAFileMessage)soaMessage).setRequestFileName(
          soaMessageDescription.getTransport().getFileDescription().getRequestFileName());
        ((SOAFileMessage)soaMessage).setResponseFileName(
          soaMessageDescription.getTransport().getFileDescription().getResponseFileName());
      }
      else throw SOAException.forConfigurationError(
        "SOAFactory::buildSoapSOAMessage() - Transport description missed.");
      return  soaMessage;
 }
 
 /**
  * Applies the fixed Locale.CHINA country, language and variant to the message, whatever the
  * description or caller. All four create methods and buildErrorMessage call it.
  */
 private void applyChineseLocale( SOAMessage soaMessage )
 {
	 	RequesterLocale requesterLocale = new RequesterLocale();
    
		Locale zh = Locale.CHINA;
		requesterLocale.setCountry( zh.getCountry() );
		requesterLocale.setLanguage( zh.getLanguage() );
		requesterLocale.setVariant( zh.getVariant() );

		soaMessage.setLocale( requesterLocale );
}
/**
 * create a SOAMQMessage SOAMessage
 */
private SOAMessage createMQMessage(SoaMessageDescription  soaMessageDescription
                                                   , String requesterId)
  throws SOAException
{
      // The same common header steps as createFileMessage, but for an MQ message, with dispatch
      // "soaMQ".
      SOAMessage  soaMessage  = new SOAMQMessage();
      soaMessage.setVersion(VERSION_2_0);
      soaMessage.setRequesterId(requesterId);
      soaMessage.setURI(soaMessageDescription.getURI());
      String messageIdString = "RES-" + UUID.randomUUID();
      soaMessage.setMessageId(messageIdString);
      soaMessage.setSoaDispatch("soaMQ");
      soaMessage.setIsSynchronous(soaMessageDescription.getIsSynchronous());
      soaMessage.setSoaStatusCode(0);
      
      // Set requester lang to Chinese
      applyChineseLocale( soaMessage );
      
      // The MQ description supplies only the connector pool name. A missing transport or MQ
      // description is a configuration error.
      if ( soaMessageDescription.getTransport() != null  &&
           soaMessageDescription.getTransport().getMQDescription() != null )
      {
        soaMessage.setConnectorPoolName(soaMessageDescription.getTransport().getMQDescription().getConnectorPoolName());
      }
      else throw SOAException.forConfigurationError(
        "SOAFactory::buildSoapSOAMessage() - Transport description missed.");
      return  soaMessage;
 }

/**
 * create a SOASockMessage SOAMessage
 */
private SOAMessage createSocketMessage(SoaMessageDescription  soaMessageDescription
                                                   , String requesterId)
  throws SOAException
{
      // The same common header steps, with dispatch "soaSock", for socket transport.
      SOAMessage  soaMessage  = new SOASockMessage();
      soaMessage.setVersion(VERSION_2_0);
      soaMessage.setRequesterId(requesterId);
      soaMessage.setURI(soaMessageDescription.getURI());
      String messageIdString="RES-" + UUID.randomUUID();
      soaMessage.setMessageId(messageIdString);
      soaMessage.setSoaDispatch("soaSock");
      soaMessage.setIsSynchronous(soaMessageDescription.getIsSynchronous());
      soaMessage.setSoaStatusCode(0);
      
      // Set requester lang to Chinese
      applyChineseLocale( soaMessage );
      
      // The socket description likewise supplies only the connector pool name.
      if ( soaMessageDescription.getTransport() != null  &&
           soaMessageDescription.getTransport().getSocketDescription() != null )
      {
        soaMessage
            .setConnectorPoolName(
               soaMessageDescription.getTransport().getSocketDescription().getConnectorPoolName() );
      }
      else throw SOAException.forConfigurationError(
        "SOAFactory::buildSoapSOAMessage() - Transport description missed.");
      return  soaMessage;
}

/**
 * create a SOAPMessage SOAMessage
 */
private SOAMessage createSoapMessage(SoaMessageDescription  soaMessageDescription
                                   , String requesterId)
  throws SOAException
{
  // The SOAP variant. Beyond the common header, its extra fields depend on the Approach setting
  // looked up below.
  SOAMessage  soaMessage  = new SOAPMessage();

  soaMessage.setVersion(VERSION_2_0);
  soaMessage.setRequesterId(requesterId);
  soaMessage.setURI(soaMessageDescription.getURI());
  String messageIdString = "RES-" + UUID.randomUUID();
  soaMessage.setMessageId(messageIdString);
  soaMessage.setSoaDispatch("soaSoap");
  soaMessage.setIsSynchronous(soaMessageDescription.getIsSynchronous());
  soaMessage.setSoaStatusCode(0);
  
  // Set requester lang to Chinese
  applyChineseLocale( soaMessage );
  
  if ( soaMessageDescription.getTransport() != null  &&
       soaMessageDescription.getTransport().getSoapDescription() != null )
  {
    // The pool name also serves as the Res config section to read Approach from. For example, pool
    // "SoapPool" reads [SoapPool] Approach.
    String connectorPoolName =
               soaMessageDescription.getTransport().getSoapDescription().getConnectorPoolName();
    soaMessage.setConnectorPoolName(connectorPoolName);
     ((SOAPMessage)soaMessage).setAccessPoint(
             soaMessageDescription.getTransport().getSoapDescription().getAccessPoint() );

    // A null or unrecognized approach matches none of the branches below. The message then carries
    // only the pool, access point and approach, and no error is raised.
    String approach =
           ResSystem.getConfig().getProperty(connectorPoolName, "Approach");
    ((SOAPMessage)soaMessage).setApproach(approach);

    // The stub approaches, plain and by user token, get a stub class and a method name from the
    // description.
    if ( "Axis2Stub".equalsIgnoreCase(approach) ||
         "Axis2StubByUserToken".equalsIgnoreCase(approach) )
    {
      String stubClass = soaMessageDescription.getTransport().getSoapDescription().getStubClass();
      String method = soaMessageDescription.getTransport().getSoapDescription().getQName().getMethod();

      ((SOAPMessage)soaMessage).setStubClass(stubClass);
      ((SOAPMessage)soaMessage).setMethod(method);
    }
    else if ( "AxiOM".equalsIgnoreCase(approach) ||
              "AxiOMByUserToken".equalsIgnoreCase(approach) )
    {     
    	// nothing further to set for this approach
    }
    else if ( "Axis".equalsIgnoreCase(approach) ||
                "AxisByUserToken".equalsIgnoreCase(approach) )
     {
	        
            // The Axis approaches get the method and namespace from the description's QName
            // instead of a stub class.
            String nameSpace =
              soaMessageDescription.getTransport().getSoapDescription().getQName().getNS();
            String method =
              soaMessageDescription.getTransport().getSoapDescription().getQName().getMethod();
            ((SOAPMessage)soaMessage).setMethod(method);
            ((SOAPMessage)soaMessage).setNameSpace(nameSpace);
     }
    else if ( "BO".equalsIgnoreCase(approach) ||
                     "BOByUserToken".equalsIgnoreCase(approach) )
    {     
       // nothing further to set for this approach
    }    
  }
  else
  {
    throw SOAException.forConfigurationError(
           "SOAFactory::buildSoapSOAMessage() - Transport description missed.");
  }
  return  soaMessage;
}

/**
 * Get the correct SOAMessageDescription by searching through the message descriptions
 * of the factory configuration for the one with the given URI.
 */
private SoaMessageDescription findMessageDescription(String URI)
  throws SOAException
{
    // A linear scan in which the first matching description wins, so a later description with a
    // duplicate URI is never returned.
    SoaMessageDescription  messageDescription = null;
    SoaMessageFactoryConfiguration  theConfiguration = configuration;

     int size = theConfiguration.getSoaMessageDescriptionCount();
     for(int i = 0; i < size; i++)
     {
        SoaMessageDescription  description = theConfiguration.getSoaMessageDescription(i);

        // The comparison is exact and case-sensitive; "Orders/Get" does not match "orders/get".
        if (description.getURI().equals(URI)) {
          messageDescription = description;
          break;
        }
     }

  // if a message description is found for this URI
  if (messageDescription != null)
     return messageDescription;
  else
     throw SOAException.forConfigurationError(
        "SOAFactory::getMessageDescription() - no SoaMessageDescription element found "+
        "in SOAFactory configuration for uri: "+URI);
} 


/**
 * Always builds an SOAMQMessage, whatever the request's type. It copies the request's identity
 * fields (id, requester, dispatch, responseTo, pool) so the reply can be matched to the request.
 */
private SOAMessage buildErrorMessage(  SOAMessage    requestMessage
                                     , String        handlerMsg
                                     , SOAException  e )
{
   SOAMessage  errorSoaMessage  = new SOAMQMessage();
   errorSoaMessage.setVersion(requestMessage.getVersion());
   errorSoaMessage.setPayloadType(requestMessage.getPayloadType());
   // The error reply carries an empty payload; the failure is described only through the status
   // code and status message.
   errorSoaMessage.setPayload("");
   errorSoaMessage.setURI(requestMessage.getURI());

   errorSoaMessage.setMessageId( requestMessage.getMessageId() );
   errorSoaMessage.setRequesterId( requestMessage.getRequesterId() );
   errorSoaMessage.setSoaDispatch( requestMessage.getSoaDispatch() );
   errorSoaMessage.setResponseTo( requestMessage.getResponseTo() );
   // Forced to true regardless of the request's own flag.
   errorSoaMessage.setIsSynchronous(true);
   errorSoaMessage.setIsZipped( requestMessage.isZipped() );
   errorSoaMessage.setConnectorPoolName( requestMessage.getConnectorPoolName() );
   // The numeric status comes from the exception. A value above 0 is what
   // SOAFileMessage.sendReceive treats as a failure.
   errorSoaMessage.setSoaStatusCode( e.getErrorCode() );
   // handlerMsg is placed directly before the exception text with no separator, so callers must
   // supply any spacing themselves.
   String statusMessage = handlerMsg+e.getLocalizedMessage();

   // Set requester lang to Chinese
   applyChineseLocale( errorSoaMessage );

   // Stores the SOA error code together with the combined text as the message's status entry.
   errorSoaMessage.addStatusMessage(e.getSOAErrorCode(), statusMessage);
   return errorSoaMessage;
}

public String getSOAErrorResponseMessageMarshalled(  SOAMessage    requestMessage
		                                                   , String        handlerMsg
		                                                   , SOAException  soaException )
{
   SOAMessage errorSoaMessage = buildErrorMessage(requestMessage, handlerMsg, soaException);


	 String  strErrorSoaMessage = null;

   try {
       // encryptPayload(false) and zipPayload run on the payload before marshal, so the marshalled
       // string reflects both steps.
       errorSoaMessage.encryptPayload(false);
       errorSoaMessage.zipPayload();

       strErrorSoaMessage = errorSoaMessage.marshal();

   } catch (Throwable e) {
      String note = "SOAFactory::getMarshalledErrorSOAMessage() - Fatal error marshalling errorSoaMessage.";
      ResSystem.getLog().note("E", "SOA_Factory", note);
      ResSystem.getLog().reportException(soaException, note);
   }
   // Null when marshalling failed, so callers must check before sending.
   return strErrorSoaMessage;
}


/**
 * Build a SOAMessage from a set of parameters returns the one that the factory manufactures.
 * @param uri URI that indicates the URI for the requested message
 * @param requesterId The ID of the requester represented in the message.
 * @exception SOAException from issues representing failures configuring SOA transport.
  */
public SOAMessage getSOAMessage(  String    uri
                                , String    requesterId)
  throws SOAException
{
   // Unlike the three-argument overload, this uses the plain constructor instead of
   // forInitializationError.
   if (configuration == null)
      throw new SOAException("SOAFactory not initialized, cannot manufacture SOAMessages.");

   // Throws a configuration error when no description has this URI.
   SoaMessageDescription  messageDescription = findMessageDescription(uri);
   // The transport names "MQ", "FILE", "SOCKET" and "SOAP" are compared without case. For example,
   // "soap" in the description leads to createSoapMessage.
   String                 transportInUse        = messageDescription.getTransport().getTransportInUse();

  if (transportInUse.equalsIgnoreCase("MQ"))
  {
      return createMQMessage(messageDescription, requesterId);
  }
  else if (transportInUse.equalsIgnoreCase("FILE"))
  {
      return createFileMessage(messageDescription, requesterId);
  }
  else if (transportInUse.equalsIgnoreCase("SOCKET"))
  {
      return createSocketMessage(messageDescription, requesterId);
  }
  else if(transportInUse.equalsIgnoreCase("SOAP"))
  {
      return createSoapMessage(messageDescription, requesterId);
  }
  else throw SOAException.forConfigurationError(
    "SOAFactory::getSOAMessage() - configuration file set to unknown value "+
    "for TransportInUse: "+transportInUse);
}

/**
 * Build a SOAMessage from a set of parameters returns the one that the factory manufactures.
 * This is same as getSOAMessage, except that it uses the transport given by the caller
 * instead of the one configured for the message.
 * @param uri URI that indicates the URI for the requested message
 * @param requesterId The ID of the requester represented in the message.
 * @param transportInUse the dispatch name of the transport to use.
 * @exception SOAException from issues representing failures configuring SOA transport.
 */
public SOAMessage getSOAMessage(  String    uri
                                , String    requesterId
                                , String    transportInUse)
  throws SOAException
{
   // The caller chooses the transport, but the URI must still have a description, because the
   // create methods read the transport details from it.
   if (configuration == null)
      throw SOAException.forInitializationError(
                "SOAFactory not initialized, cannot manufacture SOAMessages.");

   SoaMessageDescription  messageDescription = findMessageDescription(uri);

  // The keys here are dispatch names, not configuration names. They match the values the create
  // methods store via setSoaDispatch, so "soaSock" or "SOASOCK" both lead to createSocketMessage.
  if (transportInUse.equalsIgnoreCase("soaMQ"))
  {
      return createMQMessage(messageDescription, requesterId);
  }
  else if (transportInUse.equalsIgnoreCase("soaFILE"))
  {
      return createFileMessage(messageDescription, requesterId);
  }
  else if (transportInUse.equalsIgnoreCase("soaSock"))
  {
      return createSocketMessage(messageDescription, requesterId);
  }
  else if(transportInUse.equalsIgnoreCase("soaSoap"))
  {
      return createSoapMessage(messageDescription, requesterId);
  }
  else throw SOAException.forConfigurationError(
    "SOAFactory::getSOAMessage() - configuration file set to unknown value "+
    "for TransportInUse: "+transportInUse);
}

/**
 * Get method for a SoaMessageDescription by URI
 * @param uri the URI to which to return the SoaMessageDescription
 */
public SoaMessageDescription getSoaMessageDescription(String uri)
  throws SOAException
{
  SoaMessageDescription  soaMessageDescription  = null;
  // A public lookup like findMessageDescription, but it logs a note before throwing when the URI
  // is not found.
  SoaMessageFactoryConfiguration  soaMessageFactoryConfiguration =
    getSoaMessageFactoryConfiguration();
  int size =  soaMessageFactoryConfiguration.getSoaMessageDescriptionCount();

  for(int i = 0; i < size; i++)
  {
    soaMessageDescription = soaMessageFactoryConfiguration.getSoaMessageDescription(i);
    // The first description whose URI equals the argument exactly is returned; later duplicates
    // are never reached.
    if ( uri.equals(soaMessageDescription.getURI()) )
      return soaMessageDescription;
  }
  String errorMessage = "No SoaMessageDescription found for uri: "+uri;
  ResSystem.getLog().note(errorMessage);
  throw SOAException.forConfigurationError(errorMessage);
}
}
