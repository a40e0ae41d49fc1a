// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the context of one device: its variables and their values.
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceContext implements Context
{
  private final Map<String, VariableDefinition> definitions = new LinkedHashMap<String, VariableDefinition>();
  private final Map<String, DataTable> values = new HashMap<String, DataTable>();
  private final CallerController callerController = new CallerController()
  {
  };
  private long defaultSynchronizationPeriod;
  private String deviceType;

  /**
   * Every device starts with "genericProperties", whose "suspend" field stops its synchronization.
   */
  public DeviceContext()
  {
    TableFormat generic = new TableFormat(1, 1);
    generic.addField(FieldFormat.create("<suspend><B>"));
    addVariableDefinition(new VariableDefinition("genericProperties", generic, true, true, "Generic properties", "general"));
  }

  public void addVariableDefinition(VariableDefinition vd)
  {
    definitions.put(vd.getName(), vd);
  }

  public VariableDefinition getVariableDefinition(String name) throws ContextException
  {
    VariableDefinition vd = definitions.get(name);
    if (vd == null)
      throw new ContextException("Variable not found: " + name);
    return vd;
  }

  /**
   * Reads through the definition's getter where it has one, else the value last set, else a table
   * of the format's default records.
   */
  public DataTable getVariable(String name, CallerController caller) throws ContextException
  {
    VariableDefinition vd = getVariableDefinition(name);
    if (vd.getGetter() != null)
      return vd.getGetter().get(this, vd, caller, null);
    DataTable value = values.get(name);
    return value != null ? value : new DataTable(vd.getFormat(), true);
  }

  public void setVariable(String name, CallerController caller, DataTable value) throws ContextException
  {
    values.put(getVariableDefinition(name).getName(), value);
  }

  public void setVariableField(String name, String field, Object value, CallerController caller) throws ContextException
  {
    DataTable table = getVariable(name, caller);
    table.rec().setValue(field, value);
    setVariable(name, caller, table);
  }

  public CallerController getCallerController()
  {
    return callerController;
  }

  public long getDefaultSynchronizationPeriod()
  {
    return defaultSynchronizationPeriod;
  }

  public void setDefaultSynchronizationPeriod(long defaultSynchronizationPeriod)
  {
    this.defaultSynchronizationPeriod = defaultSynchronizationPeriod;
  }

  public String getDeviceType()
  {
    return deviceType;
  }

  public void setDeviceType(String deviceType)
  {
    this.deviceType = deviceType;
  }
}
