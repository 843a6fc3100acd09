/*
 * Builds a class loader over the repository folder under the configured work path. checkServices
 * gathers URLs for the bo-libs, src, exts and castormodels subfolders into classpathEntries; each
 * entry is the folder itself plus the .jar files directly inside it. update then turns the list
 * into a JarFileClassLoader and hands it to the RepositoryDeployer. Missing folders are skipped,
 * and a malformed URL in one folder is logged while the remaining folders still load. The order of
 * the load calls fixes the order of URLs the loader searches.
 */
package com.zalroren.soa.deployment;

import org.apache.axis2.classloader.JarFileClassLoader;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

public class DeployRepository
{
	/**
	 * Holds URL objects, appended by the load methods and read by update in insertion order.
	 */
	private ArrayList classpathEntries = new ArrayList();

	private static final String REPOSITORY_FOLDER = "repository";
	private static final String EXTS_FOLDER = "exts";	
	private static final String BO_LIBS_FOLDER = "bo-libs";
	private static final String CASTOR_MODELS_FOLDER = "castormodels";
	private static final String SRC_FOLDER = "src";

	/**
	 * Resolved once when the class is loaded, from WorkPath in the "System Environment" config
	 * section plus "/repository"; for example a WorkPath of /opt/work gives /opt/work/repository.
	 */
	private static File workPath =
		new File(
			ResSystem.getConfig().getProperty("System Environment", "WorkPath")
				+ "/"
				+ REPOSITORY_FOLDER);
		
	private RepositoryDeployer deployer = null;
	
	public DeployRepository(RepositoryDeployer pDeployer)
	{
		deployer = pDeployer;
	}
	
	/**
	 * Returns whether the folder exists, and only in that case adds its URL and the URL of each
	 * entry whose name ends in ".jar". File.toURL can throw MalformedURLException, which the
	 * callers catch.
	 */
	private static boolean addDirectoryUrls(ArrayList plist, final File dir) throws MalformedURLException
	{
		// The existence check and the listing run under doPrivileged, so under a security manager
		// they use this code's permissions rather than its callers'.
		Boolean exist = (Boolean)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()	
			{
				return Boolean.valueOf(dir.exists());
			}
		});
		
		if (exist)
		{
			plist.add(dir.toURL());
	
			File[] lfiles= (File[])AccessController.doPrivileged(new PrivilegedAction()
			{
				public Object run()	
				{
					return dir.listFiles();
				}
			});
			
			// Only one level is scanned: an exts folder holding a.jar, b.txt and lib/c.jar adds
			// exts/ and a.jar, but not c.jar.
			for (int i = 0; i < lfiles.length; i++)
			{
				File file = lfiles[i];
				if (file.getName().endsWith(".jar"))
				{
					plist.add(file.toURL());
				}
			}			
		}
		return exist;		
	}
	
	private void loadExts()
	{
		try
		{
			File f = new File(workPath,EXTS_FOLDER);
			if (!addDirectoryUrls(classpathEntries, f))
			{
				f = new File(workPath,EXTS_FOLDER);
				addDirectoryUrls(classpathEntries, f);
			}
		}
		catch (MalformedURLException mue)
		{
			ResSystem.getLog().reportException(mue, mue.getLocalizedMessage());
		}			
	}

	private void loadCastorModels()
	{
		try
		{
			File f = new File(workPath,CASTOR_MODELS_FOLDER);
			if (!addDirectoryUrls(classpathEntries, f))
			{
				f = new File(workPath,CASTOR_MODELS_FOLDER);
				addDirectoryUrls(classpathEntries, f);
			}
		}
		catch (MalformedURLException mue)
		{
			ResSystem.getLog().reportException(mue, mue.getLocalizedMessage());
		}			
	}

	private void loadSrc()
	{
		try
		{
			File f = new File(workPath,SRC_FOLDER);
			if (!addDirectoryUrls(classpathEntries, f))
			{
				f = new File(workPath,SRC_FOLDER);
				addDirectoryUrls(classpathEntries, f);
			}
		}
		catch (MalformedURLException mue)
		{
			ResSystem.getLog().reportException(mue, mue.getLocalizedMessage());
		}			
	}

	private void loadBoLibs()
	{
		try
		{
			if (DebuggingLog.willPrintUltraDetailedInfo())
			{
				DebuggingLog.printUltraDetailedInfo("DeployRepository::loadboLibs() - " + workPath + "/*");
			}			
			File f = new File(workPath,BO_LIBS_FOLDER);
			if (!addDirectoryUrls(classpathEntries, f))
			{
				f= new File(workPath,BO_LIBS_FOLDER);
				addDirectoryUrls(classpathEntries, f);
			}
		}
		catch (MalformedURLException mue)
		{
			ResSystem.getLog().reportException(mue, mue.getLocalizedMessage());
		}			
	}
	
	public void update()
	{
		if (DebuggingLog.willPrintUltraDetailedInfo())
		{
			DebuggingLog.printUltraDetailedInfo("DeployRepository::update() - START.");
		}
		
		int size = classpathEntries.size();
		// The array is sized from the list before copying, so the loader gets the URLs in the same
		// order they were added.
		final URL[] urls = new URL[size];
		for (int i = 0; i < classpathEntries.size(); i++)
		{
			urls[i] = (URL)classpathEntries.get(i);
			if (DebuggingLog.willPrintUltraDetailedInfo())
			{
				DebuggingLog.printUltraDetailedInfo("DeployRepository::update() - " + urls[i].toString());
			}
		}		
		URLClassLoader ucl = (URLClassLoader)AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				// Here this is the anonymous action, and its class loader becomes the parent of
				// the new loader.
				return new JarFileClassLoader(urls, this.getClass().getClassLoader());
			}
		});		
		// Each update gives the deployer a new loader that replaces the previous one.
		this.deployer.setClassLoader(ucl);	
		
		if (DebuggingLog.willPrintUltraDetailedInfo())
		{
			DebuggingLog.printUltraDetailedInfo("DeployRepository::update() - END.");
		}		
	}
	
	public void checkServices()
	{
		// should be clean-up classpathEntries;
		loadBoLibs();
		loadSrc();
		loadExts();
		loadCastorModels();
		// Runs last so the new loader includes the URLs that the four load calls just added.
		update();
	}
}
