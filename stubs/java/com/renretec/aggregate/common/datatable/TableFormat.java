// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): the fields and record bounds of a table.
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.List;

public class TableFormat
{
  private final List<FieldFormat> fields = new ArrayList<FieldFormat>();
  private int minRecords;
  private int maxRecords = Integer.MAX_VALUE;
  private boolean reorderable;

  public TableFormat()
  {
  }

  public TableFormat(int minRecords, int maxRecords)
  {
    this.minRecords = minRecords;
    this.maxRecords = maxRecords;
  }

  public void addField(FieldFormat ff)
  {
    fields.add(ff);
  }

  public int getFieldCount()
  {
    return fields.size();
  }

  public FieldFormat getField(int index)
  {
    return fields.get(index);
  }

  /**
   * Returns -1 when there is no such field.
   */
  public int getFieldIndex(String name)
  {
    for (int i = 0; i < fields.size(); i++)
    {
      if (fields.get(i).getName().equals(name))
        return i;
    }
    return -1;
  }

  public int getMinRecords()
  {
    return minRecords;
  }

  public void setMinRecords(int minRecords)
  {
    this.minRecords = minRecords;
  }

  public int getMaxRecords()
  {
    return maxRecords;
  }

  public void setMaxRecords(int maxRecords)
  {
    this.maxRecords = maxRecords;
  }

  public boolean isReorderable()
  {
    return reorderable;
  }

  public void setReorderable(boolean reorderable)
  {
    this.reorderable = reorderable;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (FieldFormat ff : fields)
      sb.append(ff);
    return sb + " records " + minRecords + ".." + maxRecords;
  }
}
