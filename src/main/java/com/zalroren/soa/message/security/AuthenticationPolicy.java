/*
 * Contract for checking a caller by IP address and access key level, optionally with an extra
 * authentication object.
 */
package com.zalroren.soa.message.security;

import com.zalroren.soa.message.SOAException;

public interface AuthenticationPolicy {
	public String authenticate(String accessorIP, String accessKeyLevel) throws SOAException;
	public String authenticate(Object authObject, String accessorIP, String accessKeyLevel) throws SOAException;
}
