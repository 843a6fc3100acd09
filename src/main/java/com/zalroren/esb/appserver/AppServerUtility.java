/*
 * Handles a utility request sent as XML. The text of the ConfigData element is read as
 * "section,key,value": the value either becomes that config property or, when it is SHUTDOWN, a
 * shutdown control file is created at the path stored under that section and key. Success and
 * failure are both logged, and process returns null. init and shutdown do nothing.
 */
package com.zalroren.esb.appserver;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.esb.appserver.common.AutomationAppProcessor;
import com.zalroren.esb.base.AccessProfile;

import java.io.File;
import java.util.StringTokenizer;

public class AppServerUtility implements AutomationAppProcessor {

	public void init(String[] args) throws Exception	{
	}

	public String process(String requestData,
	                      String[] args,
	                      AccessProfile accessProfile)	{
		if (DebuggingLog.willPrintUltraDetailedInfo())	{
			DebuggingLog.printUltraDetailedInfo("AppServerUtility::process()");
		}

		String requestName = null;

		try	{
		    XmlFragmentParser parser = new XmlFragmentParser();
			parser.setStringTags("ConfigData");
			parser.parseDocument(requestData);
			requestName = parser.getStringValue();

			if (null == requestName)    {
			    throw new Exception ("ConfigData node not found");
			}

			// expected format: section,key,value
			StringTokenizer tokenizer = new StringTokenizer(requestName,",");
			// StringTokenizer skips empty tokens, so "A,,B" yields two tokens and is rejected, as
			// is any value that itself contains a comma; "Server,StopFile,SHUTDOWN" yields three.
			if (tokenizer.countTokens() != 3)	{
			    throw new Exception("Incorrect parameters passed");
			}

			String section = (String) tokenizer.nextElement();
			String key = (String) tokenizer.nextElement();
			String query = (String) tokenizer.nextElement();

			if (query.equalsIgnoreCase("SHUTDOWN"))	{
			    File shutdownFile = new File(ResSystem.getConfig().getProperty(section,key,""));
				// createNewFile returns false if the file already exists, so a repeated shutdown
				// request is logged as a warning.
				if (!shutdownFile.createNewFile())	{
					throw new Exception("Unable to create shutdown control file");
				}
			}	else	{
			    ResSystem.getConfig().setProperty(section,key,query);
			}

			ResSystem.getLog().note("I",
					                "MQAPSV05",
					                "Utility request processed (" +
					                requestName + ").");

		} catch (Exception ex)	{
		    // requestName is still null here if parsing failed before it was assigned.
		    ResSystem.getLog().note("W",
							        "MQAPSV04",
							        "Unable to complete utility request ("
							        + requestName + ") ["
							        + ex.getMessage() + "].");
		}

		return null;
	}

	public void shutdown()	{
	}
}
