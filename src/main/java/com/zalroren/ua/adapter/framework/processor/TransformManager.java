/*
 * Runs an XSLT stylesheet over an XML string and returns the output as a string. The stylesheet is
 * picked by transform ID as basePath/ID.xsl, where basePath is read once from configuration when
 * the class loads. During the transform the thread's context class loader is swapped for the
 * system loader and restored afterwards. Any failure is logged and rethrown as a data-format
 * TransformException.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.ua.adapter.common.AdapterConstants;
import com.zalroren.ua.adapter.exceptions.TransformException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TransformManager implements AdapterConstants
{
	private static String basePath = null;
	static {
		// The two properties are concatenated with no separator between them, so WorkPath must
		// already end in one if TransformDefinedURI does not start with one.
		basePath = ResSystem.getConfig().getProperty("System Environment", "WorkPath")
		+ ResSystem.getConfig().getProperty("Adapter Environment", "TransformDefinedURI");
	}
	

	/**
	 * For basePath "/work/xsl" and ID "ORD" this gives "/work/xsl" + File.separator + "ORD.xsl",
	 * i.e. "/work/xsl/ORD.xsl" on Unix.
	 */
	private static String buildXslPath(String transformID){
		StringBuffer xslPath = new StringBuffer(basePath);
		xslPath.append(File.separator);
		xslPath.append(transformID);
		xslPath.append(".xsl");
		return xslPath.toString();
	}

	private static StreamSource loadStylesheet(String transformID) {
		String xslPath = buildXslPath(transformID);
		String displayName = "TransformManager::transform() - ";
		DebuggingLog.printInformation(displayName + "---------- Path:" + xslPath);
		// The file is not opened here; a missing stylesheet only surfaces when newTransformer
		// reads it, inside transform's catch block.
		return new StreamSource(xslPath);
	}
	public static String transform(String transformID, String data) throws TransformException
	{
		String displayName = "TransformManager::transform() - ";
		DebuggingLog.printInformation(displayName + "---------- START");

		StringWriter writer = new StringWriter();
		// The original loader is saved so the finally block can restore it whether or not the
		// transform succeeds.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		try {
			StreamSource source = loadStylesheet(transformID);		
			// the transformer factory is looked up through the system class loader
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			
			// A new factory and compiled Transformer are created on each call; nothing is cached
			// between calls.
			Transformer t = TransformerFactory.newInstance().newTransformer(source);
				
			StreamSource stream = new StreamSource( new StringReader( data ) );
			DebuggingLog.printInformation(displayName + "----------before trans:"+data);
			t.transform( stream,	new StreamResult( writer ) );
			
		} catch (Exception e ){
			String errorMessage = displayName
				+ "failed to do transforming between SOA Object and BO with transform ID: "
				+ transformID;
			ResSystem.getLog().reportException(e, errorMessage);
			
			// Only the message of the caught exception is kept, and the data-format code is used
			// even when the stylesheet itself is at fault.
			throw new TransformException(e.getMessage(), TransformException.TRANSFORM_DATA_FORMAT_ERROR) ;
		} finally {
			Thread.currentThread().setContextClassLoader(classLoader);
		}

		String result = writer.toString();
			DebuggingLog.printInformation(displayName + "----------after trans:" + result);
			DebuggingLog.printInformation(displayName + "---------- END");

		return result;
	}
}
