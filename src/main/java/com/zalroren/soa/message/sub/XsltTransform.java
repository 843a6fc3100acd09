package com.zalroren.soa.message.sub;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.logs.DebuggingLog;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms a message string with an xsl file found in the $WorkPath$/repository/xsls directory, named after
 * the transform name. If the file cannot be found, the message is returned unchanged; a failed transform
 * throws an IllegalStateException.
 * 
 */
public class XsltTransform implements ITransform {
	/**
	 * holds the file extension name of which is ".xsl"
	 */
	public static final String XSL_EXTENSION = ".xsl";

	/**
	 * transform directory
	 */
	private static String transformDirectory = ResSystem.getConfig().getProperty(
			"System Environment", "WorkPath")
			+ "/repository/xsls";

	/**
	 * transform name of which is a xsl file name without extension name
	 */
	private String transName;

	/**
	 * @return the transName
	 */
	public String getTransName() {
		return transName;
	}

	/**
	 * @param transName the transName to set
	 */
	public void setTransName(String transName) {
		this.transName = transName;
	}

	/**
	 * resolve the full file path name using the given exchange ID
	 * 
	 * @param exchangeId -
	 *            the exchange ID
	 * @return file path name
	 */
	private static String resolveTransformPath(String exchangeId) {
		// The file name is the transform name plus ".xsl" under the configured directory, e.g.
		// transName "orderIn" gives <WorkPath>/repository/xsls/orderIn.xsl. A null name is
		// appended as the text "null".
		StringBuffer buf = new StringBuffer(transformDirectory);
		buf.append(File.separator);
		buf.append(exchangeId);
		buf.append(XSL_EXTENSION);

		return buf.toString();
	}

	/**
	 * Returns originalStr unchanged when no xsl file exists for the transform name. Any failure
	 * while compiling or applying the stylesheet is logged and rethrown as IllegalStateException.
	 */
	protected String transform(String originalStr) {
		String prefix = "XsltTransform::transform() - ";
		DebuggingLog.printDetailedInfo(prefix + "---------- START");

		StringWriter retWriter = new StringWriter();
		try {
			String transformFileName = resolveTransformPath(getTransName());
			File transformFile = new File(transformFileName);
			if (!transformFile.exists()) {
				DebuggingLog.printDetailedInfo(prefix + "----------no found transform file("
						+ transformFileName + "), tranform end.");
				return originalStr;
			}

			// TransformerFactory.newInstance() finds its implementation through the context class
			// loader. It is switched to the system loader for the lookup and restored in the
			// finally block, even when the transform throws.
			ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			try {
				Source xsltSource = new StreamSource(transformFileName);
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// keep the message from loading external DTDs or entities
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				Transformer transformer = transformerFactory.newTransformer(xsltSource);
				transformer.transform(new StreamSource(new StringReader(originalStr)),
						new StreamResult(retWriter));
			} finally {
				Thread.currentThread().setContextClassLoader(originalLoader);
			}
		} catch (Exception e) {
			// This also covers failures from the factory and from path resolution. The transform
			// name is kept in the message to identify the stylesheet.
			String errMsg = prefix + "failed to do transforming between SOA Object and BO with"
					+ " transform ID: " + transName;
			ResSystem.getLog().reportException(e, errMsg);
			throw new IllegalStateException(errMsg, e);
		}

		DebuggingLog.printDetailedInfo(prefix + "---------- END");

		return retWriter.toString();
	}

	/**
	 * Transform the message string before it is marshalled.
	 */
	public String transformBeforeMarshal(String origSoaRequest) {
		String prefix = "XsltTransform::transformBeforeMarshal() - ";

		DebuggingLog.printDetailedInfo(prefix + "---------- START");

		String retStr = transform(origSoaRequest);

		DebuggingLog.printDetailedInfo(prefix + "---------- END");

		return retStr;
	}

	/**
	 * Returns the filtered response unchanged.
	 */
	public Object transformAfterFilter(Object origProdResonse) {
		return origProdResonse;
	}
}
