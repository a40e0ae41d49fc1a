// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): options of the period editor of long fields.
package com.renretec.aggregate.common.datatable.field;

public class LongFieldFormat
{
  /**
   * The text of an "<O=...>" tag: the smallest and the largest time unit the editor offers.
   */
  public static String encodePeriodEditorOptions(int minUnit, int maxUnit)
  {
    return minUnit + " " + maxUnit;
  }
}
