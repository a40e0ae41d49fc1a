// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): an asset of a device, with its sub-assets.
package com.renretec.aggregate.common.device;

import java.util.LinkedList;
import java.util.List;

public class DeviceAssetDefinition
{
  private final String id;
  private final String description;
  private final List<DeviceAssetDefinition> children = new LinkedList<DeviceAssetDefinition>();
  private boolean enabled = true;

  public DeviceAssetDefinition(String id, String description)
  {
    this.id = id;
    this.description = description;
  }

  public String getId()
  {
    return id;
  }

  public String getDescription()
  {
    return description;
  }

  public List<DeviceAssetDefinition> getChildren()
  {
    return children;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
}
