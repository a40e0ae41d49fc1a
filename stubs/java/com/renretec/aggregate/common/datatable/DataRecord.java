// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): one record of a table, one value per field.
package com.renretec.aggregate.common.datatable;

import java.util.Date;

public class DataRecord
{
  private final TableFormat format;
  private final Object[] values;
  private int next;

  /**
   * Starts with each field's default.
   */
  public DataRecord(TableFormat format)
  {
    this.format = format;
    values = new Object[format.getFieldCount()];
    for (int i = 0; i < values.length; i++)
      values[i] = format.getField(i).getDefaultValue();
  }

  public TableFormat getFormat()
  {
    return format;
  }

  /**
   * Fills the fields in order.
   */
  public DataRecord addValue(Object value)
  {
    setValue(next++, value);
    return this;
  }

  public DataRecord addInt(Integer value)
  {
    return addValue(value);
  }

  public DataRecord addString(String value)
  {
    return addValue(value);
  }

  public DataRecord addDate(Date value)
  {
    return addValue(value);
  }

  public void setValue(String field, Object value)
  {
    setValue(index(field), value);
  }

  private void setValue(int index, Object value)
  {
    values[index] = format.getField(index).convert(value);
  }

  private int index(String field)
  {
    int index = format.getFieldIndex(field);
    if (index < 0)
      throw new IllegalArgumentException("Field not found: " + field);
    return index;
  }

  public Object getValue(int index)
  {
    return values[index];
  }

  public Object getValue(String field)
  {
    return values[index(field)];
  }

  public String getString(String field)
  {
    return (String) getValue(field);
  }

  public Long getLong(String field)
  {
    return (Long) getValue(field);
  }

  public String getString(int index)
  {
    return (String) values[index];
  }

  public Integer getInt(int index)
  {
    return (Integer) values[index];
  }

  public Float getFloat(int index)
  {
    return (Float) values[index];
  }

  /**
   * A one-record table holding this record.
   */
  public DataTable wrap()
  {
    DataTable table = new DataTable(format);
    table.addRecord(this);
    return table;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? ", " : "").append(format.getField(i).getName()).append('=').append(values[i]);
    return sb.append('}').toString();
  }
}
