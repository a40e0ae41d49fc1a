// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a kind of service that discovery looks for.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataTable;

public abstract class DiscoverableServiceDefinition
{
  private final String name;
  private final DataTable connectionOptions;
  private final int timeout;
  private final int retries;

  public DiscoverableServiceDefinition(DiscoveryProvider provider, String name, String description, DataTable connectionOptions, int timeout, int retries, boolean enabled)
  {
    this.name = name;
    this.connectionOptions = connectionOptions;
    this.timeout = timeout;
    this.retries = retries;
  }

  public abstract DiscoverableService createServiceInstance();

  public String getName()
  {
    return name;
  }

  public DataTable getConnectionOptions()
  {
    return connectionOptions;
  }

  public int getTimeout()
  {
    return timeout;
  }

  public int getRetries()
  {
    return retries;
  }
}
