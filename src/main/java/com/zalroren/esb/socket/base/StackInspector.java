package com.zalroren.esb.socket.base;

/**
 * A SecurityManager that checks class access by name.
 */
public abstract class StackInspector extends SecurityManager {

	protected StackInspector() {
	}

	/**
	 * Checks whether the named class may access the caller.
	 *
	 * @param aClass name of a class trying to access the calling class
	 */
	abstract public void checkClassAccess(String aClass);
	
	/**
	 * Checks whether the named class may access the named method.
	 *
	 * @param aClass
	 * @param aMethod
	 */
	abstract public void checkClassAccessWith(String aClass, String aMethod);
	
}
