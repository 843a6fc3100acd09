/*
 * Polls the work directory for changed configuration files and repository library folders, and
 * reloads whatever changed. A single shared instance compares each watched file's last-modified
 * time with the time stored at its previous load, and calls the matching factory loader when they
 * differ: topic, web-service proxy, BO or BFRB mapping, factory mapping, or ACL. Library folders
 * are tracked as path-to-timestamp tables, and any new, altered or vanished file sets a flag. One
 * later step then destroys the repository class loader and has RepositoryDeployer redeploy.
 * initServices seeds the tables and deploys once; checkServices, reached through startListener,
 * repeats the checks and reloads the system configuration first.
 */
package com.zalroren.soa.deployment;

import org.apache.axis2.classloader.JarFileClassLoader;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.logs.MessageLogSplitter;
import com.zalroren.base.util.TivoliMessageLog;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.mapping.MappingFactory;
import com.zalroren.soa.message.security.ACLFactory;
import com.zalroren.soa.message.topic.TopicFactory;
import com.zalroren.soa.message.wsproxy.WSProxyFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

/**
 * Paths, load times and library tables are static, while the change flag and the tech switch
 * belong to the instance, so all work should go through getInstance.
 */
public class DeploymentListener implements SOAMessageLibraryConstants
{
	// environment ini
	private static String environmentIniPath = null;
	// configuration files
	private static String topicConfigPath = null;
	private static String wsProxyConfigPath = null;
	private static String bfrbConfigPath = null;
	private static String soaFactoryConfigPath = null;
	private static String boConfigPath = null;
	private static String aclConfigPath = null;
	private static String proxyAclConfigPath = null;
	// configuration load time
	private static long systemConfigLoadTime=0l;
	private static long topicConfigLoadTime = 0l;
	private static long wsProxyConfigLoadTime = 0l;
	private static long aclConfigLoadTime = 0l;
	private static long proxyAclConfigLoadTime = 0l;
	private static long bfrbConfigLoadTime = 0l;
	private static long soaFactoryConfigLoadTime = 0l;
	private static long boConfigLoadTime =0l;

	/**
	 * Read once, when the class initializes. loadSystemConfiguration reloads the configuration but
	 * does not refresh this field or serviceNodeType. When true, the BO, BFRB and factory mapping
	 * files are never checked.
	 */
	private static boolean useRegistryCenter =
	   ResSystem.getConfig().getBooleanProperty("Business Domain", "UseRegistryCenter", false);
	protected static String serviceNodeType	=
	   ResSystem.getConfig().getProperty("Business Domain", "ServiceNodeType");

	/**
	 * Chooses the BFRB mapping file over the BO mapping file in checkServices.
	 */
	private boolean tech = false;
	
	// ---- variable for repository ---- //
	private static final String REPOSITORY_DIR="repository";
	private static final String EXTS_DIR="exts";
	private static final String BO_LIBS_DIR="bo-libs";
	private static final String CASTOR_MODELS_DIR="castormodels";
	private static final String SRC_DIR="src";
	/**
	 * Like the other path fields, this starts null and is filled by the constructor. These null
	 * initializers must stay above the instance field, because static initializers run in textual
	 * order and would otherwise reset the paths after the constructor set them.
	 */
	private static String repositoryPath=null;
	//-------------------------------

	private static DeploymentListener instance=new DeploymentListener();

	public static DeploymentListener getInstance() {
		return instance;
	}

	public boolean isTech() {
		return tech;
	}

	public void setTech(boolean tech) {
		this.tech = tech;
	}
	
	
	/**
	 * Set by any of the four library scans when a folder differs from its previous scan. Cleared
	 * only after a redeploy in initServices or reloadIfLibsChanged.
	 */
	private boolean librariesChanged=false;

	// store the timestamps of the repository libraries
	private static Hashtable extLibTimestamps=new Hashtable();
	/**
	 * Each table maps a file path to the last-modified time seen at the latest scan of one
	 * repository folder; each scan replaces its table as a whole.
	 */
	private static Hashtable srcLibTimestamps=new Hashtable();
	private static Hashtable boLibTimestamps=new Hashtable();
	private static Hashtable castorLibTimestamps=new Hashtable();

	private DeploymentListener()
	{
		// Each path is filled only while still null, from the WorkPath and ServiceNodeName
		// settings. For example, a node named alpha watches config/alpha.acl and
		// config/alpha_proxy.acl under the work path.
		String workPath=ResSystem.getConfig().getProperty("System Environment", "WorkPath");
		String serviceNodeName = ResSystem.getConfig().getProperty("Business Domain", "ServiceNodeName");

		// -- for repository --- //
		if (repositoryPath==null)
			repositoryPath=workPath+'/'+REPOSITORY_DIR;
		// --------------------- //

		if (topicConfigPath==null)
			topicConfigPath=workPath+"/config/soatopic.xml";
		if (wsProxyConfigPath==null)
			wsProxyConfigPath=workPath+"/config/wsproxy.xml";
		if (bfrbConfigPath==null)
			bfrbConfigPath = workPath+"/config/soabfrb.xml";
		if (soaFactoryConfigPath==null)
			soaFactoryConfigPath=workPath+"/config/soafactoryconfig.xml";
		if (boConfigPath==null)
			boConfigPath=workPath+"/config/soabo.xml";
		if (aclConfigPath==null)
			aclConfigPath = workPath+"/config/"+serviceNodeName+".acl";
		if (proxyAclConfigPath==null)
			proxyAclConfigPath = workPath+"/config/"+serviceNodeName+"_proxy.acl";
		// The system ini watched by loadSystemConfiguration is whatever file ResSystem reports as
		// its configuration file.
		if (environmentIniPath==null)
			environmentIniPath =ResSystem.getConfigurationFile();
	}

	/**
	 * Load EXTS Libraries Repository
	 *
	 */
	private void loadExtLibsRepository()
	{
		String methodName="DeploymentListener::loadExtLibsRepository() - ";
		// recreate the table to avoid the case time stamp changed
		Hashtable tmpLibTimestamps=new Hashtable();
		// Entries are collected into a fresh table so that files removed from the folder drop out
		// of the tracked set after this scan.
		File extDir= new File(repositoryPath+'/'+EXTS_DIR);
		// When the folder is absent, the method returns before the swap at the end, so the
		// previous table is kept and the flag is left alone.
		if (!extDir.exists()) return;
		// listFiles returns null on an I/O error. Then nothing is compared, yet the previous table
		// is still replaced by the empty one.
		File[] fileList=extDir.listFiles();
		if (fileList!=null)
		{
			int i, size=fileList.length;
			for (i=0; i<size; i++)
			{
				File aFile=fileList[i];
				String filePath=aFile.getPath();
				Long timestamp=new Long(aFile.lastModified());
				tmpLibTimestamps.put(filePath, timestamp);
				Object obj=extLibTimestamps.get(filePath);
				// A file counts as changed when its path was not in the previous table or its
				// timestamp differs. Every changed file is logged, and none stops the loop.
				if (obj==null || ((Long)obj).compareTo(timestamp)!=0)
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "extension libs path: "+filePath);
					}
					librariesChanged=true;
				}

			}
			// The count check catches removals, which the loop cannot see. If the previous table
			// was {a.jar:100, b.jar:200} and the folder now holds only a.jar:100, no file is
			// flagged in the loop, but 1 differs from 2.
			if (size!=extLibTimestamps.size())
			{
				if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of extension libs(previous): "+extLibTimestamps.size());
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of extension libs(after reloading): "+size);
				}
				librariesChanged=true;
			}
		}

		// replace the extLibTimestamps by tmpLibTimestamps
		extLibTimestamps=tmpLibTimestamps;
	}

	/**
	 * Load SRC Libraries Repository
	 *
	 */
	private void loadSrcLibsRepository()
	{
		// Same comparison as loadExtLibsRepository, made against the src folder and
		// srcLibTimestamps.
		String methodName="DeploymentListener::loadSrcLibsRepository() - ";
		// recreate the table to avoid the case time stamp changed
		Hashtable tmpLibTimestamps=new Hashtable();
		File srcDir= new File(repositoryPath+'/'+SRC_DIR);
		if (!srcDir.exists()) return;
		File[] fileList=srcDir.listFiles();
		if (fileList!=null)
		{
			int i, size=fileList.length;
			for (i=0; i<size; i++)
			{
				File aFile=fileList[i];
				String filePath=aFile.getPath();
				Long timestamp=new Long(aFile.lastModified());
				tmpLibTimestamps.put(filePath, timestamp);
				Object obj=srcLibTimestamps.get(filePath);
				if (obj==null || ((Long)obj).compareTo(timestamp)!=0)
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "source libs path: "+filePath);
					}
					librariesChanged=true;
				}

			}
			if (size!=srcLibTimestamps.size())
			{
				if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of source libs(previous): "+srcLibTimestamps.size());
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of source libs(after reloading): "+size);
				}
				librariesChanged=true;
			}
		}

		// replace the srcLibTimestamps by tmpLibTimestamps
		srcLibTimestamps=tmpLibTimestamps;
	}

	/**
	 * Load BO Libraries Repository
	 *
	 */
	private void loadBOLibsRepository()
	{
		// Same comparison as loadExtLibsRepository, made against the bo-libs folder and
		// boLibTimestamps.
		String methodName="DeploymentListener::loadBOLibsRepository() - ";
		// recreate the table to avoid the case time stamp changed
		Hashtable tmpLibTimestamps=new Hashtable();
		File boDir= new File(repositoryPath+'/'+BO_LIBS_DIR);
		if (!boDir.exists()) return;
		File[] fileList=boDir.listFiles();
		if (fileList!=null)
		{
			int i, size=fileList.length;
			for (i=0; i<size; i++)
			{
				File aFile=fileList[i];
				String filePath=aFile.getPath();
				Long timestamp=new Long(aFile.lastModified());
				tmpLibTimestamps.put(filePath, timestamp);
				Object obj=boLibTimestamps.get(filePath);
				if (obj==null || ((Long)obj).compareTo(timestamp)!=0)
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "BO libs path: "+filePath);
					}
					librariesChanged=true;
				}

			}
			if (size!=boLibTimestamps.size())
			{
				if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of BO libs(previous): "+boLibTimestamps.size());
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of BO libs(after reloading): "+size);
				}
				librariesChanged=true;
			}
		}

		// replace the boLibTimestamps by tmpLibTimestamps
		boLibTimestamps=tmpLibTimestamps;
	}

	/**
	 * reload repository if any libraries are changed
	 *
	 */
	private void reloadIfLibsChanged()
	{
		// The current loader is cast to JarFileClassLoader and destroyed before reload builds the
		// new deployment. If the deployer has no loader yet, getClassLoader first runs
		// initServices, which deploys once on its own.
		if (librariesChanged)
		{
			((JarFileClassLoader)RepositoryDeployer.getInstance().getClassLoader()).destroy();
			RepositoryDeployer.getInstance().reload();
			librariesChanged=false;
		}
	}

	/**
	 * Load Castor Libraries Repository
	 *
	 */
	private void loadCastorLibsRepository()
	{
		// Same comparison as loadExtLibsRepository, made against the castormodels folder and
		// castorLibTimestamps.
		String methodName="DeploymentListener::loadCastorLibsRepository() - ";
		// recreate the table to avoid the case time stamp changed
		Hashtable tmpLibTimestamps=new Hashtable();
		File boDir= new File(repositoryPath+'/'+CASTOR_MODELS_DIR);
		if (!boDir.exists()) return;
		File[] fileList=boDir.listFiles();
		if (fileList!=null)
		{
			int i, size=fileList.length;
			for (i=0; i<size; i++)
			{
				File aFile=fileList[i];
				String filePath=aFile.getPath();
				Long timestamp=new Long(aFile.lastModified());
				tmpLibTimestamps.put(filePath, timestamp);
				Object obj=castorLibTimestamps.get(filePath);
				if (obj==null || ((Long)obj).compareTo(timestamp)!=0)
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "castor libs path: "+filePath);
					}
					librariesChanged=true;
				}

			}
			if (size!=castorLibTimestamps.size())
			{
				if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of castor libs(previous): "+castorLibTimestamps.size());
					DebuggingLog.printUltraDetailedInfo(methodName + "total num of castor libs(after reloading): "+size);
				}
				librariesChanged=true;
			}
		}

		// replace the castorLibTimestamps by tmpLibTimestamps
		castorLibTimestamps=tmpLibTimestamps;
	}

    private void loadTopicConfiguration()
    {
		String methodName="DeploymentListener::loadTopicConfiguration() - ";
    	File aFile = new File(topicConfigPath);
    	if (aFile.exists())
    	{
	    	// Any difference triggers a load, including a file time moved backwards. The stored
	    	// time is updated before the factory call, so if that call throws, the same file
	    	// version is not loaded again until its time changes.
	    	if (topicConfigLoadTime!=aFile.lastModified())
	    	{
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+topicConfigLoadTime);
				}
	    		topicConfigLoadTime=aFile.lastModified();
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+topicConfigLoadTime);
				}
	    		TopicFactory.getInstance().loadTopicConfiuration();
	    	}
    	}
    }

    private void loadWSProxyConfiguration()
    {
		String methodName="DeploymentListener::loadWSProxyConfiguration() - ";
    	File aFile = new File(wsProxyConfigPath);
    	if (aFile.exists())
    	{
	    	// Same timestamp rule as loadTopicConfiguration, applied to wsproxy.xml.
	    	if (wsProxyConfigLoadTime!=aFile.lastModified())
	    	{
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+wsProxyConfigLoadTime);
				}
	    		wsProxyConfigLoadTime=aFile.lastModified();
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+wsProxyConfigLoadTime);
				}
	    		WSProxyFactory.getInstance().loadConfiguration();
	    	}
    	}
    }

    private void loadACLConfiguration() throws SOAException
    {
		String methodName="DeploymentListener::loadACLConfiguration() - ";
    	File aFile = new File(aclConfigPath);
    	// Check if and when the access control list changed
    	if (aFile.exists())
    	{
	    	// The node's own ACL is loaded with the flag false; the proxy ACL below uses true.
	    	if (aclConfigLoadTime!=aFile.lastModified())
	    	{
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+aclConfigLoadTime);
				}
				aclConfigLoadTime=aFile.lastModified();
	    		if (DebuggingLog.willPrintUltraDetailedInfo())
				{
					DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+aclConfigLoadTime);
				}
	    		ACLFactory.getInstance().loadACLConfiuration(false);
	    	}
    	}

		// Only a node whose type is MB, in any letter case, also watches the proxy ACL file. Its
		// load time is tracked separately, so each file reloads only when it changes.
		if (serviceNodeType.equalsIgnoreCase("MB")) // load additional proxy ACL for MB node
		{
    		File proxyFile = new File(proxyAclConfigPath);
			if (proxyFile.exists())
			{
				if (proxyAclConfigLoadTime!=proxyFile.lastModified())
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "previous load time(proxy): "+proxyAclConfigLoadTime);
					}
					proxyAclConfigLoadTime=proxyFile.lastModified();
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "current load time(proxy): "+proxyAclConfigLoadTime);
					}
					ACLFactory.getInstance().loadACLConfiuration(true);
				}
			}
		}
    }

    private void loadBOConfiguration()
    {
		// Skipped entirely when the registry center is in use, so the stored time stays zero.
		if (!useRegistryCenter) {
	    	String methodName="DeploymentListener::loadBOConfiguration() - ";
			File aFile = new File(boConfigPath);
	    	if (aFile.exists())
	    	{
		    	if (boConfigLoadTime!=aFile.lastModified())
		    	{
		    		if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+boConfigLoadTime);
					}
					boConfigLoadTime=aFile.lastModified();
		    		if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+boConfigLoadTime);
					}
		    		MappingFactory.getInstance().loadBOConfiguration();
		    	}
	    	}
    	}
    }
    
	private void loadBFRBConfiguration() 
	{
		// Used instead of loadBOConfiguration when tech is true; it is likewise skipped under the
		// registry center.
		if (!useRegistryCenter) {
			String methodName="DeploymentListener::loadBFRBConfiguration() - ";
			File aFile = new File(bfrbConfigPath);
			if (aFile.exists()) {
				if (bfrbConfigLoadTime != aFile.lastModified()) {
					if (DebuggingLog.willPrintUltraDetailedInfo()) {
						DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+bfrbConfigLoadTime);
					}
					bfrbConfigLoadTime = aFile.lastModified();
					if (DebuggingLog.willPrintUltraDetailedInfo()) {
						DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+bfrbConfigLoadTime);
					}
					MappingFactory.getInstance().loadBFRBConfiguration();
				}
			}
		}
	}
	
    private void loadSOAFactoryConfiguration()
    {
		// Factory mapping is checked on every pass whatever tech is, unless the registry center is
		// in use.
		if (!useRegistryCenter) {
	    	String methodName="DeploymentListener::loadSOAFactoryConfiguration() - ";
			File aFile = new File(soaFactoryConfigPath);
			if (aFile.exists())
			{
				if (soaFactoryConfigLoadTime!=aFile.lastModified())
				{
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+soaFactoryConfigLoadTime);
					}
					soaFactoryConfigLoadTime=aFile.lastModified();
					if (DebuggingLog.willPrintUltraDetailedInfo())
					{
						DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+soaFactoryConfigLoadTime);
					}
		    		MappingFactory.getInstance().loadMappingConfiguration();
				}
			}
    	}
    }

	private void loadSystemConfiguration() {
		String methodName="DeploymentListener::loadSystemConfiguration() - ";
		File aFile = new File(environmentIniPath);
		if (aFile.exists())	{
			if (systemConfigLoadTime!=aFile.lastModified())	{
				if (DebuggingLog.willPrintUltraDetailedInfo())	{
					DebuggingLog.printUltraDetailedInfo(methodName + "previous load time: "+systemConfigLoadTime);
				}
				systemConfigLoadTime=aFile.lastModified();
				if (DebuggingLog.willPrintUltraDetailedInfo())	{
					DebuggingLog.printUltraDetailedInfo(methodName + "current load time: "+systemConfigLoadTime);
				}
				try {
					// Configuration is reloaded first because the message log and the
					// TivoliMessageLog are built from it. The freshly initialized log is then
					// combined with the Tivoli log in a MessageLogSplitter and installed as the
					// system log.
					ResSystem.initializeConfigurationFrom(environmentIniPath);
					ResSystem.initializeMessageLog();
					TivoliMessageLog log = new TivoliMessageLog(ResSystem.getConfig());
					ResSystem.setLog(new MessageLogSplitter(ResSystem.getLog(), log));

					DebuggingLog.getDefault().releasingCurrentLog(); 
				}
				catch (FileNotFoundException e) {
				}
			}
		}
	}

    /**
     * loads the repository libraries and deploys the repository
     *
     */
    public void initServices()
    {
		// Scanning first fills all four tables, so later checkServices passes flag only libraries
		// that change after this point. The deploy itself runs whatever the flag says.
		loadBOLibsRepository();
		loadCastorLibsRepository();
		loadExtLibsRepository();
		loadSrcLibsRepository();

		RepositoryDeployer.getInstance().reload();

		// Cleared because the scans above set it for every file on the first pass, which would
		// otherwise cause a second redeploy on the next check.
		librariesChanged=false;
    }

    /**
     * reloads changed configuration files and repository libraries
     *
     */
    public void checkServices()
    {
    	try
    	{
			// Runs before the ScheduleOn test, so that when the ini changed, the flag is read from
			// the newly loaded file.
			loadSystemConfiguration();

			// With ScheduleOn false or absent, a pass watches only the system configuration.
			if(ResSystem.getConfig().getBooleanProperty("Deployment Iterator", "ScheduleOn", false)){
				// check configuration
				loadTopicConfiguration();
				loadWSProxyConfiguration();

				if (tech) {
					loadBFRBConfiguration();
				} else {
					loadBOConfiguration();
				}
				loadSOAFactoryConfiguration();

				// Only this step declares SOAException. If it throws, the library scans and the
				// redeploy below are skipped for this pass, and the exception is reported to the
				// system log.
				loadACLConfiguration();
				// check repository
				loadBOLibsRepository();
				loadCastorLibsRepository();
				loadExtLibsRepository();
				loadSrcLibsRepository();
				// enforce to reload repository
				reloadIfLibsChanged();
			}
		}
    	catch (SOAException soa)
    	{
			ResSystem.getLog().reportException(soa, "Failed to reload configuraiton environment.");
    	}
    }

    /**
     * called by SchedulerTask
     *
     */
    public void startListener()
    {
		if (DebuggingLog.willPrintUltraDetailedInfo())
		{
			DebuggingLog.printUltraDetailedInfo("DeploymentListener::startListener() - deployment service START.");
		}

    	// One full check pass, bracketed by debug markers.
    	checkServices();

		if (DebuggingLog.willPrintUltraDetailedInfo())
		{
			DebuggingLog.printUltraDetailedInfo("DeploymentListener::startListener() - deployment service END.");
		}
    }
}
