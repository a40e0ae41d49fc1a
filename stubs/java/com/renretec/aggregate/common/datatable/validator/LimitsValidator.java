// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a field validator for number ranges.
package com.renretec.aggregate.common.datatable.validator;

public class LimitsValidator
{
  private final long min;
  private final long max;

  public LimitsValidator(long min, long max)
  {
    this.min = min;
    this.max = max;
  }

  /**
   * Refuses a number outside min..max.
   */
  public void validate(Object value)
  {
    if (value instanceof Number && (((Number) value).longValue() < min || ((Number) value).longValue() > max))
      throw new IllegalArgumentException("Value " + value + " is out of range " + min + ".." + max);
  }
}
