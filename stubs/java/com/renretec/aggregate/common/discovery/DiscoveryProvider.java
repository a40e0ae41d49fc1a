// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): finds devices that a driver can serve.
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Collection;
import java.util.List;

public interface DiscoveryProvider
{
  String getName();

  String getDescription();

  List<DiscoverableServiceDefinition> getAvailableServices();

  Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions();

  void configureService(String serviceId, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController callerController) throws ContextException;
}
