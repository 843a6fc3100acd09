package com.zalroren.soa.message;

import com.zalroren.base.core.InstanceFactoryRegistrant;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.DeployEngine;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.castormodels.base.MappingDescription;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.SoaMessageFactoryConfiguration;
import com.zalroren.soa.message.castormodels.base.SoaXMLMappingConfiguration;
import com.zalroren.soa.message.castormodels.base.XMLMappingDescription;
import com.zalroren.soa.message.mapping.SynchronizationPolicy;
import com.zalroren.soa.message.security.ACLFactory;
import com.zalroren.soa.message.security.AuthenticationPolicy;
import com.zalroren.soa.message.security.HttpAuthenticationHeader;
import com.zalroren.soa.message.topic.TopicFactory;
import com.zalroren.soa.message.wsproxy.WSProxyFactory;

/**
 * <p>
 * This class defines the behavior of message dispatcher, which activates
 * proper the BFRB service according to the input from the transport, which is
 * basically dispatch pattern. According to the dispatch patterns, the message
 * dispatcher should be invoked by different services respectively. To maintain
 * same behavior of dispatcher for all transports, but use different dispatching
 * scheme for each dispatch pattern, we separate dispatch pattern from
 * transports, which are various for transporting messages from one place to
 * another. For convenience, many of dispatch patterns could share a same
 * transport, and vice vase.
 * </p>
 */
public abstract class SOADispatchPolicy implements SOAMessageLibraryConstants, InstanceFactoryRegistrant {

	/**
	 * Default constructor.
	 */
	public SOADispatchPolicy() {
		super();
	}

	/**
	 * Handles a synchronous request; the policies that dispatch SOA envelopes override it.
	 */
	public SOAMessage doSynchronous(SOAMessage request) throws SOAException {
		return null;
	}

	/**
	 * Handles an asynchronous request; the policies that dispatch SOA envelopes override it.
	 */
	public void doAsynchronous(SOAMessage request) throws SOAException {
	}

	/**
	 * @return the serviceProviderCode
	 */
	protected String getServiceProviderCode() {

		return serviceProviderCode;
	}

	/**
	 * @return the businessEntityName
	 */
	protected String getBusinessEntityName() {
		return businessEntityName;
	}

	/**
	 * @return Business Key of this Broker Service App. BusinessEntityName /
	 *         ServiceProvider
	 */
	protected String getBusinessKey() {
		// String.valueOf turns a null entity name into the text "null" rather than failing; an
		// entity "Sales" with provider "P01" gives the key "Sales/P01".
		return new StringBuilder(String.valueOf(getBusinessEntityName())).append("/")
				.append(getServiceProviderCode()).toString();
	}

	/**
	 * @return the appRegistryKey
	 */
	protected String getAppRegistryKey() {
		return this.appRegistryKey;
	}

	/**
	 * @param appRegistryKey
	 *            the appRegistryKey to set
	 */
	protected void setAppRegistryKey(String appRegistryKey) {
		this.appRegistryKey = appRegistryKey;
	}
/**
 * read keys from configurations
 * @param key addkey
 * @return keyList
 */
	protected static String[] readKeyList(String key) {
		// The section name comes from the caller and the entry is always "Key1"; the value is
		// split on commas.
		String keyList = ResSystem.getConfig().getProperty(key, "Key1", "");
		String[] keyArray = StringFunctions.asArrayOfStrings(keyList, ",",
				false);
		return keyArray;
	}
	/**
	 * Finds a MappingDescription for a URI/TopicName from mapping configuration
	 * in the initialized SOAFactory as how Dispatcher Engine does.
	 * 
	 * @param uri
	 *            The URI of the service transaction.
	 * @return mapping mapping description for a BFRB of an operation.
	 * @throws SOAException
	 */
	protected MappingDescription findMappingDescription(String uri)
			throws SOAException {

		MappingDescription mapping = null;
		// The factory's mapping configuration must be a SoaXMLMappingConfiguration, or this cast
		// throws.
		SoaXMLMappingConfiguration mappingConfig = (SoaXMLMappingConfiguration) SOAFactory
				.getInstance().getMappingConfiguration();
		if (mappingConfig != null) {
			int count = mappingConfig.getXMLMappingDescriptionCount();
			for (int i = 0; i < count; i++) {
				XMLMappingDescription map = mappingConfig
						.getXMLMappingDescription(i);
				String name = map.getReqURI();
				// Matching is exact and case-sensitive. The first description with this request
				// URI wins, so later duplicates are never reached.
				if (name.equals(uri)) {
					mapping = map;
					break;
				}
			}
		} else {
			// Configuration is bad/missing.
			return null;
		}

		// Note: if mapping is not found, its still null.
		return mapping;
	}

	/**
	 * The main function which is to determine a BFRB service instance from a
	 * request URI; in the normal/file pattern it finds a mapping description
	 * and creates an instance of the mapped BFRB.
	 * 
	 * @param requestURI
	 *            Essential for locating a mapping description and thus a BFRB
	 *            service; in the case of the topic/wsproxy pattern it is used
	 *            to resolve a topic and a full access point URL, respectively.
	 * @param transport
	 *            XML, AMF or HTTP.
	 * @return BFRB
	 * @throws SOAException
	 */
	protected Object getBrokerFromURI(String requestURI, String transport)
			throws SOAException {

		final String METHOD_NAME = "SOADispatchPolicy::getBrokerFromURI(..) - ";

		// Only normal and file dispatch resolve a broker class from the mapping configuration;
		// every other pattern is accepted only on an "MB" node.
		if ("normal".equalsIgnoreCase(serviceDispatchPattern)
				|| "file".equalsIgnoreCase(serviceDispatchPattern)) {
			// The cast holds because findMappingDescription only returns entries taken from
			// getXMLMappingDescription.
			XMLMappingDescription mapping = (XMLMappingDescription) findMappingDescription(requestURI);

			if (null != mapping) {
				return getBrokerFromMappingDescription(mapping);
			} else {
				throw SOAException
						.forConfigurationError(METHOD_NAME
								+ "Service Node failed to resolve a request broker from URI: "
								+ requestURI + ".");
			}
		} else {
			// A null node type fails this test, since equalsIgnoreCase(null) is false.
			if ("MB".equalsIgnoreCase(serviceNodeType)) {
				// a message broker
				if ("XML".equalsIgnoreCase(transport)
						&& "topic"
								.equalsIgnoreCase(serviceDispatchPattern)) {
					// XML message topic pattern: the topic is resolved from
					// the request URI
					String topic = requestURI;
					// The subscriber lookup only decides whether the topic exists. The broker
					// below is created fresh for each call and is not given the topic.
					Object topicDescription = TopicFactory
							.getInstance().findSubscribers(topic);
					if (null != topicDescription) {
						return new SOAXMLMessageTopicRequestBroker();
					} else {
						throw SOAException
								.forConfigurationError(METHOD_NAME
										+ "Service Node failed to resolve a topic from URI: "
										+ requestURI + ".");
					}
				} else if ("AMF".equalsIgnoreCase(transport)
						&& "topic"
								.equalsIgnoreCase(serviceDispatchPattern)) {
					// AMF message topic pattern: the topic is resolved from
					// the app registry key
					String topic = getAppRegistryKey();
					Object topicDescription = TopicFactory
							.getInstance().findSubscribers(topic);
					if (null != topicDescription) {
						return new SOAAMFMessageTopicRequestBroker();
					} else {
						throw SOAException
								.forConfigurationError(METHOD_NAME
										+ "Service Node failed to resolve a topic from App Registry Key: "
										+ getAppRegistryKey() + ".");
					}
				} else if ("HTTP".equalsIgnoreCase(transport)) {
					// HTTP message pattern
					if ("topic"
							.equalsIgnoreCase(serviceDispatchPattern)) {
						Object topicDescription = TopicFactory
								.getInstance().findSubscribers(requestURI);
						if (null != topicDescription) {
							return new SOAHttpMessageTopicRequestBroker();
						} else {
							throw SOAException
									.forConfigurationError(METHOD_NAME
											+ "Service Node failed to resolve a topic from URI: "
											+ requestURI + ".");
						}
					} else if ("wsproxy"
							.equalsIgnoreCase(serviceDispatchPattern)) {
						// create a SOAHttpMessageProxyRequestBroker instance
						Object accessPoint = WSProxyFactory.getInstance()
								.resolveEndpoint(requestURI);
						if (null != accessPoint) {
							return new SOAHttpMessageProxyRequestBroker();
						} else {
							throw SOAException
									.forConfigurationError(METHOD_NAME
											+ "Service Node failed to resolve"
											+ " a full access point URL from URI: "
											+ requestURI + ".");
						}
					} else {
						throw SOAException.forConfigurationError(METHOD_NAME
								+ "unsupport dispatch pattern: "
								+ serviceDispatchPattern + ".");
					}
				} else {
					throw SOAException.forConfigurationError(METHOD_NAME
							+ "unsupport dispatch pattern: "
							+ serviceDispatchPattern + ".");
				}
			} else {
				throw SOAException
						.forConfigurationError(METHOD_NAME
								+ "Wrong service node type configuration as diaptch pattern: "
								+ serviceDispatchPattern + ".");
			}

		}
	}

	/**
	 * From a xml route, create an instance of BFRB service.
	 * 
	 * @param mapping
	 *            XMLMappingDescription
	 * @return BFRB
	 * @throws SOAException
	 */
	protected Object getBrokerFromMappingDescription(
			XMLMappingDescription mapping) throws SOAException {
		final String METHOD_NAME = "SOADispatchPolicy::getBrokerFromMappingDescription() - ";
		String brokerClassName = mapping.getBrokerClassName();
		Object BFRB = null;
		// The class is loaded through the repository deployer's loader so deployed broker classes
		// are visible. newInstance needs a public no-argument constructor.
		try {
			// Instantiate BFRB here
			BFRB = ResLoader
					.getClassForName(brokerClassName,
							RepositoryDeployer.getInstance().getClassLoader())
					.newInstance();

		} catch (Throwable t) {
			// Catching Throwable also turns linkage and instantiation errors into a configuration
			// error. Only the cause's toString is kept in the message.
			throw SOAException
					.forConfigurationError(METHOD_NAME
							+ "Failed to create instance of bfrb service for: "
							+ brokerClassName + ". Encountered:  "
							+ t.toString());
		}
		return BFRB;
	}

	/**
	 * Dispatcher initialization.
	 * 
	 * @param args
	 */
	public void init(String[] args) {
		final String METHOD = "SOADispatchPolicy::init() - ";
		DebuggingLog.printDetailedInfo(METHOD + " START");

		try {
			// The flag is static, so the first init that completes does the setup for every
			// dispatcher instance.
			if (!initialized) {
				if (DebuggingLog.willPrintDetailedInfo()) {
					DebuggingLog
							.printDetailedInfo(METHOD
									+ "start to initialize configuration, ACL and Libs.");
				}

				// init soaFactory
				initializeSOAFactory(args);

				// initialize the mapping configuration
				initializeBFRBMapping(soaMappingFileName);

				// load ACL configuration
				if (ResSystem.getConfig().getBooleanProperty(
						"Access Control Options", "AccessControlInUse", false)) {
					// The authentication policy is loaded before the ACL files.
					loadAuthenticationPolicy();
					loadAclConfiguration();
				}

				// starts synchronization for mapping configuration and
				// soaFactory configuration
				startSynchronization(true);

				// start deploying BO classes
				DeployEngine.getInstance().setTech(true);
				DeployEngine.getInstance().startSearch();

				// Set only when every step above finished. An exception leaves it false, so a
				// later init call runs the whole sequence again.
				initialized = true;

				if (DebuggingLog.willPrintDetailedInfo()) {
					DebuggingLog
							.printDetailedInfo(METHOD
									+ "end to initialize configuration, ACL and Libs.");
				}
			}
		} catch (SOAException se) {
			// Failures are logged and not rethrown; callers cannot tell from init whether setup
			// succeeded.
			logError(
					METHOD + "Failed to initialize SOA Dispatcher environment.",
					se);
		} catch (Exception e) {
			logError(
					METHOD
							+ "unexpected exception occurred while initializing SOA Dispatcher environment.",
					e);
		}

		DebuggingLog.printDetailedInfo(METHOD + " END");
	}

	/**
	 * Initialize the BFRB mapping configuration.
	 * 
	 * @param xmlFileName
	 */
	public void initializeBFRBMapping(String xmlFileName) throws SOAException {
		final String METHOD_NAME = "SOADispatchPolicy::initializeBFRBMapping() - ";
		DebuggingLog.printDetailedInfo(METHOD_NAME + "START");

		// When we start the system , we need to load Configurations first
		// initialize the configurations
		try {
			// initial configuration, if configuration is not correct, then
			// the creation of request broker will be failed
			if (useRegistryCenter) {
				// manufactures configuration from registry center
				SoaXMLMappingConfiguration mappingConfig = SOAFactory
						.getInstance().manufactureBFRBConfiguration(
								getBusinessEntityName(),
								getServiceProviderCode());
				SOAFactory.getInstance().setMappingConfiguration(mappingConfig);
			} else {
				// loads configuration from local file
				SoaXMLMappingConfiguration mappingConfig = SOAFactory
						.getInstance().initBFRBConfiguration(xmlFileName);
				SOAFactory.getInstance().setMappingConfiguration(mappingConfig);
			}

		} catch (Exception e) {
			String errorMsg = METHOD_NAME
					+ "failed to initialize bfrb mapping configuration.";
			ResSystem.getLog().reportException(e, errorMsg);
			// The original exception goes only to the log; the thrown exception carries the
			// message alone.
			throw SOAException.forInitializationError(errorMsg);
		}
		DebuggingLog.printDetailedInfo(METHOD_NAME + "END");
	}

	/**
	 * Initialize the SOA Factory configuration.
	 * 
	 * @param args
	 */
	public void initializeSOAFactory(String[] args) {
		final String METHOD = "SOADispatchPolicy::initializeSOAFactory() - ";
		DebuggingLog.printDetailedInfo(METHOD + " START");
		try {
			// File names are taken from args only in file mode. args[2] is the factory
			// configuration and args[3] the mapping file, and they must run first because init
			// passes soaMappingFileName on to initializeBFRBMapping.
			if (!useRegistryCenter) {
				// Work path and argument are joined with no separator: "/opt/soa/" and
				// "factory.xml" give "/opt/soa/factory.xml", so one of them must supply the slash.
				soaFactoryConfigFileName = new StringBuilder(String.valueOf(getWorkPath()))
						.append(args[2]).toString();
				soaMappingFileName = new StringBuilder(String.valueOf(getWorkPath())).append(
						args[3]).toString();
			}
		} catch (Throwable t) {
			// Too few arguments end up here as an index error. The method returns without setting
			// any factory configuration.
			logError(
					METHOD
							+ "Failed to initialize: Invalid or missing parameters which should be: <transport> <usingRegistryCenter> <ServiceNodeName> /<soaMappingFileName> <soaFactoryConfigurationFileName> ",
					t);
			return;
		}

		// initial soa factory configuration

		try {
			if (useRegistryCenter) {
				// manufactures configuration from registry center
				SoaMessageFactoryConfiguration configuration = SOAFactory
						.getInstance().manufactureConfiguration(
								getBusinessEntityName(),
								getServiceProviderCode());
				SOAFactory.getInstance().setConfiguration(configuration);
			} else {
				// loads configuration from local file
				SoaMessageFactoryConfiguration configuration = SOAFactory
						.getInstance().initConfiguration(soaFactoryConfigFileName);
				SOAFactory.getInstance().setConfiguration(configuration);
			}

		} catch (SOAException se) {
			logError(METHOD
					+ "Failed to initialize SOAFactory with file: "
					+ soaFactoryConfigFileName + ".", se);
		}
		DebuggingLog.printDetailedInfo(METHOD + " END");
	}

	/**
	 * Load ACL configuration.
	 * 
	 * @throws SOAException
	 */
	protected void loadAclConfiguration() throws SOAException {
		// Create aclOption for Topic Library
		if (serviceNodeType.equalsIgnoreCase("MB")) {
			// A message broker node also loads the topic ACL (true); every node loads the
			// subscriber ACL (false).
			ACLFactory.getInstance().loadACLConfiuration(true);
		}
		// For Service Subscribers
		ACLFactory.getInstance().loadACLConfiuration(false);
	}

	/**
	 * Initiate authentication policy.
	 * 
	 * @throws SOAException
	 */
	protected void loadAuthenticationPolicy() throws SOAException {
		try {
			// The class name comes from the "AuthenticationPolicy" entry. A class that does not
			// implement AuthenticationPolicy fails the cast and is reported as an initialization
			// error.
			authenticationPolicy = (AuthenticationPolicy) ResLoader
					.getClassForName(
							ResSystem.getConfig().getProperty(
									"Access Control Options",
									"AuthenticationPolicy"),
							RepositoryDeployer.getInstance().getClassLoader())
					.newInstance();
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, e.getLocalizedMessage());
			throw SOAException
					.forInitializationError("load authentication policy class failed.");
		}
	}

	/**
	 * Base authentication method.
	 * 
	 * @param soaMessagePayload
	 * @return
	 * @throws SOAException
	 */
	public String authenticate(String soaMessagePayload) throws SOAException {
		// The policy is loaded lazily when access control was off at init. It is static and shared
		// by all instances.
		if (authenticationPolicy == null) {
			loadAuthenticationPolicy();
		}
		// The access level is read on every call, with "0" when it is not configured.
		String accessControlLevel = ResSystem.getConfig().getProperty(
				"Access Control Options", "AccessControlLevel", "0");
		return authenticationPolicy.authenticate(soaMessagePayload,
				accessControlLevel);
	}

	/**
	 * User-account/password authentication for Httpheader.
	 * 
	 * @param httpAuthHeader
	 * @param serviceNodeToAccess
	 * @return String result of AuthenticationPolicy.authenticate
	 * @throws SOAException
	 */
	protected String authenticateHttpHeader(
			HttpAuthenticationHeader httpAuthHeader,
			String serviceNodeToAccess) throws SOAException {
		if (authenticationPolicy == null) {
			loadAuthenticationPolicy();
		}
		String accessControlLevel = ResSystem.getConfig().getProperty(
				"Access Control Options", "AccessControlLevel", "0");
		return authenticationPolicy.authenticate(httpAuthHeader,
				serviceNodeToAccess, accessControlLevel);
	}

	/**
	 * authenticate with the SOA header
	 * 
	 * @param soaHeader
	 * @param serviceNodeToAccess
	 * @return String
	 * @throws SOAException
	 */
	protected String authenticateSoaHeader(SoaHeader soaHeader,
			String serviceNodeToAccess) throws SOAException {
		if (authenticationPolicy == null) {
			loadAuthenticationPolicy();
		}
		String accessControlLevel = ResSystem.getConfig().getProperty(
				"Access Control Options", "AccessControlLevel", "0");
		return authenticationPolicy.authenticate(soaHeader, serviceNodeToAccess,
				accessControlLevel);
	}

	/**
	 * Get the work path. It provides work path for accessing configuration
	 * files; falls back to the current working directory when no WorkPath is
	 * configured.
	 * 
	 * @return path to the configuration files.
	 */
	protected String getWorkPath() {
		String xWorkPath = ResSystem.getConfig().getProperty(
				"System Environment", "WorkPath");
		if (StringFunctions.isNullOrEmpty(xWorkPath)) {
			xWorkPath = ResSystem.currentWorkingDirectory();
		}
		return xWorkPath;
	}

	/**
	 * Enhanced log error.
	 * 
	 * @param msg
	 * @param th
	 */
	protected void logError(String msg, Throwable th) {
		// The message is noted under severity "E" before the full exception is reported, so it
		// appears even where the stack trace is not read.
		ResSystem.getLog().note("E", "SOA_DISPATCHER",
				msg);
		ResSystem.getLog().reportException(th, msg);
	}

	/**
	 * Dispatcher shutdown method.
	 */
	public void shutdown() {

	}

	/**
	 * starts synchronization for mapping configuration and soaFactory
	 * configuration
	 */
	protected void startSynchronization(boolean isDispatcher) {
		// Synchronization is off unless explicitly enabled.
		if (!ResSystem.getConfig().getBooleanProperty(
				"Synchronization Policy", "SynchronizationInUse", false)) {
			return;
		}
		SynchronizationPolicy syncPloicy = null;
		if (useRegistryCenter) {
			syncPloicy = new SynchronizationPolicy(isDispatcher,
					useRegistryCenter);
		} else {
			// Only file mode passes file names; in registry mode the policy gets just the two
			// flags.
			syncPloicy = new SynchronizationPolicy(isDispatcher,
					useRegistryCenter, soaMappingFileName,
					soaFactoryConfigFileName);
		}
		Thread syncThread = new Thread(syncPloicy, "Synchronization Policy");
		// As a daemon, the synchronization thread does not keep the JVM alive at shutdown.
		syncThread.setDaemon(true);
		syncThread.start();
	}

	/* Business domain information */
	protected static boolean useRegistryCenter = ResSystem.getConfig()
			.getBooleanProperty("Business Domain", "UseRegistryCenter", true);
	protected static String businessEntityName = ResSystem.getConfig()
			.getProperty("Business Domain", "BusinessEntityName", "");
	/**
	 * This has no default, so it is null when unset.
	 */
	protected static String serviceNodeType = ResSystem.getConfig()
			.getProperty("Business Domain", "ServiceNodeType");
	protected static String serviceProviderCode = ResSystem.getConfig()
			.getProperty("Business Domain", "ServiceProviderCode", "");

	/*
	 * Current dispatch pattern: normal, file, topic or wsproxy.
	 * All above could be binded with any transport such as JSM, HTTP or
	 * XML/SOAP.
	 */
	protected static String serviceDispatchPattern = ResSystem.getConfig()
			.getProperty("Business Domain", "ServiceDispatchPattern", "");

	/* application registry key :RegistryName/ServiceProvider. */
	private String appRegistryKey = null;

	/**
	 * Both stay null in registry mode and until initializeSOAFactory has run in file mode.
	 */
	protected static String soaMappingFileName = null;
	protected static String soaFactoryConfigFileName = null;

	protected static AuthenticationPolicy authenticationPolicy = null;

	protected static boolean initialized = false;
}

// End of file
