/*
 * Holds one shared client-side and one server-side ACL configuration. It uses them to answer
 * per-channel questions about zipping, encryption and signing, and to run server-side access
 * checks. loadACLConfiuration must run first for each side; until then the flag and key lookups
 * for that side return false or null. On the client side the Encryption entry is chosen by channel
 * name, while the server side uses the first entry whatever the channel. The authenticate
 * overloads scan the server Privilege list and answer with CODE_ZERO, CODE_ONE or CODE_TWO.
 */
package com.zalroren.soa.message.security;

import org.apache.commons.codec.binary.Base64;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ResLoader;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.soa.deployment.RepositoryDeployer;
import com.zalroren.soa.message.SOAException;
import com.zalroren.soa.message.SOAMessageLibraryConstants;
import com.zalroren.soa.message.castormodels.base.ACLConfiguration;
import com.zalroren.soa.message.castormodels.base.AccessorInfo;
import com.zalroren.soa.message.castormodels.base.EncryptedKey;
import com.zalroren.soa.message.castormodels.base.Encryption;
import com.zalroren.soa.message.castormodels.base.Privilege;
import com.zalroren.soa.message.castormodels.base.Service;
import com.zalroren.soa.message.castormodels.base.SignedKey;
import com.zalroren.soa.message.castormodels.base.UsernameToken;

public class ACLFactory implements SOAMessageLibraryConstants {
	/**
	 * Created eagerly when the class loads, and getInstance returns this one object, so both
	 * configuration fields are shared by every caller.
	 */
	private static ACLFactory instance = new ACLFactory();
	private ACLConfiguration	serverConfiguration = null;
	private ACLConfiguration	clientConfiguration = null;
	
	/**
	 * Creates the ACLPolicy class named by the ACLPolicy property by reflection and stores what it
	 * loads in the field for the requested side. Any failure, including a missing or wrong class
	 * name, is logged and rethrown as an initialization error, and the field keeps its earlier
	 * value.
	 */
	public void loadACLConfiuration(boolean clientSide) throws SOAException {
		try {
			ACLPolicy loader = 
				( ACLPolicy ) Class.forName( ResSystem.getConfig().getProperty("Access Control Options", "ACLPolicy") ).newInstance();
		
			if (clientSide) {
				// The client configuration is loaded only when SoaClient TransportInUse has a
				// value; when it is empty, clientConfiguration is left unchanged.
				if (!StringFunctions.isEmpty(
						ResSystem.getConfig().getProperty("SoaClient", 
															"TransportInUse",
															""))) {
					clientConfiguration = loader.loadACLConfiuration(clientSide);
				}
			} else {
				serverConfiguration = loader.loadACLConfiuration(clientSide);
			}
		} catch (Exception ex) {
			ResSystem.getLog().reportException(ex, ex.getLocalizedMessage());
			throw SOAException.forInitializationError("load ACL Policy failed.");
		}
	}
	
	public static ACLFactory getInstance() {
		return instance;
	}
	
	/**
	 * Linear search of the client Encryption entries, returning the first whose channel name
	 * equals channelName, or null when none match; channelName must not be null because equals is
	 * called on it.
	 */
	private Encryption findEncryption(String channelName) {
		Encryption[]	encrypts = clientConfiguration.getEncryption();
		
		for (int i = 0; i < encrypts.length; i++) {
			Encryption encrypt = clientConfiguration.getEncryption(i);
			
			if (channelName.equals(encrypt.getChannelName())) {
				return encrypt;
			}
		}
		return null;
	}
	
	/**
	 * Returns false unless AccessControlInUse is true, the side's configuration is loaded with at
	 * least one Encryption entry, and the chosen entry exists; after that the entry's zip flag
	 * decides.
	 */
	public boolean isZipped(boolean clientSide, String channelName) {
		if (!ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false)) {
			return false;
		}
		ACLConfiguration config = clientSide ? clientConfiguration : serverConfiguration;
			
		if (config == null || config.getEncryptionCount() == 0) return false;
		
		Encryption	encryp = null;
		
		if (clientSide) {
			encryp = findEncryption(channelName);
		} else {
			// The server side ignores channelName, and the count check above ensures that entry 0
			// exists.
			encryp = serverConfiguration.getEncryption(0);
		}
		
		if (encryp == null) return false;
		return encryp.getIsZipped();
	}
	
	/**
	 * Uses the same guard chain as isZipped; encryption counts as in use when the chosen entry
	 * carries an EncryptedKey.
	 */
	public boolean useEncryption(boolean clientSide, String channelName) {
		if (!ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false))
			return false;
		
		ACLConfiguration config = clientSide ? clientConfiguration : serverConfiguration;
		
		if (config == null || config.getEncryptionCount() == 0)
			return false;
		
		Encryption	encryp = null;
		
		if (clientSide) {
			encryp = findEncryption(channelName);
		} else {
			encryp = serverConfiguration.getEncryption(0);
		}
		
		if (encryp == null) return false;
		if (encryp.getEncryptedKey() != null) return true;
		return false;
	}
	
	/**
	 * Uses the same guard chain as isZipped; signing counts as in use when the chosen entry
	 * carries a SignedKey.
	 */
	public boolean useSignature(boolean clientSide, String channelName) {
		if (!ResSystem.getConfig().getBooleanProperty("Access Control Options", "AccessControlInUse", false))
			return false;
		
		ACLConfiguration config = clientSide ? clientConfiguration : serverConfiguration;
		
		if (config == null || config.getEncryptionCount() == 0)
			return false;

		Encryption	encryp = null;
		
		if (clientSide) {
			encryp = findEncryption(channelName);
		} else {
			encryp = serverConfiguration.getEncryption(0);
		}
		
		if (encryp == null) return false;
		if (encryp.getSignedKey() != null) return true;
		return false;
	}
	
	/**
	 * Does not consult AccessControlInUse, so a configured key is returned even when access
	 * control is switched off.
	 */
	public EncryptedKey findEncryptedKey(boolean clientSide, String channelName) {
		ACLConfiguration config = clientSide ? clientConfiguration : serverConfiguration;
		
		if (config == null) return null;
		Encryption	encryp = null;
		
		if (clientSide) {
			encryp = findEncryption(channelName);
		} else {
			encryp = serverConfiguration.getEncryption(0);
		}
		if (encryp == null) return null;
		return encryp.getEncryptedKey();
	}
	
	/**
	 * Loads the key's encryption class through the repository deployer's class loader and creates
	 * it with its no-arg constructor. The missing-key exception is raised inside the try, so the
	 * catch replaces it with the load-failure error.
	 */
	public EncryptionPolicy getEncryptionPolicy(boolean clientSide, String channelName) throws SOAException {
		try {
			EncryptedKey	encrypKey = findEncryptedKey(clientSide, channelName);
			if (encrypKey == null) {
				throw SOAException.forSecurityError("Cannot find encryption key. Find key failed.");
			}
			
			return (EncryptionPolicy)
					ResLoader.getClassForName(
							encrypKey.getEncryptionClass(), 
							RepositoryDeployer.getInstance().getClassLoader())
							.newInstance();
		} catch (Exception ex) {
			throw SOAException.forSecurityError("Cannot load encryption class. Load failed.");
		}
	}
	
	public SignedKey findSignedKey(boolean clientSide, String channelName) {
		ACLConfiguration config = clientSide ? clientConfiguration : serverConfiguration;
				
		if (config == null) return null;
		Encryption	encryp = null;
		
		if (clientSide) {
			encryp = findEncryption(channelName);
		} else {
			encryp = serverConfiguration.getEncryption(0);
		}
		if (encryp == null) return null;
		return encryp.getSignedKey();
	}
	
	/**
	 * Returns null, without throwing, when no SignedKey or SignedInfo is configured; class loading
	 * and instantiation errors propagate unchanged.
	 */
	public SignaturePolicy getSignaturePolicy(boolean clientSide, String channelName) throws Exception {
		SignedKey signKey = findSignedKey(clientSide, channelName);
		if (signKey == null || signKey.getSignedInfo() == null) return null;
		
		return (SignaturePolicy)
				ResLoader.getClassForName(
						signKey.getSignedInfo().getSignatureClass(), 
						RepositoryDeployer.getInstance().getClassLoader())
						.newInstance();
	}
	
	/**
	 * Checks the IP only: returns CODE_ZERO as soon as any Privilege has exactly this accessor IP,
	 * otherwise CODE_TWO. For example, with privileges for IPs A and B, an accessorIP of B gives
	 * CODE_ZERO and C gives CODE_TWO.
	 */
	public String authenticate(String accessorIP) throws SOAException {
		if (serverConfiguration == null) {
			throw SOAException.forConfigurationError("ACL configuration not found, however access authentication is required.");
		}
		
		boolean	allowed = false;
		
		for (int i = 0; i < serverConfiguration.getPrivilegeCount(); i++) {
			Privilege privilege = serverConfiguration.getPrivilege(i);
			
			if (accessorIP.equals(privilege.getAccessorIP())) {
				allowed = true;
				break;
			}
		}
		return allowed ? CODE_ZERO : CODE_TWO;
	}
	/**
	 * Compares a Base64-encoded password with the stored password of each entry that has the same
	 * user name. Every such entry in every privilege is checked with no early exit, and one
	 * mismatch overrides any match. The result is CODE_ONE if any same-named entry has a different
	 * password, else CODE_ZERO if one matched, else CODE_TWO for an unknown name. For example,
	 * user u listed twice, with passwords p and q, given p yields CODE_ONE.
	 */
	public String authenticate(UsernameToken usernameToken, String accessorIP) throws SOAException {
		String	givenUserName = usernameToken.getUserName();
		String	encodedGivenPassword = usernameToken.getPassword();
		// The decoded bytes become text through the platform default charset.
		String	decodedGivenPassword = new String (new Base64().decode(encodedGivenPassword));
		
		boolean	done = false;
		boolean	rejectUserSide = false;
		boolean	verifyIP = ResSystem.getConfig().getBooleanProperty("Access Control Options", "VerifyAccessIP", false);
		
		for (int i = 0; i < serverConfiguration.getPrivilegeCount(); i++) {
			Privilege privilege = serverConfiguration.getPrivilege(i);
			
			// With VerifyAccessIP on, only privileges whose accessor IP equals accessorIP are
			// searched.
			if (verifyIP) {
				if (!accessorIP.equals(privilege.getAccessorIP())) continue;
			}
			AccessorInfo[] accessorInfo = privilege.getAccessorInfo();
			
			for (int j = 0; j < accessorInfo.length; j++) {
				UsernameToken token = accessorInfo[j].getUsernameToken();
				
				if (givenUserName.equals(token.getUserName())) {
					if (decodedGivenPassword.equals(token.getPassword())) {
						done = true;
					} else {
						rejectUserSide = true;
					}
				}
			}
		}
		if (rejectUserSide) return CODE_ONE;
		return (done ? CODE_ZERO : CODE_TWO);
	}
	/**
	 * Runs the user and password check first and returns its code unless it is CODE_ZERO. It then
	 * repeats the scan, counting a user entry only when one of its services has a URI equal to
	 * receivingUri. A user whose password matched but who lists no such service ends with
	 * CODE_TWO.
	 */
	public String authenticate(UsernameToken usernameToken, String receivingUri, String accessorIP) throws SOAException {
		String	userCheck = authenticate(usernameToken, accessorIP);
		
		if (!CODE_ZERO.equals(userCheck)) {
			return userCheck;
		}
		
		// let's verify the URI as well
		
		String	givenUserName = usernameToken.getUserName();
		String	encodedGivenPassword = usernameToken.getPassword();
		String	decodedGivenPassword = new String (new Base64().decode(encodedGivenPassword));
		
		boolean	done = false;
		boolean	rejectUserSide = false;
		boolean	verifyIP = ResSystem.getConfig().getBooleanProperty("Access Control Options", "VerifyAccessIP", false);
		
		for (int i = 0; i < serverConfiguration.getPrivilegeCount(); i++) {
			Privilege privilege = serverConfiguration.getPrivilege(i);
			
			if (verifyIP) {
				if (!accessorIP.equals(privilege.getAccessorIP())) continue;
			}
			AccessorInfo[] accessorInfo = privilege.getAccessorInfo();
			
			for (int j = 0; j < accessorInfo.length; j++) {
				AccessorInfo accessor = accessorInfo[j];
				UsernameToken token = accessor.getUsernameToken();
				
				if (!givenUserName.equals(token.getUserName())) continue;
				Service[]	services = accessor.getService();
				
				// Each service whose URI matches evaluates the password again, so duplicate URIs
				// only repeat the same outcome.
				for (int k = 0; k < services.length; k++) {
					// verify the service URI now
					if (receivingUri.equals(services[k].getURI())) {
						// now verify the password
						if (decodedGivenPassword.equals(token.getPassword())) {
							done = true;
						} else {
							rejectUserSide = true;
						}									
					}
				}
			}
		}
		if (rejectUserSide) return CODE_ONE;
		return (done ? CODE_ZERO : CODE_TWO);
	}
}
