package com.zalroren.esb.appserver;

import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.ResSystem;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;
import com.zalroren.esb.base.ListenerProcessor;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handler for processing automated bindings with remote applications.
 */
public class AutomationListenerProcessor extends ListenerProcessor 
{					
	// Registry index constants
	private static final int    IDX_AUTOMATED    = 0;
	/**
	 * These positions must match the order in which registerApplication adds elements; every
	 * registry vector holds exactly seven.
	 */
	private static final int    IDX_TRANSFORM    = 1;
	private static final int    IDX_NODE_NAME    = 2;
	private static final int    IDX_CAPTURE_TAG  = 3;
	private static final int    IDX_TEMPLATE_FILE= 4;
	private static final int    IDX_ARGUMENTS    = 5;
	private static final int    IDX_PROCESSOR    = 6;
	
	private static final String OPEN_ANGLE       = "<";
	private static final String CLOSE_ANGLE_SLASH= "</";
	private static final String CLOSE_ANGLE      = ">";
	private static final String PLACEHOLDER_MARK = "~";
	
	/**
	 * URI node opening tag 
	 */
	private static final String URI_OPEN_TAG     = "<URI>";
	
	/**
	 * URI node closing tag 
	 */
	private static final String URI_CLOSE_TAG    = "</URI>";
	
	/**
	 * Set by process and wrapPayload and read later in the same call by buildArguments and
	 * fillTemplate, so calls on one instance must not overlap.
	 */
	private String         payloadId      = null;
	private InstanceFactory processorFactory = null;
	private Hashtable      registry      = new Hashtable(10);
	private XmlFragmentParser xmlParser  = null;
	private String         applicationKey= null;

	public static final String EMPTY_PLACEHOLDER = "~~";


	/**
	 * Configuration section to retrieve parameters from. 
	 */
	public static final String BUSINESS_DOMAIN_SECTION = "Business Domain";


	// Each registration entry in the configuration has the form:
	//   KeyN=request node, Automated Y/N, Transformation Y/N,
	//        [node name, capture tag, template file (only if Transformation=Y)],
	//        additional processor parameters separated by commas
	
	/**
	 * Register an application request key for processing by this class.
	 */
	private void registerApplication(String processorEntry)
		throws Exception
	{
		// A missing flag or transformation value makes nextElement throw NoSuchElementException.
		// Tokens are not trimmed, empty fields between commas are skipped, and a later entry with
		// the same request node replaces the earlier one.
		AutomationAppProcessor processor = null;
		String tempPrm[] = null;

		StringTokenizer tok = new StringTokenizer(processorEntry,",");
		
		// First entry is the name of the request node.
		String requestNode = (String)tok.nextElement();
		
		// Declare temporary registry vector
		Vector register = new Vector();
		String automatedFlag = (String)tok.nextElement();
		String transformFlag = (String)tok.nextElement();
		
		// Add the automated and transform flag
		register.addElement(automatedFlag);
		register.addElement(transformFlag);
		
		String nodeName     = null;
		String captureTag   = null;
		String templateFile = null;
		
		// Flags compare case-insensitively, and anything but Y counts as N. The parser is shared,
		// so each transformation entry replaces the capture tag set by the one before it.
		if (transformFlag.equalsIgnoreCase("Y"))
		{
			// Transformation entries carry three more values
			nodeName     = (String)tok.nextElement(); // Node name
			captureTag   = (String)tok.nextElement(); // Tag name to capture XML data
			templateFile = (String)tok.nextElement(); // Template file to fill with the response
			// Set the capture tag on the xmlParser
			xmlParser.setCaptureTags(captureTag);
		}
		// Without a transformation these entries stay null
		register.addElement(nodeName);
		register.addElement(captureTag);
		register.addElement(templateFile);
		
		// Copy the processor parameters into an array.
		int tokens = tok.countTokens();
		// Only the tokens after the fixed fields remain here; with none, tempPrm stays null and
		// init receives null.
		if (tokens > 0)
		{
			tempPrm = new String[tokens];
			int idx=0;
			while (tok.hasMoreElements())
			{
				tempPrm[idx++] = (String)tok.nextElement();
			}
		}			

		// Add the processor parameters to the registry vector.
		if (tempPrm != null)
		{
			Vector vTemp = new Vector();
		    for (int x=0;x<tempPrm.length;x++)
		    {
		    	vTemp.addElement(tempPrm[x]);
		    }
			register.addElement(vTemp);
		}
		else
		{
			// If no Application Parameters (optional)
			register.addElement(null);
		}
		
		// Automated entries build and initialise one processor here, which every call reuses and
		// shutdown closes; other entries store null at IDX_PROCESSOR.
		if (isAutomated(register))
		{
			processor = (AutomationAppProcessor)processorFactory.manufactureInstance(requestNode);
			// Initialize the application
			processor.init(tempPrm);
		}				
		
		// add the processor to the vector
		register.addElement(processor);
		
		// add the vector to the registry
		registry.put(requestNode, register);
	}
	
	
	/**
	 * Fill in the registered template, substituting values from the response
	 * for the placeholders specified in the template. If the same tags 
	 * occur more than once in the response, only the first one is used.
	 * @param registrationVector the vector containing handling parameters.
	 * @param response the XML response text.
	 * @return the XML payload to return to the client.
	 * @throws Exception if the response does not agree with the template.
	 */
	private String fillTemplate(Vector registrationVector, String response)
		throws Exception
	{
		// Load the template.
		FileInputStream template = new FileInputStream((String)registrationVector.elementAt(IDX_TEMPLATE_FILE));
		// The template file is read on every call, and new String decodes it with the platform
		// default charset.
		byte[] templateBuffer = new byte[template.available()];
		template.read(templateBuffer);
		template.close();
		String xmlBuffer = new String(templateBuffer);
		
		// Each pass replaces the first ~TAG~ placeholder; the loop ends when
		// no placeholder remains.
		int i     = 0;
		int begin = 0;
		do
		{
			// Each pass searches from the start, so a '~' inside an inserted value is read as a
			// new marker; an unpaired '~' throws.
			begin = xmlBuffer.indexOf(PLACEHOLDER_MARK);
			if (begin >= 0)
			{
				i = xmlBuffer.indexOf(PLACEHOLDER_MARK,begin+1);
				if (i < 0)
				{
					throw new Exception("XML template error");
				}
				String tmpTag = xmlBuffer.substring(begin+1,i);
				if (tmpTag.equals("PAYLOAD_ID"))
				{
					xmlBuffer = xmlBuffer.substring(0,begin)+payloadId+xmlBuffer.substring(i+1);
				}
				else
				{
					// Only the first exact <TAG> and </TAG> are used, so an opening tag that
					// carries attributes is not found.
					int iStart = response.indexOf(OPEN_ANGLE+tmpTag+CLOSE_ANGLE);
					int iEnd   = response.indexOf(CLOSE_ANGLE_SLASH+tmpTag+CLOSE_ANGLE);
					if (iStart < 0 ||
						iEnd   < 0)
					{
						throw new Exception ("XML required response node not found");
					}
					// The 2 skips '<' and '>': for <NAME>Bob</NAME> at 0 with a 4-letter tag, the
					// value starts at 6 and ends at 9, giving Bob.
					xmlBuffer = xmlBuffer.substring(0,begin)+response.substring(iStart+tmpTag.length()+2,iEnd)+xmlBuffer.substring(i+1);
				}
			}
		}
		while (begin > -1);
	
		return (xmlBuffer);
	}

	
	/**
	 * Convert the payload by taking the payload id and wrapping the
	 * captured XML in the registered node.
	 * @param registrationVector the vector containing handling parameters. 
	 * @param xmlPayload the payload to convert.
	 * @return the converted payload.
	 * @throw Exception on any parsing errors.
	 */
	private String wrapPayload( Vector registrationVector,
	                            String xmlPayload )
		throws Exception
	{
		// With node name Req and captured <A>1</A>, the result is <Req><A>1</A></Req>.
		xmlParser.parseDocument(xmlPayload);
		payloadId = xmlParser.getElementValue();
		return(OPEN_ANGLE+(String)registrationVector.elementAt(IDX_NODE_NAME)+CLOSE_ANGLE +
			xmlParser.getCapturedXml()+
			CLOSE_ANGLE_SLASH+(String)registrationVector.elementAt(IDX_NODE_NAME)+CLOSE_ANGLE);
	}
	
	
	/**
	 * Initialize the processor with the necessary parameters.
	 * @param applicationKey the base name under which all application
	 * registrations are located.
	 * @throws Exception on any errors.
	 */
	@Override
	public void init(String applicationKey) throws Exception
	{
		this.applicationKey = applicationKey;
		
		// The parser and the factory must exist before the registration loop, because
		// registerApplication uses both.
		xmlParser = new XmlFragmentParser();
		xmlParser.setStringTags(ResSystem.getConfig().getProperty( BUSINESS_DOMAIN_SECTION, 
		                                                           "XMLRegistryNodes", 
		                                                           null) );
		
		processorFactory = BusinessFactoryRegistry.getBrokerFactory();
		// Get the registered application request keys
		String key = null;
		int idx = 1;
		do
		{
			// Keys are read as Key1, Key2 and so on until the first missing or empty one; with
			// Key1 and Key3 set, Key3 is never read.
			key = ResSystem.getConfig().getProperty(applicationKey, "Key"+idx++, "");
			// If a registration entry, parse and register
			if (key.length() > 0)
			{
				registerApplication(key);
			}
		}
		while(key.length() > 0);
	}

	/**
	 * Determine whether the specified application registration vector represents
	 * an automated registration entry.
	 * @param registrationVector the vector object from the registration map.
	 * @return true if processing is automated, otherwise false.
	 */
	private boolean isAutomated(Vector registrationVector)
	{
		return ((String)registrationVector.elementAt(IDX_AUTOMATED)).equalsIgnoreCase("Y");	
	}

	
	/**
	 * Determine whether the specified application registration vector represents
	 * a transformation registration entry.
	 * @param registrationVector the vector object from the registration map.
	 * @return true if processing requires a transformation, otherwise false.
	 */
	private boolean isTransform(Vector registrationVector)
	{
		return ((String)registrationVector.elementAt(IDX_TRANSFORM)).equalsIgnoreCase("Y");
	}
	
	
	/**
	 * Process the payload represented by the processor key.
	 * @param payload the text of the XML transaction to submit.
	 * @param securityProfile the user access security.
	 * @return the XML response to return to the client.
	 * @throws Exception on any processing errors.
	 */
	@Override
	public String process(String payload, AccessProfile securityProfile) throws Exception
	{
		payloadId = "";
		// The registry is keyed by request node but looked up by the init key, so only an entry
		// whose request node equals applicationKey is found.
		Vector registrationVector = (Vector)registry.get(applicationKey);
		if (registrationVector == null)
		{
			throw new Exception("No Application Registry Key found.");
		}

		AutomationAppProcessor appProcessor = null;
		// This processor lives for one call only; init is not called on it and shutdown never sees
		// it.
		if (!isAutomated(registrationVector))
		{
			// If not registered as automated, create a transient processor.
			appProcessor = (AutomationAppProcessor) processorFactory.manufactureInstance(applicationKey);
		}
		else
		{
			// Registered for automated processing
			appProcessor = (AutomationAppProcessor)registrationVector.elementAt(IDX_PROCESSOR);
		}
		
		// Java evaluates arguments left to right, so wrapPayload sets payloadId before
		// buildArguments reads it.
		String strReturn = appProcessor.process(
							(isTransform(registrationVector) ? wrapPayload(registrationVector,payload) : payload), 
							buildArguments(applicationKey,registrationVector), securityProfile);
		// A null response is returned unchanged and the template is not filled.
		if (strReturn != null && isTransform(registrationVector))
		{
			strReturn = fillTemplate(registrationVector,strReturn);
		}

		return (strReturn);
	}

    /**
	 * This method retrieves user parameter values from the registration vector and inserts
	 * them into an array to pass to the process() method; if appropriate,
	 * the payload ID is inserted at the front of the array, before the user data.
	 * 
	 * @param source the application key.
	 * @param registrationVector the registration vector containing
	 * application invocation parameters.
	 * 
	 * @return the String array of argument values that came from the
	 * registration vector.
	 */
	private String[] buildArguments(	String source, 
										Vector registrationVector)
	{
		// With source K, parameters a,b and payloadId P on a transformation entry, the result is
		// [P, K, a, b]. With no parameters it is [P], without the source. A non-transformation
		// entry without parameters gives null.
		String[] fromRegistryVector = null;
		String[] args = null;
		Vector configRegistryVector = (Vector)registrationVector.elementAt(IDX_ARGUMENTS);
		
		if (configRegistryVector != null)
		{
			fromRegistryVector = new String[configRegistryVector.size()+1];
			fromRegistryVector[0] = source;
			for (int index=0;index<configRegistryVector.size();index++)
			{
				fromRegistryVector[index+1] =
					(String) configRegistryVector.elementAt(index);
			}
		}
		
		// payload ID to pass through if one was found in the payload.
		if(isTransform(registrationVector) && payloadId != null)
		{
			if(fromRegistryVector != null)
			{
				args = new String[fromRegistryVector.length+1];
				for(int index=1;index<=fromRegistryVector.length;index++)
				{
					args[index] = fromRegistryVector[index-1];
				}
			}
			else
			{
				args = new String[1];
			}
			
			args[0] = payloadId;
		}
		else
		{
			args = fromRegistryVector;
		}
		return args;
	}

	/**
	 * Perform an orderly shutdown of automated processors.
	 */
	@Override
	public void shutdown()
	{
		// Shutdown the registered application processors.
		Enumeration registrations  = registry.elements();
		Vector registrationVector = null;
		while (registrations.hasMoreElements())
		{
			registrationVector = (Vector)registrations.nextElement();
			if (isAutomated(registrationVector))
			{
				((AutomationAppProcessor)registrationVector.elementAt(IDX_PROCESSOR)).shutdown();
			}
			registrationVector.removeAllElements();
		}
		// After this, process throws until init runs again.
		registry.clear();		
	}
	
}
