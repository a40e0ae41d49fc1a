// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a failure of a device.
package com.renretec.aggregate.common.device;

public class DeviceException extends Exception
{
  public DeviceException(String message)
  {
    super(message);
  }

  public DeviceException(Throwable cause)
  {
    super(cause);
  }

  public DeviceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
