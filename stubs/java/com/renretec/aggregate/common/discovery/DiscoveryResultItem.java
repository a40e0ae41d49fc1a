// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): one service found by discovery.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;

public class DiscoveryResultItem
{
  private final DataRecord parameters;
  private final DeviceRecommendation recommendation;

  public DiscoveryResultItem(DiscoverableServiceDefinition serviceDefinition, DataRecord parameters, DeviceRecommendation recommendation)
  {
    this.parameters = parameters;
    this.recommendation = recommendation;
  }

  public DataRecord getParameters()
  {
    return parameters;
  }

  public DeviceRecommendation getRecommendation()
  {
    return recommendation;
  }
}
