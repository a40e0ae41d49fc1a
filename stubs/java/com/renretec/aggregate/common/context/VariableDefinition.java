// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a context variable's definition.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;

public class VariableDefinition
{
  private final String name;
  private final TableFormat format;
  private final boolean readable;
  private final boolean writable;
  private final String description;
  private final String group;
  private String iconId;
  private String helpId;
  private Object writePermissions;
  private VariableGetter getter;

  public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group)
  {
    this.name = name;
    this.format = format;
    this.readable = readable;
    this.writable = writable;
    this.description = description;
    this.group = group;
  }

  public String getName()
  {
    return name;
  }

  public TableFormat getFormat()
  {
    return format;
  }

  public boolean isReadable()
  {
    return readable;
  }

  public boolean isWritable()
  {
    return writable;
  }

  public String getDescription()
  {
    return description;
  }

  public String getGroup()
  {
    return group;
  }

  public void setIconId(String iconId)
  {
    this.iconId = iconId;
  }

  public void setHelpId(String helpId)
  {
    this.helpId = helpId;
  }

  public void setWritePermissions(Object writePermissions)
  {
    this.writePermissions = writePermissions;
  }

  public VariableGetter getGetter()
  {
    return getter;
  }

  public void setGetter(VariableGetter getter)
  {
    this.getter = getter;
  }
}
