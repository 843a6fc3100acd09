/*
 * Holds serializable user credentials (a user name, password, nonce and creation value) as plain
 * properties with no validation.
 */
package com.zalroren.soa.proxy;

import java.io.Serializable;

public class UserToken implements Serializable {
	private static final long serialVersionUID = 2630920328806661673L;
	public static final String ANONYMOUS_USER_NAME = "anonymous";
	/**
	 * A new token starts as the anonymous user, and every other field stays null until it is set.
	 */
	private String userName = ANONYMOUS_USER_NAME;
	private String password = null;
	private String nonce = null;
	private String created = null;

	
	public String getNonce() {
		return nonce;
	}
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String uid) {
		this.userName = uid;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String psw) {
		this.password = psw;
	}
	
	
	
}
