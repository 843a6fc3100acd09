/*
 * Pairs a qualified XML name with a class object through plain getters and setters; both fields
 * stay null until set.
 */
package com.zalroren.esb.soap.connector;

import javax.xml.namespace.QName;

public class AXISRegistryType {
	
	QName qName = null;

	Class stubClass = null;

	public QName getQName() {
		return qName;
	}

	public void setQName(QName name) {
		qName = name;
	}

	public Class getStubClass() {
		return stubClass;
	}

	public void setStubClass(Class stubClass) {
		this.stubClass = stubClass;
	}
	
	

}
