/*
 * Marker subtype of SecurityPolicy that SecurityFactory loads when signing is in use.
 */
package com.zalroren.soa.message.security;

public interface SignaturePolicy extends SecurityPolicy {

}
