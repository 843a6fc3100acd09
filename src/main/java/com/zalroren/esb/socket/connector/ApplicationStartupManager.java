/*
 * Base for startup managers that forwards one class or an array of classes to a supplied
 * InstanceFactory for registration.
 */
package com.zalroren.esb.socket.connector;

import com.zalroren.base.core.InstanceFactory;

public abstract class ApplicationStartupManager implements ApplicationStartupInterface {

protected void registerClass(Class c, InstanceFactory factory)
{
	factory.registerClass(c);
}
protected void registerClasses(Class[] c, InstanceFactory factory)
{
	factory.registerClasses(c);
}

}
