// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the server program itself.
// Its main does the host's part for one OPC device, as a short example.
package com.renretec.linkserver;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.device.opc.OpcDeviceDriver;

import java.util.Date;
import java.util.List;

public class LinkServer
{
  private static final Date START_TIME = new Date();

  /**
   * When the server started (here: when this class loaded).
   */
  public static Date getStartTime()
  {
    return START_TIME;
  }

  /**
   * "FIELD=VALUE ..." with connectionProperties fields runs one synchronization of an OPC device;
   * "discover ADDRESS FIELD=VALUE ..." with domain, user and password looks for OPC servers there.
   */
  public static void main(String[] args) throws Exception
  {
    OpcDeviceDriver driver = new OpcDeviceDriver();
    // The host's root context isn't here.
    driver.globalInit(null);
    try
    {
      if (args.length > 1 && args[0].equals("discover"))
        discover(driver, args[1], args);
      else
        synchronize(driver, args);
    }
    catch (DeviceException ex)
    {
      System.out.println("Device error: " + ex.getMessage());
      for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
        System.out.println("  caused by: " + cause.getMessage());
      System.exit(1);
    }
  }

  private static void set(DataRecord rec, String[] args, int from)
  {
    for (int i = from; i < args.length; i++)
    {
      String field = args[i].substring(0, args[i].indexOf('='));
      String value = args[i].substring(field.length() + 1);
      rec.setValue(field, field.equals("timeout") ? (Object) Long.valueOf(value) : value);
    }
  }

  private static void synchronize(OpcDeviceDriver driver, String[] args) throws Exception
  {
    DeviceContext context = new DeviceContext();
    CallerController caller = context.getCallerController();
    driver.setupDeviceContext(context);
    DataTable props = context.getVariable("connectionProperties", caller);
    set(props.rec(), args, 0);
    context.setVariable("connectionProperties", caller, props);

    driver.startSynchronization();
    driver.connect();
    for (VariableDefinition vd : driver.readVariableDefinitions(driver.readAssets()))
    {
      System.out.println(vd.getName() + " = " + driver.readVariableValue(vd));
      VariableStatus status = driver.getCustomVariableStatus(vd.getName());
      System.out.println(vd.getName() + " status: " + (status != null ? status.getStatus() + " (" + status.getComment() + ")" : null));
      System.out.println(vd.getName() + " modified: " + driver.getVariableModificationTime(vd.getName()));
    }
    System.out.println("opcServerStatus = " + context.getVariable("opcServerStatus", caller));
    driver.disconnect();
  }

  private static void discover(OpcDeviceDriver driver, String address, String[] args) throws Exception
  {
    DiscoveryProvider provider = driver.createDiscoveryProvider();
    for (DiscoverableServiceDefinition definition : provider.getAvailableServices())
    {
      set(definition.getConnectionOptions().rec(), args, 2);
      List<DiscoveryResultItem> results = definition.createServiceInstance().check(definition, address, definition.getTimeout(), definition.getRetries());
      System.out.println(results.size() + " OPC server(s) found at " + address);
      for (DiscoveryResultItem result : results)
      {
        System.out.println(result.getRecommendation().getName() + " (" + result.getRecommendation().getDescription() + "): " + result.getParameters());
        DeviceContext context = new DeviceContext();
        new OpcDeviceDriver().setupDeviceContext(context);
        provider.configureService(definition.getName(), true, context, result.getParameters().wrap(), context.getCallerController());
        System.out.println("  connectionProperties = " + context.getVariable("connectionProperties", context.getCallerController()));
      }
    }
  }
}
