// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the base of device drivers, with plain defaults.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public abstract class AbstractDeviceDriver implements DeviceDriver
{
  private final String name;
  private final String description;
  private DeviceContext deviceContext;
  private boolean connected;

  public AbstractDeviceDriver(String name, String description, TableFormat connectionPropertiesFormat)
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

  public DiscoveryProvider createDiscoveryProvider()
  {
    return null;
  }

  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    this.deviceContext = deviceContext;
  }

  public DeviceContext getDeviceContext()
  {
    return deviceContext;
  }

  public void startSynchronization() throws DeviceException
  {
  }

  public void connect() throws DeviceException
  {
    connected = true;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public VariableStatus getCustomVariableStatus(String variable) throws DeviceException
  {
    return null;
  }

  public void disconnect() throws DeviceException
  {
    connected = false;
  }
}
