/*
 * Offers OPC discovery for the driver and applies a chosen result to a device context. It exposes
 * a single service definition and adds no discovery settings of its own. When a service is
 * configured, it writes the discovered connection properties into the device and suspends or
 * resumes the device.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class OpcDiscoveryProvider extends AbstractDiscoveryProvider implements DiscoveryProvider
{
  public OpcDiscoveryProvider(DeviceDriver driver)
  {
    super(driver);
  }

  @Override
  public List<DiscoverableServiceDefinition> getAvailableServices()
  {
    List<DiscoverableServiceDefinition> list = new LinkedList<DiscoverableServiceDefinition>();
    list.add(new OpcDiscoverableServiceDefinition(this));

    return list;
  }

  @Override
  public Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions()
  {
    // No driver-specific discovery settings; returns null rather than an empty collection.
    return null;
  }
  
  @Override
  public void configureService(String serviceId, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController callerController) throws ContextException
  {
    // suspend is set to the inverse of enable, so a service configured as disabled yields a
    // suspended device; the discovered parameters then replace the connection properties record.
    deviceContext.setVariableField("genericProperties", "suspend", !enable, callerController);
    deviceContext.setVariable("connectionProperties", callerController, parameters);
  }
}
