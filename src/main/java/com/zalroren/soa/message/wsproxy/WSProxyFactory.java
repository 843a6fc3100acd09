/*
 * Loads one shared web service proxy configuration on first use and answers lookups against it.
 * Castor unmarshals the configuration from config/wsproxy.xml under the configured work path.
 * Callers take the single factory from getInstance and then call resolveEndpoint or findHeader.
 * Both go through getConfiguration, so the file is parsed by whichever lookup comes first, and
 * both match an entry only when its in-address equals the request URI exactly. If loading fails,
 * the configuration stays null, both lookups return null, and the next call tries to load the file
 * again.
 */
package com.zalroren.soa.message.wsproxy;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.DESEncryption;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.ws.Headers;
import com.zalroren.soa.message.castormodels.ws.ServiceProviderConfig;
import com.zalroren.soa.message.castormodels.ws.WSProxy;
import com.zalroren.soa.message.castormodels.ws.WSProxyConfiguration;
import com.zalroren.soa.message.rc.EndpointLookup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * The web service proxy configuration, read from the wsproxy.xml configure file.
 */

public class WSProxyFactory {

    /**
     * Provider type value that makes resolveEndpoint ask the endpoint lookup service rather than
     * return the entry's fixed out-address; it is compared ignoring case.
     */
    private static final String SERVICE_PROVIDER_TYPE = "3";
    private static WSProxyFactory instance = null;

    /**
     * Null until a load succeeds, and still null after a failed one.
     */
    private WSProxyConfiguration configuration = null;
    /**
     * Computed on the first load only and reused by any later reload.
     */
    private String configPath = null;

    public static WSProxyFactory getInstance() {
        // Double-checked test, so the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (WSProxyFactory.class) {
                if (instance == null) {
                    instance = new WSProxyFactory();
                }
            }
        }
        return instance;
    }

    /*
     * lazy initialization
     */
    public WSProxyConfiguration getConfiguration() {
        // The load runs under the class lock, so concurrent first callers parse the file once; a
        // failed load leaves this null, so every later call tries again.
        if (configuration == null) {
            synchronized (WSProxyFactory.class) {
                if (configuration == null) {
                    instance.loadConfiguration();
                }
            }
        }

        return configuration;
    }

    // private constructor
    private WSProxyFactory() {
    }

    /*
     * get the Proxy server configuration from configure file.
     */
    public void loadConfiguration() {
        String logPrefix = "WSProxyFactory::loadWSProxyConfiguration() - ";

        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(logPrefix + "START.");
        }

        // The path is built once, for example a WorkPath of /opt/app gives
        // /opt/app/config/wsproxy.xml.
        if (configPath == null) {
            configPath = ResSystem.getConfig().getProperty("System Environment", "WorkPath")
                    + "/config/wsproxy.xml";
        }

        FileReader fr = null;
        BufferedReader br = null;

        try {
            File file = new File(configPath);
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            // On success the whole configuration is replaced. On a caught parse, validation or
            // missing-file error the old value is kept and the error is only logged, never thrown
            // to the caller.
            configuration = WSProxyConfiguration.unmarshal(br);
        } catch (MarshalException e) {
            ResSystem.getLog().reportException(e,
                    "wsproxy configuration file is corrupted, failed in parsing...");
        } catch (ValidationException e) {
            ResSystem.getLog().reportException(e,
                    "wsproxy configuration file is corrupted, failed in parsing...");
        } catch (FileNotFoundException e) {
            ResSystem.getLog().reportException(e,
                    "cannot found wsproxy configuration file with full path name: " + configPath);
        } finally {
            // Both readers are closed even after a failure, and errors while closing are ignored.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    br = null;
                }
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    fr = null;
                }
            }
        }

        if (DebuggingLog.willPrintDetailedInfo()) {
            DebuggingLog.printDetailedInfo(logPrefix + "END.");
        }
    }

    /**
     * Resolve the request url and get the service endpoint etc.
     */
    public String resolveEndpoint(String requestUri) throws SOAException {
        // Null here means the configuration could not be loaded; the null at the end means no
        // entry matched.
        if (getConfiguration() == null) {
            return null;
        }

        WSProxy wSProxy = null;
        for (int i = 0; i < getConfiguration().getWSProxyCount(); i++) {
            wSProxy = getConfiguration().getWSProxy(i);

            // Only the first entry whose in-address equals the URI, with case counting, decides
            // the result; later entries with the same address are never reached.
            if (wSProxy.getInAddress().equals(requestUri)) {

                if ((SERVICE_PROVIDER_TYPE).equalsIgnoreCase(wSProxy.getServiceProviderType())) {
                    ServiceProviderConfig serviceProviderConfig = wSProxy.getServiceProviderConfig();

                    String serviceProviderBusinessEntityName = serviceProviderConfig.getBusinessEntityName();
                    String serviceProviderServiceName = serviceProviderConfig.getServiceName();

                    // The stored password is decrypted with the PasswdKey property before the
                    // lookup, and a missing key makes getPasswordKey throw a configuration
                    // SOAException.
                    String endpoint = EndpointLookup.getServiceEndpoint(
                            serviceProviderConfig.getUserName(),
                            DESEncryption.unencrypt16(serviceProviderConfig.getUserPassword(),
                                    getPasswordKey()), serviceProviderBusinessEntityName,
                            serviceProviderServiceName);

                    DebuggingLog.printDetailedInfo("the request uri is::" + requestUri
                            + ",serviceprovider url is::" + endpoint);

                    return endpoint;

                } else {
                    // Every other provider type returns the statically configured out-address.
                    return wSProxy.getOutAddress();
                }
            }

        }

        return null;
    }

    // key used to decrypt the service provider password, [Synchronization Policy] PasswdKey
    private String getPasswordKey() throws SOAException {
        // The key is read from configuration on every resolve that needs it and is not cached.
        String key = ResSystem.getConfig().getProperty("Synchronization Policy", "PasswdKey");
        if (key == null) {
            throw SOAException.forConfigurationError(
                    "[Synchronization Policy] PasswdKey is not set, cannot decrypt the service provider password.");
        }
        return key;
    }

    /**
     * find the special header for a webservice endpoint
     * 
     * @param requestUri
     * @param headerType
     */
    public Headers findHeader(String requestUri, String headerType) {

        if (getConfiguration() == null) {
            return null;
        }

        WSProxy wSProxy = null;
        Headers[] headers;

        for (int i = 0; i < getConfiguration().getWSProxyCount(); i++) {

            wSProxy = getConfiguration().getWSProxy(i);

            // Unlike resolveEndpoint, the scan goes on past a matching entry that lacks the wanted
            // header, so later entries with the same in-address are searched as well.
            if (wSProxy.getInAddress().equals(requestUri)) {
                headers = wSProxy.getHeaders();

                for (int k = 0; k < headers.length; k++) {
                    // Header types are matched ignoring case, and the first match is returned.
                    if (headers[k].getType().equalsIgnoreCase(headerType)) {
                        return headers[k];
                    }
                }
            }
        }

        return null;
    }
}
