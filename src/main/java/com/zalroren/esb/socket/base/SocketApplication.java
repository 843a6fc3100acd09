package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResApplication;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.core.SystemInitializer;

import java.util.Vector;

/**
 * This abstract class has methods for starting and stopping the application
 * built by this framework, inherited from the standard application class but
 * with some special features.
 * 
 */
public abstract class SocketApplication extends ResApplication {
    /**
     * The set of listeners for this application.
     */
    protected static SocketListeners listeners;
    public final static String INFO_STARTUP_CODE = "SOCK01";
    public final static String INFO_SHUTDOWN_CODE = "SOCK02";
    public final static String ERROR_STARTUP_CODE = "SOCK03";
    public final static String WARNING_CODE = "SOCK04";
    public final static String ERROR_CODE = "SOCK05";
  /**
   * Add the SystemComponents to be used by this application.
   * Subclasses should override this method and add their specific components.
   *
   * @param components A Vector that is used to hold the components.
   */
  protected void addComponents(Vector components) {
    // No additional components to add, sub classes should override.
  }
  
  /**
   * Do the work of shutting down.
   */
  public void finalShutdown(int returnCode) {
    ResSystem.getLog().note("I", INFO_SHUTDOWN_CODE, "Shutdown of" + getApplicationName() + "completed.");
    super.finalShutdown(returnCode);
  }
  
  /**
   * Return the name of this application, used in log messages.
   */
  public abstract String getApplicationName();

  /**
	 * This static method enables all sub-classes to access the set of listeners.
	 * @return The set of socket listeners associated with this application.
	 */
	public static SocketListeners getListeners() {
		return listeners;
	}
	
  /**
   * Announce the beginning of the shutdown procedure.
   */
  protected void initiateShutdown(int reason) {
    ResSystem.getLog().note("I", INFO_SHUTDOWN_CODE, "Shutdown of " + getApplicationName() + " initiated.");
    super.initiateShutdown(reason);
  }
  
  /**
   * Announce that the application is starting, log the special properties for
   * this run of the application. Get the default system components and add
   * application specific components.
   */
  protected void initiateStartup() {
    super.initiateStartup();
    String userInfo = System.getProperty("user.name");
    String javaVersion = System.getProperty("java.version");
    String jvmVendor = System.getProperty("java.vendor");
    // Log that the startup process has begun
    ResSystem.getLog().note("I", INFO_STARTUP_CODE, getApplicationName() + " started by \'" + userInfo + "\' using JVM: " + jvmVendor + " version " + javaVersion);
		
		// Create the set of listeners
		listeners = new SocketListeners();

	  // Add the application specific components.
    Vector components = new Vector(50);
    addComponents(components);
    // Prepare the ResSystem class.
    if (!SystemInitializer.initialize(components, ResSystem.getConfig(), false))
    {
      ResSystem.getLog().note("E", ERROR_STARTUP_CODE, "Startup of " + getApplicationName() + " failed. Aborting.");
      abort(-1);
    }
  }
}
