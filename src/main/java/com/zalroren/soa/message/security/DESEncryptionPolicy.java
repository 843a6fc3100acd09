/*
 * Encrypts and decrypts message text with DES. The key is the identifier of the encrypted key that
 * ACLFactory returns for the given side and channel.
 */
package com.zalroren.soa.message.security;

import com.zalroren.base.security.DESAlgorithm;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.castormodels.base.EncryptedKey;

public class DESEncryptionPolicy implements EncryptionPolicy {
	/**
	 * Walks the chain from encrypted key to key info, security token reference and key identifier.
	 * A null at any link, or an empty identifier, is a configuration error.
	 */
	private String findKeyIdentifier(boolean clientSide, String channelName) throws SOAException {
		ACLFactory	aclFactory = ACLFactory.getInstance();
		EncryptedKey	encrypKey = aclFactory.findEncryptedKey(clientSide, channelName);
		
		if (encrypKey == null ||
			encrypKey.getKeyInfo() == null ||
			encrypKey.getKeyInfo().getSecurityTokenReference() == null) {
			throw SOAException.forConfigurationError("cannot found encryption key.");
		}
		String	keyIdentifier = encrypKey.getKeyInfo().getSecurityTokenReference().getKeyIdentifier();
		if (StringFunctions.isNullOrEmpty(keyIdentifier)) {
			throw SOAException.forConfigurationError("cannot found encryption key.");
		}
		return keyIdentifier;
	}
	public String decrypt(String	encryptedMsg, boolean clientSide, String channelName) throws SOAException {
		// The key lookup sits inside the try, so its configuration error is also rethrown as a
		// security error, with the original message appended.
		try {
			return DESAlgorithm.decrypt(encryptedMsg, findKeyIdentifier(clientSide, channelName));
		} catch (Exception ex) {
			throw SOAException.forSecurityError("Message decryted failed. Reason: " + ex.getLocalizedMessage());
		}
	}
	public String encrypt(String message, boolean clientSide, String channelName) throws SOAException {
		try {
			return DESAlgorithm.encrypt(message, findKeyIdentifier(clientSide, channelName));
		} catch (Exception ex) {
			throw SOAException.forSecurityError("Message encryted failed. Reason: " + ex.getLocalizedMessage());
		}
	}
}
