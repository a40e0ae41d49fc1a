// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a driver's discovery provider, named as the driver.
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public abstract class AbstractDiscoveryProvider implements DiscoveryProvider
{
  private final DeviceDriver driver;

  public AbstractDiscoveryProvider(DeviceDriver driver)
  {
    this.driver = driver;
  }

  public String getName()
  {
    return driver.getName();
  }

  public String getDescription()
  {
    return driver.getDescription();
  }
}
