/*
 * Keeps one shared URLClassLoader that starts with no URLs and delegates to the system class
 * loader. load adds every entry of a directory at runtime, and exists reports whether a class file
 * can be found through the added URLs. Both are synchronized on the class.
 */
package com.zalroren.ua.adapter.framework.base;

import com.zalroren.base.util.StringFunctions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 类加载器。<br>
 */
public class ResClassLoader extends URLClassLoader
{
	private static ResClassLoader instance;

	static
	{
		instance = new ResClassLoader();
	}

	public ResClassLoader()
	{
		super(new URL[0], ClassLoader.getSystemClassLoader());
	}

	public static ResClassLoader getOnly()
	{
		return instance;
	}

	public static synchronized boolean exists(String clsPName)
	{
		// For example, "a.b.C" becomes "a/b/C.class". URLClassLoader.findResource searches only
		// this loader's own URLs, never its parent.
		String rName = StringFunctions.replaceAll(clsPName, ".", "/") + ".class";
		return instance.findResource(rName) != null;
	}

	public static synchronized void load(String libraryPath) throws FileNotFoundException, IOException
	{
		File dir = new File(libraryPath);
		if (dir.exists() && dir.isDirectory())
		{
			// Every entry is added, whether or not it is a jar, and calling load again adds the
			// same URLs again.
			File[] jars = dir.listFiles();
			if (jars == null)
			{
				throw new FileNotFoundException("Not found Library file in Library Directory!");
			}
			else
			{
				for (int i = 0; i < jars.length; i++)
				{
					File file = jars[i].getCanonicalFile();
					URL url = file.toURL();
					instance.addURL(url);
				}
			}
		}
		else
		{
			throw new FileNotFoundException("Library Directory not found!");
		}
	}
}
//end of class
