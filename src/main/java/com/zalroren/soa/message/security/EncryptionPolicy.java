/*
 * Marker subtype of SecurityPolicy that SecurityFactory loads when encryption is in use.
 */
package com.zalroren.soa.message.security;

public interface EncryptionPolicy extends SecurityPolicy {

}
