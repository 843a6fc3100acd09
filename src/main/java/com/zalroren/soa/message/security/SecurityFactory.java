/*
 * Holds the single process-wide encryption and signature policy objects. initializeSecurityPolicy
 * must run before the getters return anything but null. For each feature switched on in Access
 * Control Options, it reads a class name, loads that class through the repository deployer's class
 * loader and instantiates it.
 */
package com.zalroren.soa.message.security;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;

public class SecurityFactory {
	private EncryptionPolicy 	encryptionPolicy = null;
	private SignaturePolicy 	signaturePolicy = null;
	
	private static SecurityFactory instance = new SecurityFactory();
	
	public static SecurityFactory getInstance() {
		return instance;
	}
	
 	public void initializeSecurityPolicy() throws SOAException {
		if (isEncryptionInUse()) {
 			try {
				String policy = ResSystem.getConfig().getProperty(
								"Access Control Options", 
								"EncryptionPolicy",
								"com.zalroren.soa.message.security.DESEncryptionPolicy");
				// An empty class name leaves the policy unchanged rather than failing.
				if (StringFunctions.isNullOrEmpty(policy) == false) {
					// newInstance needs a public no-argument constructor. A missing class, a
					// failing constructor or a class not implementing EncryptionPolicy all end in
					// the catch below.
					setEncryptionPolicy((EncryptionPolicy)ResLoader.getClassForName(
							policy,
							RepositoryDeployer.getInstance().getClassLoader()).newInstance());
				}
			} catch (Exception ex) {
				// The cause's details are dropped, so only this fixed message reaches the caller,
				// and signature setup is skipped.
				throw SOAException.forSecurityError("EncryptionPolicy can't be found or be instanced failed.");
			}
		}
		if (isSignatureInUse()) {
 			try {
				String policy = ResSystem.getConfig().getProperty(
								"Access Control Options", 
								"SignaturePolicy",
								"com.zalroren.soa.message.security.DESSignaturePolicy");
				if (StringFunctions.isNullOrEmpty(policy) == false) {
					setSignaturePolicy((SignaturePolicy)ResLoader.getClassForName(
							policy,
							RepositoryDeployer.getInstance().getClassLoader()).newInstance());
				}
			} catch (Exception ex) {
				throw SOAException.forSecurityError("SignaturePolicy can't be found or be instanced failed.");
			}
		}
 	}

 	/**
 	 * Read from configuration on each call, defaulting to off when the property is absent.
 	 */
 	public static boolean isEncryptionInUse() {
 		return ResSystem.getConfig().getBooleanProperty(
 							"Access Control Options", 
 							"EncryptionInUse", 
 							false);
 	}

 	public static boolean isSignatureInUse() {
 		return ResSystem.getConfig().getBooleanProperty(
 							"Access Control Options", 
 							"SignatureInUse", 
 							false);
 	}

 	public EncryptionPolicy getEncryptionPolicy() {
		return encryptionPolicy;
	}
	private void setEncryptionPolicy(EncryptionPolicy encryptionPolicy) {
		this.encryptionPolicy = encryptionPolicy;
	}
	public SignaturePolicy getSignaturePolicyInst() {
		return signaturePolicy;
	}
	private void setSignaturePolicy(SignaturePolicy signaturePolicy) {
		this.signaturePolicy = signaturePolicy;
	}
}
