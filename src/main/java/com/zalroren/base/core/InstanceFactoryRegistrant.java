package com.zalroren.base.core;

/**
 * Something that can be registered in an {@link InstanceFactory} under its own key.
 */
public interface InstanceFactoryRegistrant {
    String getFactoryRegistrationKey();
}
