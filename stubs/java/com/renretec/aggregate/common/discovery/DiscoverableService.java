// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): probes one address for a service.
package com.renretec.aggregate.common.discovery;

import java.util.List;

public interface DiscoverableService
{
  List<DiscoveryResultItem> check(DiscoverableServiceDefinition serviceDefinition, String address, long timeout, int retriesCount);
}
