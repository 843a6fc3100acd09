package com.zalroren.esb.appserver;

import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.InstanceFactoryRegistrant;

/**
 * <p/>
 * <code>DispatchPolicyRegistry</code> associates message keys with
 * dispatch policies and provides the methods that can be used to
 * register keys.
 */
public class DispatchPolicyRegistry {

    /**
     * The name of the factory holding <code>DispatchPolicy</code> registrations
     * with unique keys.  Value: <code>Dispatch Policies</code>.
     */
    public static final String DISPATCH_POLICIES_NAME = "Dispatch Policies";

    /**
     * Factory holding the registered dispatch policies.
     */
    private static InstanceFactory factory = new InstanceFactory(DISPATCH_POLICIES_NAME, 10);

    /**
     * Check to see if the specified key is already registered.
     *
     * @param key identifying key to check
     */
    public static boolean containsPolicy(String key) {
        return factory.containsKey(key);
    }

    /**
     * Returns <code>InstanceFactory</code>.
     */
    protected static InstanceFactory getFactory() {
        return factory;
    }

    /**
     * Returns <code>DispatchPolicy</code> for the specified message type.
     *
     * @param messgeKey message key for looking up the dispatch policy.
     */
    public static DispatchPolicy getDispatchPolicy(String messgeKey)
            throws DispatchPolicyException {
        DispatchPolicy policy =
                (DispatchPolicy) factory.manufactureInstance(messgeKey);
        if (policy == null) {
            throw new DispatchPolicyException(
                    "No dispatch policy registered for message: " + messgeKey);
        }
        return policy;
    }

    /**
     * Register the specified instance of <code>InstanceFactoryRegistrant</code>.
     *
     * @param instance <code>InstanceFactoryRegistrant</code> to register
     */
    public static void registerPolicy(InstanceFactoryRegistrant instance) {
        getFactory().registerObject(instance);
    }

    /**
     * Register the specified class of <code>InstanceFactoryRegistrant</code>.
     *
     * @param aClass the class to register
     */
    public static void registerPolicyClass(Class aClass) {
        getFactory().registerClass(aClass);
    }
}
