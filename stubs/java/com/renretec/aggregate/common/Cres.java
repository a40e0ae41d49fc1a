// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the host's common strings, from Cres.properties beside it.
package com.renretec.aggregate.common;

import com.renretec.aggregate.common.resource.ResourceManager;

import java.util.ResourceBundle;

public class Cres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Cres.class.getName(), ResourceManager.getLocale());

  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
