/*
 * Produces and reverses signatures by DES-encrypting text. The key is the identifier of the signed
 * key that ACLFactory returns for the given side and channel.
 */
package com.zalroren.soa.message.security;

import com.zalroren.base.security.DESAlgorithm;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.SignedKey;

public class DESSignaturePolicy implements SignaturePolicy {
	public DESSignaturePolicy() {
	}
	
	/**
	 * Same lookup chain as for encryption keys, but through findSignedKey. Any null link or empty
	 * identifier raises a configuration error.
	 */
	private String findKeyIdentifier(boolean clientSide, String channelName) throws SOAException {
		ACLFactory	aclFactory = ACLFactory.getInstance();
		SignedKey	signKey = aclFactory.findSignedKey(clientSide, channelName);
		
		if (signKey == null ||
				signKey.getKeyInfo() == null ||
				signKey.getKeyInfo().getSecurityTokenReference() == null) {
				throw SOAException.forConfigurationError("cannot found signature key.");
			}
			String	keyIdentifier = signKey.getKeyInfo().getSecurityTokenReference().getKeyIdentifier();
			if (StringFunctions.isNullOrEmpty(keyIdentifier)) {
				throw SOAException.forConfigurationError("cannot found signature key.");
			}
			return keyIdentifier;
	}
	public String decrypt(String digest, boolean clientSide, String channelName) throws SOAException {
		// Lookup errors raised inside the try are rewrapped as security errors, as are DES
		// failures.
		try {
			return DESAlgorithm.decrypt(digest, findKeyIdentifier(clientSide, channelName));
		} catch (Exception ex) {
			throw SOAException.forSecurityError("Message decryted failed. Reason: " + ex.getLocalizedMessage());
		}
	}
	public String encrypt(String message, boolean clientSide, String channelName) throws SOAException {
		// Signing is plain DES encryption under the signed key, so decrypt with the same side and
		// channel reverses it.
		try {
			return DESAlgorithm.encrypt(message, findKeyIdentifier(clientSide, channelName));
		} catch (Exception ex) {
			throw SOAException.forSecurityError("Message encryted failed. Reason: " + ex.getLocalizedMessage());
		}
	}
}
