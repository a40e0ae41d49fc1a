// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the server program itself.
package com.renretec.linkserver;

import java.util.Date;

public class LinkServer
{
  private static final Date START_TIME = new Date();

  /**
   * When the server started (here: when this class loaded).
   */
  public static Date getStartTime()
  {
    return START_TIME;
  }
}
