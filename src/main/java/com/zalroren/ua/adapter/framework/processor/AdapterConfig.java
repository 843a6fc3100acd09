/*
 * Abstract base that reads adapter settings from the shared ResSystem configuration. Each load
 * method queries the config on every call, stores the value in its field and returns it.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.core.ResSystem;
import com.zalroren.ua.adapter.common.AdapterConstants;

abstract public class AdapterConfig implements AdapterConstants
{
  private String name;
  private String category;
  private String bussinessObjectDefinedURI;
  private String entryClass;
  /**
   * Static, so the flag set by loadUserPoolFlag is shared by every instance of every subclass.
   */
  private static boolean userPool;

  
  protected String loadName()
  {
    name = ResSystem.getConfig().getProperty("Adapter Environment", "Name");
    return name;
  }

  protected String loadCategory()
  {
    category = ResSystem.getConfig().getProperty("Adapter Environment", "Category");
    return category;
  }

  protected String loadBussinessObjectDefinedURI()
  {
    bussinessObjectDefinedURI = ResSystem.getConfig().getProperty("Adapter Environment", "BussinessObjectDefinedURI");
    return bussinessObjectDefinedURI;
  }

  protected String loadEntryClass(){
    // The section searched is the adapter's own Name from "Adapter Environment", read again
    // through loadName, which also refreshes the name field.
    entryClass = ResSystem.getConfig().getProperty(this.loadName(), "Adapter.EntryClass");
    return entryClass;
  }

  protected static boolean loadUserPoolFlag()
  {
    // A missing IsUserPool entry yields false.
    userPool = ResSystem.getConfig().getBooleanProperty("Adapter Environment", "IsUserPool", false);
    return userPool;
  }

}
