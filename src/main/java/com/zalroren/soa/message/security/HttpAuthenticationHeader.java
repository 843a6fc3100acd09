/*
 * Serializable holder pairing a URI with a UsernameToken. Serializing it succeeds only if the held
 * UsernameToken is itself serializable or null.
 */
package com.zalroren.soa.message.security;

import com.zalroren.soa.message.castormodels.base.UsernameToken;

import java.io.Serializable;

public class HttpAuthenticationHeader implements Serializable {
	/**
	 * Fixed so that serialized forms stay readable after recompiling.
	 */
	private static final long serialVersionUID = -4853023857080431701L;
	
	private String	uri;
	private UsernameToken usernameToken;
	
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public UsernameToken getUsernameToken() {
		return usernameToken;
	}

	public void setUsernameToken(UsernameToken usernameToken) {
		this.usernameToken = usernameToken;
	}
}
