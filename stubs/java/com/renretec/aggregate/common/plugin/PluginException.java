// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a failure of a plug-in.
package com.renretec.aggregate.common.plugin;

public class PluginException extends Exception
{
  public PluginException(String message)
  {
    super(message);
  }
}
