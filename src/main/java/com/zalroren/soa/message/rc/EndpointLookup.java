/*
 * Resolves a provider endpoint from the registry center and caches it. On a cache miss it gets an
 * auth token from the Security service, then asks RCService for the provider of the entity and
 * service, and caches any endpoint found. The cache is one static table shared by every caller and
 * emptied only by clearCache.
 */
package com.zalroren.soa.message.rc;

import java.util.Hashtable;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.soa.message.SOAException;

/**
 * Looks up the endpoint of a service provider in the registry center: logs in to its Security
 * service for a token, then asks its RCService for the provider of businessEntityName/serviceName.
 * Endpoints are cached until clearCache() (called by SynchronizationPolicy on each refresh).
 */
public class EndpointLookup {

    private static Hashtable<String, String> cache = new Hashtable<String, String>();

    public static String getServiceEndpoint(String userName, String password, String businessEntityName,
            String serviceName) throws SOAException {
        // The key joins all four arguments with '|', so each user and password pair caches its own
        // endpoints, e.g. "u|p|Bank|Quote".
        String key = userName + "|" + password + "|" + businessEntityName + "|" + serviceName;
        String endpoint = cache.get(key);
        if (endpoint != null)
            return endpoint;

        try {
            SecurityStub.GetAuthToken request = new SecurityStub.GetAuthToken();
            request.setUserName(userName);
            request.setPassword(password);
            // The Security service address is the registry center URI plus "/services/Security"; a
            // new token is fetched on every cache miss.
            SecurityStub.AuthToken token = new SecurityStub(RCService.getConfigurationContext(), RCService.getRegistryCenterURI() + "/services/Security")
                    .getAuthToken(request);
            if (token == null || token.getToken() == null)
                throw SOAException.forSecurityError("no token for user " + userName);

            RCServiceStub.Provider provider = RCService.getStub().getServiceProvider(token.getToken(),
                    businessEntityName, serviceName);
            // Returns null without caching, so a later call asks the registry again.
            if (provider == null || provider.getEndpoint() == null)
                return null;
            endpoint = provider.getEndpoint();
        } catch (SOAException e) {
            // The missing-token error is rethrown unchanged, so the catch-all below does not turn
            // it into a communication error.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged when detailed debugging is on, then raised as a
            // communication error carrying the cause's message.
            if (DebuggingLog.willPrintDetailedInfo())
                DebuggingLog.printDetailedInfo("EndpointLookup::getServiceEndpoint() - " + businessEntityName + "/"
                        + serviceName + " failed: " + e);
            throw SOAException.forCommunicationError("registry center lookup of " + businessEntityName + "/"
                    + serviceName + " failed: " + e.getMessage());
        }
        // Only non-null endpoints get here; they stay cached until clearCache.
        cache.put(key, endpoint);
        return endpoint;
    }

    public static void clearCache() {
        cache.clear();
    }
}
