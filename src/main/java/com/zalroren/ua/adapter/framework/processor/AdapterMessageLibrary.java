/*
 * Looks up localized adapter messages by code through MLTable, passing one private instance that
 * lists the Chinese and English bundle classes and loads bundles through ResListResourceBundle.
 * Codes are built from numbers with getStringCode, for example 107 becomes "ADT-107", and then
 * passed to get or getMessage.
 */
package com.zalroren.ua.adapter.framework.processor;

import com.zalroren.base.multilingual.MLTable;
import com.zalroren.base.multilingual.Multilingual;
import com.zalroren.base.multilingual.ResListResourceBundle;

import java.util.Locale;
import java.util.ResourceBundle;

public class AdapterMessageLibrary implements Multilingual, AdapterMessageLibraryConstants
{
  /**
   * Created once when the class initializes; the private constructor keeps it the only instance.
   */
  private static final AdapterMessageLibrary instance = new AdapterMessageLibrary();

  private AdapterMessageLibrary()
  {}

  public ResourceBundle findBundle(String baseName, java.util.Locale locale)
  {
    return ResListResourceBundle.getBundle(baseName, locale);
  }


  /**
   * 根据输入的code和locale值,返回对应的消息字符串.
   */
  public static String get(String key, Locale locale)
  {
    return MLTable.get(key, locale, instance);
  }

  /**
   * 根据输入的code值,返回Locale.CHINA下的消息字符串.
   */
  public static String get(String key)
  {
    return MLTable.get(key, Locale.CHINA, instance);
  }

  public String getBaseBundleName()
  {
    return MLTable.classPackageNameFor(this) + "AdapterMessageLibrary";
  }

  public Class[] getBundleClasses()
  {
    return new Class[]
      {
      AdapterMessageLibrary_zh.class,
      AdapterMessageLibrary_en.class
    };
  }

  public static String getMessage(String key, Locale locale)
  {
    return get(key, locale);
  }

  public static String getStringCode(int codeNum)
  {
    // Callers must pass this string form to get, not the bare number, since bundle keys are built
    // the same way.
    return MESSAGE_CODE_PREFIX + String.valueOf(codeNum);
  }

}
