// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the locale the host's strings are read in.
package com.renretec.aggregate.common.resource;

import java.util.Locale;

public class ResourceManager
{
  public static Locale getLocale()
  {
    return Locale.getDefault();
  }
}
