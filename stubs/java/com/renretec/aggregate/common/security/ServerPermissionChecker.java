// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the host's permission levels.
package com.renretec.aggregate.common.security;

public class ServerPermissionChecker
{
  public static String getManagerPermissions()
  {
    return "manager";
  }
}
