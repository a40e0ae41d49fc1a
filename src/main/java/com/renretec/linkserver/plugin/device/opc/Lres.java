/*
 * Holds this plugin's resource bundle, loaded once when the class is first used, for the
 * platform's current locale, and replaceable via reinit.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.resource.WrappingResourceBundle;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Lres {

  private static ResourceBundle bundle = fetch(Lres.class, ResourceManager.getLocale());

  public static ResourceBundle get() {
    return bundle;
  }

  public static ResourceBundle fetch(Class c, Locale locale) {
    // The bundle is found by the class's full name and must be properties-based, or the cast
    // fails.
    return new WrappingResourceBundle((PropertyResourceBundle) ResourceBundle.getBundle(c.getName(), locale));
  }

  /**
   * Replaces the shared static bundle, so every later caller of get sees the new locale.
   */
  public void reinit(Locale locale) {
    bundle = fetch(getClass(), locale);
  }

}
