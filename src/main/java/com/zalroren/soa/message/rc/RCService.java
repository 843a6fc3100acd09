package com.zalroren.soa.message.rc;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;

/**
 * Access to the registry center ("Resource Center"), the server that keeps the SOA factory
 * configuration and the BFRB/BO mappings of each service. The center is reached as a web service
 * at [Synchronization Policy] RegistryCenterURI + "/services/RCService".
 * Each call returns the configuration's XML, or null when the center has none.
 */
public class RCService {

    public static final String SECTION = "Synchronization Policy";

    /** Base address of the registry center, e.g. http://127.0.0.1:18100 */
    public static String getRegistryCenterURI() {
        return ResSystem.getConfig().getProperty(SECTION, "RegistryCenterURI", "http://127.0.0.1:8080").trim();
    }

    private static org.apache.axis2.context.ConfigurationContext configurationContext = null;

    /** The Axis2 client context all calls to the registry center share. */
    protected static synchronized org.apache.axis2.context.ConfigurationContext getConfigurationContext()
            throws Exception {
        if (configurationContext == null)
            configurationContext = org.apache.axis2.context.ConfigurationContextFactory
                    .createConfigurationContextFromFileSystem(null, null);
        return configurationContext;
    }

    protected static RCServiceStub getStub() throws Exception {
        return new RCServiceStub(getConfigurationContext(), getRegistryCenterURI() + "/services/RCService");
    }

    public static String getSoaMessageFactoryConfiguration(String businessEntityName, String serviceName)
            throws Exception {
        if (DebuggingLog.willPrintDetailedInfo())
            DebuggingLog.printDetailedInfo("RCService::getSoaMessageFactoryConfiguration() - "
                    + businessEntityName + "/" + serviceName);
        return getStub().getSoaMessageFactoryConfiguration(businessEntityName, serviceName);
    }

    public static String getSoaXMLMappingConfigurations(String businessEntityName, String serviceName)
            throws Exception {
        if (DebuggingLog.willPrintDetailedInfo())
            DebuggingLog.printDetailedInfo("RCService::getSoaXMLMappingConfigurations() - "
                    + businessEntityName + "/" + serviceName);
        return getStub().getSoaXMLMappingConfigurations(businessEntityName, serviceName);
    }

    public static String getSoaBOMappingConfigurations(String businessEntityName, String serviceName)
            throws Exception {
        if (DebuggingLog.willPrintDetailedInfo())
            DebuggingLog.printDetailedInfo("RCService::getSoaBOMappingConfigurations() - "
                    + businessEntityName + "/" + serviceName);
        return getStub().getSoaBOMappingConfigurations(businessEntityName, serviceName);
    }
}
