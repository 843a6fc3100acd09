/*
 * Deletes the file at the path given to setPath when run, and does nothing if nothing exists
 * there.
 */
package com.zalroren.ua.startup;

import java.io.File;

public class EnvironmentRecycle implements Runnable {

	private String path = "";
	
	
	protected String getPath() {
		return path;
	}

	protected void setPath(String path) {
		this.path = path;
	}

	public void run() {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

}
