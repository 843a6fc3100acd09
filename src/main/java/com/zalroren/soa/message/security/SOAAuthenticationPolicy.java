/*
 * Maps an access key level to a check carried out by the shared ACLFactory. Level zero passes with
 * no check and level one checks the caller's IP only. Levels two and three need a username token
 * with a non-empty password, taken from a SoaHeader or an HttpAuthenticationHeader. Level three
 * also requires the request URI to be one of the user's services, and any other level is a
 * security error.
 */
package com.zalroren.soa.message.security;

import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

public class SOAAuthenticationPolicy implements AuthenticationPolicy, SOAMessageLibraryConstants{

	/**
	 * Only level one is accepted, because no token is available here; any other level throws
	 * rather than falling back to an IP check.
	 */
	public String authenticate(String accessorIP, String accessKeyLevel)
			throws SOAException {
		
		if (!LEVEL_ONE.equals(accessKeyLevel)) {
			throw SOAException.forSecurityError("Access control level: " + accessKeyLevel + " is mismatched" +
												" while authenticated by access IP. Pls check configuration.");
		}
		
		return authenticateByIp(accessorIP);
	}
	public String authenticate(Object authObject, String accessorIP, String accessKeyLevel)
			throws SOAException {
		HttpAuthenticationHeader header = null;
		UsernameToken	usernameToken = null;
		String			uri = null;
		
		// Levels zero and one are settled before authObject is inspected, so for them it may be
		// null or of any type.
		if (LEVEL_ZERO.equals(accessKeyLevel)) return CODE_ZERO;
		if (LEVEL_ONE.equals(accessKeyLevel)) return authenticate(accessorIP, accessKeyLevel);
		
		// The URI and token come from a SoaHeader when one is given; any other object must be an
		// HttpAuthenticationHeader, otherwise header stays null and the missing-token error is
		// thrown.
		if (authObject instanceof SoaHeader) {
			SoaHeader	soaHeader = (SoaHeader)authObject;
			
			if (soaHeader.getSecurity() == null ||
				soaHeader.getSecurity().getUsernameToken() == null) {
				throw SOAException.forSecurityError(
						"User name/password token missing while access control level is " +
						accessKeyLevel + " .");					
			}
			uri = soaHeader.getURI();
			usernameToken = soaHeader.getSecurity().getUsernameToken();
		} else {
			if (authObject instanceof HttpAuthenticationHeader) {
				header = (HttpAuthenticationHeader)authObject;
			}
			
			if (header == null || header.getUsernameToken() == null) {
				throw SOAException.forSecurityError(
						"User name/password token missing while access control level is " +
						accessKeyLevel + " .");
			}
			
			uri = header.getURI();
			usernameToken = header.getUsernameToken();
		}
		
		// A null or empty password fails here with a level-specific message before ACLFactory is
		// called.
		if (LEVEL_TWO.equals(accessKeyLevel)) {
			if (StringFunctions.isNullOrEmpty(usernameToken.getPassword())) {
				throw SOAException.forSecurityError("Password in UsernameToken can't " +
					"be null/empty when access authentication level is 2 .");
			}
			return authenticateByToken(usernameToken, accessorIP);
		}
		
		if (LEVEL_THREE.equals(accessKeyLevel)) {
			if (StringFunctions.isNullOrEmpty(usernameToken.getPassword())) {
				throw SOAException.forSecurityError("Password in UsernameToken can't " +
					"be null/empty when access authentication level is 3 .");
			}
			return authenticateByTokenAndUri(usernameToken, uri, accessorIP);
		}
		
		// Reached only for a level other than zero to three, after a token has been found.
		throw SOAException.forSecurityError("Access Control level(" + accessKeyLevel + ") is not supported.");
	}
	private String authenticateByIp(String accessorIp) throws SOAException {
		return ACLFactory.getInstance().authenticate(accessorIp);
	}
	private String authenticateByToken(UsernameToken usernameToken, String accessorIp) throws SOAException {
		return ACLFactory.getInstance().authenticate(usernameToken, accessorIp);
	}
	private String authenticateByTokenAndUri(UsernameToken usernameToken, String URI, String accessorIp) throws SOAException {
		return ACLFactory.getInstance().authenticate(usernameToken, URI, accessorIp);
	}
}
