/*
 * Two-way string transform whose key is chosen by whether the caller is the client side and by the
 * channel name.
 */
package com.zalroren.soa.message.security;

import com.zalroren.soa.message.SOAException;

public interface SecurityPolicy {
	public String encrypt(String raw, boolean clientSide, String channelName) throws SOAException;
	public String decrypt(String digest, boolean clientSide, String channelName) throws SOAException;
}
