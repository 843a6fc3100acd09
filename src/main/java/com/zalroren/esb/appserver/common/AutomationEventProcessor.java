/*
 * Declares one no-argument, no-result processing step for implementations.
 */
package com.zalroren.esb.appserver.common;

public interface AutomationEventProcessor {
  public void process();

}
