// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): string helpers.
package com.renretec.aggregate.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils
{
  /**
   * Returns a modifiable list of the parts between separators, empty parts included.
   */
  public static List<String> split(String s, char separator)
  {
    return new ArrayList<String>(Arrays.asList(s.split(Pattern.quote(String.valueOf(separator)), -1)));
  }
}
