// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): what the host calls on a device driver.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.plugin.PluginException;

import java.util.Date;
import java.util.List;

public interface DeviceDriver
{
  String getName();

  String getDescription();

  boolean isUsesAssets();

  void globalInit(Context rootContext) throws PluginException;

  DiscoveryProvider createDiscoveryProvider();

  void setupDeviceContext(DeviceContext deviceContext) throws ContextException;

  void startSynchronization() throws DeviceException;

  void connect() throws DeviceException;

  boolean isConnected();

  List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException;

  List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException;

  DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException;

  void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException;

  VariableStatus getCustomVariableStatus(String variable) throws DeviceException;

  Date getVariableModificationTime(String variable) throws DeviceException;

  void disconnect() throws DeviceException;
}
