package com.zalroren.soa.deployment;

/**
 * Encapsulates the JarFileClassLoader that loads jar files from the
 * repository directory.  This class is used as a singleton so that
 * it is guaranteed only one instance of the deployer exists.
 *
 */
public class RepositoryDeployer
{
	private static RepositoryDeployer instance=new RepositoryDeployer();
	
    private ClassLoader classLoader=null;

	public static RepositoryDeployer getInstance()
	{
		return instance;
	}

	public ClassLoader getClassLoader()
	{
		// Initialize the service if it has not already been
	    // initialized.
	    
	    if (classLoader == null)
	    {
	      synchronized (RepositoryDeployer.class)
	      {
	        if (classLoader == null)
	        {
	          DeploymentListener.getInstance().initServices();
	        }
	      }
	    }
	    
		return classLoader;
	}

	public void setClassLoader(ClassLoader aClassLoader)
	{
		this.classLoader=aClassLoader;
	}

	/**
	 * Redeploy the repository
	 * 
	 */
	public void reload()
	{
		DeployRepository deployRepository = new DeployRepository(this);
		deployRepository.checkServices();
	}
}
