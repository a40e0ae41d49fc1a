// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a table of records of one format.
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataTable implements Iterable<DataRecord>
{
  private final TableFormat format;
  private final List<DataRecord> records = new ArrayList<DataRecord>();

  public DataTable(TableFormat format)
  {
    this.format = format;
  }

  /**
   * With createEmptyRecords, starts with the format's minimum number of default records.
   */
  public DataTable(TableFormat format, boolean createEmptyRecords)
  {
    this(format);
    while (createEmptyRecords && records.size() < format.getMinRecords())
      addRecord();
  }

  public DataRecord addRecord()
  {
    return addRecord(new DataRecord(format));
  }

  DataRecord addRecord(DataRecord record)
  {
    records.add(record);
    return record;
  }

  public DataRecord rec()
  {
    return getRecord(0);
  }

  public DataRecord getRecord(int index)
  {
    return records.get(index);
  }

  public int getRecordCount()
  {
    return records.size();
  }

  public int getFieldCount()
  {
    return format.getFieldCount();
  }

  public FieldFormat getFormat(int index)
  {
    return format.getField(index);
  }

  /**
   * The first record's first value.
   */
  public Object get()
  {
    return rec().getValue(0);
  }

  @Override
  public Iterator<DataRecord> iterator()
  {
    return records.iterator();
  }

  @Override
  public String toString()
  {
    return records.toString();
  }
}
