// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the name and description proposed for a found device.
package com.renretec.aggregate.common.discovery;

public class DeviceRecommendation
{
  private final String name;
  private final String description;

  public DeviceRecommendation(String name, String description)
  {
    this.name = name;
    this.description = description;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }
}
