package com.zalroren.base.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Named group of classes registered under string keys; {@link #manufactureInstance}
 * makes a new instance for a key. A registered object stands for its class (a new
 * instance is made from it); it is returned itself only if its class cannot be instantiated.
 */
public class InstanceFactory {
    private final String groupName;
    private final Map<String, Object> registrations;

    public InstanceFactory(String groupName, int initialCapacity) {
        this.groupName = groupName;
        this.registrations = new HashMap<String, Object>(initialCapacity);
    }

    public synchronized void registerObject(InstanceFactoryRegistrant registrant) {
        registrations.put(registrant.getFactoryRegistrationKey(), registrant);
    }

    /**
     * Registers <code>c</code> under the key its instances give.
     */
    public void registerClass(Class<?> c) {
        InstanceFactoryRegistrant sample = (InstanceFactoryRegistrant) newInstance(c);
        if (sample != null)
            registerClass(sample.getFactoryRegistrationKey(), c);
    }

    public synchronized void registerClass(String key, Class<?> c) {
        registrations.put(key, c);
    }

    public void registerClasses(Class<?>[] classes) {
        for (int i = 0; i < classes.length; i++)
            registerClass(classes[i]);
    }

    public synchronized boolean containsKey(String key) {
        return registrations.containsKey(key);
    }

    /**
     * Returns a new instance for <code>key</code>, or null if the key is not registered
     * or the instance cannot be made.
     */
    public Object manufactureInstance(String key) {
        Object registration;
        synchronized (this) {
            registration = registrations.get(key);
        }
        if (registration == null)
            return null;
        if (registration instanceof Class)
            return newInstance((Class<?>) registration);
        try {
            return registration.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return registration;
        }
    }

    private Object newInstance(Class<?> c) {
        try {
            java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            ResSystem.getLog().reportException(e, groupName + ": cannot instantiate " + c.getName());
            return null;
        }
    }
}
