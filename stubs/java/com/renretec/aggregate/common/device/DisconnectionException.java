// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a device found disconnected.
package com.renretec.aggregate.common.device;

public class DisconnectionException extends DeviceException
{
  public DisconnectionException(String message)
  {
    super(message);
  }
}
