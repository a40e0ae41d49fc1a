/*
 * Declares the OPC discovery service with a timeout of 5000 and one attempt per credentials
 * record, and creates each service instance from the configured connection options table.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public class OpcDiscoverableServiceDefinition extends DiscoverableServiceDefinition
{
  /**
   * Passed as the attempt count, so each credentials record is tried once.
   */
  private static final int RETRIES = 1;
  private static final int TIMEOUT = 5000;
  
  public OpcDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    super(discoveryProvider, discoveryProvider.getName(), discoveryProvider.getDescription(), new DataTable(OpcDeviceDriver.FORMAT_DISCOVERY_CONNECTION_OPTIONS, true), TIMEOUT, RETRIES, true);
  }

  @Override
  public DiscoverableService createServiceInstance()
  {
    return new OpcDiscoverableService(getConnectionOptions());
  }

}
