package com.zalroren.soa.message.security;

import com.zalroren.soa.message.castormodels.base.ACLConfiguration;

/**
 * Loads the access-control list of a service node or of a client.
 * The implementing class is named by <code>[Access Control Options] ACLPolicy</code>.
 */
public interface ACLPolicy {

	/**
	 * Loads the access-control configuration.
	 * @param client true for the client side, false for the service node
	 */
	ACLConfiguration loadACLConfiuration(boolean client) throws Exception;
}
