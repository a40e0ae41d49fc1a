// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): copying between tables.
package com.renretec.aggregate.common.datatable;

public class DataTableReplication
{
  /**
   * Copies each value whose field name both formats have.
   */
  public static void copyRecord(DataRecord source, DataRecord target)
  {
    for (int i = 0; i < target.getFormat().getFieldCount(); i++)
    {
      String name = target.getFormat().getField(i).getName();
      if (source.getFormat().getFieldIndex(name) >= 0)
        target.setValue(name, source.getValue(name));
    }
  }
}
