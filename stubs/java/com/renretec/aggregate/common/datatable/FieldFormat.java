// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a typed field of a table format.
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.datatable.validator.LimitsValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FieldFormat
{
  public static final char STRING_FIELD = 'S';
  public static final char INTEGER_FIELD = 'I';
  public static final char LONG_FIELD = 'L';
  public static final char FLOAT_FIELD = 'F';
  public static final char DOUBLE_FIELD = 'E';
  public static final char BOOLEAN_FIELD = 'B';
  public static final char DATE_FIELD = 'D';
  public static final char DATATABLE_FIELD = 'T';

  private static final String TYPES = "SILFEBDT";
  private static final Class[] CLASSES = { String.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class, Date.class, DataTable.class };

  private final String name;
  private final char type;
  private final List<LimitsValidator> validators = new ArrayList<LimitsValidator>();
  private boolean nullable;
  private boolean readonly;
  private Object defaultValue;

  private FieldFormat(String name, char type)
  {
    if (TYPES.indexOf(type) < 0)
      throw new IllegalArgumentException("Unknown field type: " + type);
    this.name = name;
    this.type = type;
  }

  public static FieldFormat create(String name, char type)
  {
    return new FieldFormat(name, type);
  }

  public static FieldFormat create(String name, Class valueClass)
  {
    for (int i = 0; i < CLASSES.length; i++)
    {
      if (CLASSES[i] == valueClass)
        return new FieldFormat(name, TYPES.charAt(i));
    }
    throw new IllegalArgumentException("No field type for " + valueClass);
  }

  /**
   * Reads the tag form "<name><type>" followed by any of "<F=N>" (nullable), "<A=default>",
   * "<D=description>", "<V=<L=min max>>" (limits), "<E=editor>" and "<O=options>". Descriptions and
   * editors are not kept: nothing here shows them.
   */
  public static FieldFormat create(String encoded)
  {
    List<String> tags = new ArrayList<String>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i < encoded.length(); i++)
    {
      char c = encoded.charAt(i);
      if (c == '<' && depth++ == 0)
        start = i + 1;
      else if (c == '>' && --depth == 0)
        tags.add(encoded.substring(start, i));
    }

    FieldFormat ff = create(tags.get(0), tags.get(1).charAt(0));
    for (String tag : tags.subList(2, tags.size()))
    {
      String value = tag.substring(2);
      switch (tag.charAt(0))
      {
        case 'F':
          ff.setNullable(value.indexOf('N') >= 0);
          break;
        case 'A':
          ff.setDefault(ff.parse(value));
          break;
        case 'V':
          String[] limits = value.substring(3, value.length() - 1).split(" ");
          ff.addValidator(new LimitsValidator(Long.parseLong(limits[0]), Long.parseLong(limits[1])));
          break;
      }
    }
    return ff;
  }

  private Object parse(String text)
  {
    switch (type)
    {
      case STRING_FIELD:
        return text;
      case BOOLEAN_FIELD:
        return Boolean.valueOf(text);
      default:
        return convert(new BigDecimal(text));
    }
  }

  /**
   * Brings a number to this field's class and checks the value against the validators.
   */
  Object convert(Object value)
  {
    if (value instanceof Number)
    {
      Number n = (Number) value;
      switch (type)
      {
        case INTEGER_FIELD:
          value = n.intValue();
          break;
        case LONG_FIELD:
          value = n.longValue();
          break;
        case FLOAT_FIELD:
          value = n.floatValue();
          break;
        case DOUBLE_FIELD:
          value = n.doubleValue();
          break;
      }
    }
    for (LimitsValidator validator : validators)
      validator.validate(value);
    return value;
  }

  public String getName()
  {
    return name;
  }

  public boolean isReadonly()
  {
    return readonly;
  }

  public Class getFieldWrappedClass()
  {
    return CLASSES[TYPES.indexOf(type)];
  }

  public void addValidator(LimitsValidator validator)
  {
    validators.add(validator);
  }

  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }

  public void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
  }

  public void setDefault(Object defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue()
  {
    if (defaultValue != null || nullable)
      return defaultValue;
    switch (type)
    {
      case STRING_FIELD:
        return "";
      case BOOLEAN_FIELD:
        return false;
      case DATATABLE_FIELD:
        return new DataTable(new TableFormat());
      case DATE_FIELD:
        return null;
      default:
        return convert(0);
    }
  }

  @Override
  public String toString()
  {
    return "<" + name + "><" + type + ">";
  }
}
