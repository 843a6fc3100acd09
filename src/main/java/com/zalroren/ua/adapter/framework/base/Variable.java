/*
 * Serializable Field subtype that adds nothing but a fixed serialVersionUID.
 */
package com.zalroren.ua.adapter.framework.base;

import java.io.Serializable;

public class Variable extends Field implements Serializable
{
  private static final long serialVersionUID = 5522426051395361240L;

}
