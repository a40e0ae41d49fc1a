// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): general helpers.
package com.renretec.aggregate.common.util;

public class Util
{
  /**
   * Makes a name of letters, digits and '_': "10.0.0.5" gives "10_0_0_5".
   */
  public static String descriptionToName(String description)
  {
    return description.replaceAll("[^A-Za-z0-9_]", "_");
  }
}
