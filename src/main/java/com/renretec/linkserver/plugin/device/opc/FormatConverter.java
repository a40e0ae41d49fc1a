/*
 * Converts between OPC DA item values carried as DCOM variants and the platform's table model.
 * constructVariableDefinition derives a variable name, group path and table format from an item,
 * its last read state and optional item info. constructDataTable fills a table from a read
 * variant. constructVariant turns a table back into a variant for writing, taking the variant type
 * from the item's previous value. Formats and tables share one shape: a scalar is one record with
 * one field, a 1-D array is one field with a record per element, and a 2-D array is a record per
 * outer element with a field per inner element.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.StringUtils;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedByte;
import org.jinterop.dcom.core.JIUnsignedInteger;
import org.jinterop.dcom.core.JIUnsignedShort;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.dcom.da.OPCITEMRESULT;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.browser.Access;

public class FormatConverter {

  /**
   * Item ids are split on this character to build the group path, and it is replaced by
   * underscores in variable names.
   */
  private static final char ITEM_PART_SEPARATOR = '.';

  /**
   * Fallback for constructField when FieldFormat.create cannot map a class itself; lookups are by
   * exact class, so a subclass of a listed type is not found.
   */
  private static final Map<Class, Character> classToFieldType = new LinkedHashMap();

  static {
    classToFieldType.put(JIString.class, FieldFormat.STRING_FIELD);
    classToFieldType.put(JIUnsignedByte.class, FieldFormat.INTEGER_FIELD);
    classToFieldType.put(JIUnsignedShort.class, FieldFormat.INTEGER_FIELD);
    classToFieldType.put(JIUnsignedInteger.class, FieldFormat.LONG_FIELD);
    classToFieldType.put(JICurrency.class, FieldFormat.FLOAT_FIELD);
    classToFieldType.put(JIVariant.class, FieldFormat.DATATABLE_FIELD);
    classToFieldType.put(Character.class, FieldFormat.INTEGER_FIELD);
    classToFieldType.put(Byte.class, FieldFormat.INTEGER_FIELD);
    classToFieldType.put(Short.class, FieldFormat.INTEGER_FIELD);
  }

  /**
   * Builds the message from the localized word for error, the code in hex and the system's text
   * for it; a negative code such as -1 prints as ffffffff.
   */
  public static String getOpcErrorText(int code) {
    String message = JISystem.getLocalizedMessage(code);
    return Cres.get().getString("error") + " " + Integer.toHexString(code) + " (" + message + ")";
  }

  /**
   * Dots, spaces and dashes all become underscores, so "Plant.Tank 1-Level" becomes
   * "Plant_Tank_1_Level", and ids that differ only in these characters give the same name.
   */
  private static final String getVariableName(Item item) {
    return item.getId().replace(String.valueOf(ITEM_PART_SEPARATOR), "_").replace(" ", "_").replace("-", "_");
  }

  /**
   * The group is "remote" followed by every id part except the last, each after a "|":
   * "Plant.Tank.Level" gives "remote|Plant|Tank", and an id with no separator gives just "remote".
   */
  private static final String getVariableGroup(String itemName) {
    StringBuffer sb = new StringBuffer("remote");
    List<String> parts = StringUtils.split(itemName, ITEM_PART_SEPARATOR);

    // The last part is the item's own name, so it is dropped; the size check keeps an empty split
    // from failing on remove.
    if (parts.size() > 0) {
      parts.remove(parts.size() - 1);
    }

    for (String part : parts) {
      sb.append("|");
      sb.append(part);
    }

    return sb.toString();
  }

  /**
   * Scalars, meaning neither an array type nor holding a JIArray, need exactly one record; a
   * varying non-conformant array needs as many records as its first upper bound, and any other
   * array allows zero.
   */
  private static int getMinRecords(JIVariant variant) throws JIException {
    if (variant.getType() != JIVariant.VT_ARRAY && !(variant.getObject() instanceof JIArray)) {
      return 1;
    }

    JIArray arr = variant.getObjectAsArray();

    return (arr.isVarying() && !arr.isConformant()) ? arr.getUpperBounds()[0] : 0;
  }

  /**
   * Matches getMinRecords: scalars allow one record, varying non-conformant arrays exactly their
   * first upper bound, and other arrays have no upper limit.
   */
  private static int getMaxRecords(JIVariant variant) throws JIException {
    if (variant.getType() != JIVariant.VT_ARRAY && !(variant.getObject() instanceof JIArray)) {
      return 1;
    }

    JIArray arr = variant.getObjectAsArray();

    return (arr.isVarying() && !arr.isConformant()) ? arr.getUpperBounds()[0] : Integer.MAX_VALUE;
  }

  /**
   * FieldFormat.create picks the type from the class where it can; if it throws, classToFieldType
   * supplies the type, and a class in neither throws IllegalArgumentException.
   */
  private static FieldFormat constructField(String name, Class valueClass) {
    FieldFormat ff;

    try {
      ff = FieldFormat.create(name, valueClass);
    } catch (Exception ex) {
      Character type = classToFieldType.get(valueClass);

      if (type == null) {
        throw new IllegalArgumentException("Unknown OPC class type: " + valueClass);
      }

      ff = FieldFormat.create(name, type.charValue());
    }

    // Validators are added on both paths so values stay within the range of the OPC type, e.g. an
    // unsigned short field accepts only 0 to 65535 and an unsigned int 0 to 4294967295.
    if (valueClass == JIUnsignedByte.class) {
      ff.addValidator(new LimitsValidator(0, 255));
    } else if (valueClass == JIUnsignedShort.class) {
      ff.addValidator(new LimitsValidator(0, 65535));
    } else if (valueClass == JIUnsignedInteger.class) {
      ff.addValidator(new LimitsValidator(0, 4294967295L));
    } else if (valueClass == Character.class) {
      ff.addValidator(new LimitsValidator(0, 255));
    } else if (valueClass == Short.class) {
      ff.addValidator(new LimitsValidator(-32768, 32767));
    } else if (valueClass == Byte.class) {
      ff.addValidator(new LimitsValidator(-128, 127));
    }

    return ff;
  }

  /**
   * A 1-D array gives one column named after the variable. A 2-D array gives one column per inner
   * element, named "0", "1", ..., typed from the inner arrays' component type. Any other dimension
   * count throws.
   */
  private static List<FieldFormat> constructArrayFields(String variableName, JIArray array) throws JIException {
    if (array.getDimensions() == 1) {
      Object[] instance = (Object[]) array.getArrayInstance();
      return Collections.singletonList(constructField(variableName, instance.getClass().getComponentType()));
    } else if (array.getDimensions() == 2) {
      List<FieldFormat> fields = new LinkedList();
      Object[][] instance = (Object[][]) array.getArrayInstance();

      // Column count and type come from the first inner array only, so an empty outer array throws
      // ArrayIndexOutOfBoundsException here.
      for (int i = 0; i < instance[0].length; i++) {
        fields.add(constructField(String.valueOf(i), instance[0].getClass().getComponentType()));
      }

      return fields;
    }

    throw new IllegalArgumentException("Unsupported array dimension: " + array.getDimensions());
  }

  /**
   * Fields follow the variant's runtime content; clazz, the type declared in the item info, is
   * used only when the value is empty.
   */
  private static List<FieldFormat> constructFields(String name, JIVariant variant, Class clazz) throws JIException {
    int type = variant.getType();

    switch (type) {
      case JIVariant.VT_EMPTY:
        return Collections.singletonList(constructField(name, clazz));
      // With no value to infer a type from, a null gives a nullable string column.
      case JIVariant.VT_NULL:
        FieldFormat ff = FieldFormat.create(name, FieldFormat.STRING_FIELD);
        ff.setNullable(true);
        return Collections.singletonList(ff);
      // An error value becomes a read-only string field whose default is the error text, so the
      // variable shows the error instead of a value.
      case JIVariant.VT_ERROR:
        // Error
        int code = variant.getObjectAsSCODE();
        String text = getOpcErrorText(code);

        ff = FieldFormat.create(name, FieldFormat.STRING_FIELD);
        ff.setDefault(text);
        ff.setReadonly(true);

        return Collections.singletonList(ff);
      default:
        if (variant.getObject() instanceof JIArray) {
          return constructArrayFields(name, variant.getObjectAsArray());
        }

        // A scalar is typed by the runtime class of the object the variant wraps.
        return Collections.singletonList(constructField(name, variant.getObject().getClass()));
    }
  }

  private static TableFormat constructTableFormat(String name, JIVariant value, Class clazz) throws JIException {
    // Null is returned only when there is neither a value nor a declared type to build a format
    // from.
    if (value.getType() == JIVariant.VT_EMPTY && clazz == null) {
      return null;
    }

    TableFormat rf = new TableFormat();

    rf.setMinRecords(getMinRecords(value));
    rf.setMaxRecords(getMaxRecords(value));

    List<FieldFormat> fields = constructFields(name, value, clazz);

    for (FieldFormat ff : fields) {
      rf.addField(ff);
    }

    // Scalars (1 and 1) and varying non-conformant arrays have equal bounds; any other array gets
    // 0 to Integer.MAX_VALUE and so is made reorderable.
    if (rf.getMinRecords() != rf.getMaxRecords()) {
      rf.setReorderable(true);
    }

    Logger.getLogger(OpcDeviceDriver.LOG).debug("Constructed format '" + rf + "' for variable '" + name + "'");

    return rf;
  }

  /**
   * Item info is optional: without it no declared type is passed on and the variable is taken as
   * readable and writable; with it, each right is a bit tested in the access mask.
   */
  public static VariableDefinition constructVariableDefinition(Item item, ItemState state, OPCITEMRESULT info)
      throws JIException {
    String variableName = getVariableName(item);
    TableFormat rf = constructTableFormat(variableName,
        state.getValue(),
        info != null ? convertOpcTypeToDataTableClass(info.getCanonicalDataType()) : null);
    boolean readable = info != null ? (info.getAccessRights() & Access.READ.getCode()) > 0 : true;
    boolean writable = info != null ? (info.getAccessRights() & Access.WRITE.getCode()) > 0 : true;
    return new VariableDefinition(variableName, rf, readable, writable, item.getId(), getVariableGroup(item.getId()));
  }

  /**
   * Unwraps DCOM types into plain values for table cells: signed and unsigned bytes, shorts and
   * chars widen to int, unsigned ints to long, doubles and currency become Float, and a nested
   * variant becomes a whole nested table; anything else passes through unchanged.
   */
  private static Object convertOpcValueToDataTableValue(String name, Object value)
      throws DeviceException, JIException {
    if (value instanceof JICurrency) {
      JICurrency jc = (JICurrency) value;
      // TODO: Consider there might be arrays
      return new Float(jc.getUnits() + jc.getFractionalUnits() / 10000.0f);
    } else if (value instanceof JIString) {
      return ((JIString) value).getString();
    } else if (value instanceof Character) {
      return (int) ((Character) value).charValue();
    } else if (value instanceof Byte) {
      return (int) ((Byte) value).byteValue();
    } else if (value instanceof JIUnsignedByte) {
      return ((JIUnsignedByte) value).getValue().intValue();
    } else if (value instanceof Short) {
      return (int) ((Short) value).shortValue();
    } else if (value instanceof JIUnsignedShort) {
      return ((JIUnsignedShort) value).getValue().intValue();
    } else if (value instanceof JIUnsignedInteger) {
      return ((JIUnsignedInteger) value).getValue().longValue();
    } else if (value instanceof Double) {
      return new Float(((Double) value).doubleValue());
    } else if (value instanceof JIVariant) {
      // TODO: It is also possible to make a string from JIVariant if variant contains char[] or byte[]
      JIVariant variant = (JIVariant) value;
      TableFormat rf = constructTableFormat(name, variant, null);
      return constructDataTable(name, rf, variant);
    }

    return value;
  }

  /**
   * Strings are wrapped as JIString; every other value is passed on as it is.
   */
  private static Object convertDataTableValueToOpcValue(Object value) throws JIException {
    if (value instanceof String) {
      return new JIString((String) value);
    }

    return value;
  }

  /**
   * Maps a canonical variant type code, or its by-reference form, to the Java class for the table
   * field; codes not listed, including array types, return null.
   */
  private static Class convertOpcTypeToDataTableClass(int type) throws JIException {
    switch (type) {
      case JIVariant.VT_EMPTY:
      case JIVariant.VT_NULL:
      case JIVariant.VT_BSTR:
      case JIVariant.VT_BYREF | JIVariant.VT_BSTR:
        return String.class;
      case JIVariant.VT_I2:
      case JIVariant.VT_I4:
      case JIVariant.VT_DECIMAL:
      case JIVariant.VT_I1:
      case JIVariant.VT_UI1:
      case JIVariant.VT_UI2:
      case JIVariant.VT_INT:
      case JIVariant.VT_BYREF | JIVariant.VT_I2:
      case JIVariant.VT_BYREF | JIVariant.VT_I4:
      case JIVariant.VT_BYREF | JIVariant.VT_DECIMAL:
      case JIVariant.VT_BYREF | JIVariant.VT_I1:
      case JIVariant.VT_BYREF | JIVariant.VT_UI1:
      case JIVariant.VT_BYREF | JIVariant.VT_UI2:
      case JIVariant.VT_BYREF | JIVariant.VT_INT:
        return Integer.class;
      case JIVariant.VT_R4:
      case JIVariant.VT_CY:
      case JIVariant.VT_BYREF | JIVariant.VT_R4:
      case JIVariant.VT_BYREF | JIVariant.VT_CY:
        return Float.class;
      case JIVariant.VT_R8:
      case JIVariant.VT_BYREF | JIVariant.VT_R8:
        return Double.class;
      case JIVariant.VT_DATE:
      case JIVariant.VT_BYREF | JIVariant.VT_DATE:
        return Date.class;
      case JIVariant.VT_BOOL:
      case JIVariant.VT_BYREF | JIVariant.VT_BOOL:
        return Boolean.class;
      case JIVariant.VT_I8:
      case JIVariant.VT_BYREF | JIVariant.VT_I8:
      // Unsigned 32-bit values are read as long.
      case JIVariant.VT_UI4:
      case JIVariant.VT_BYREF | JIVariant.VT_UI4:
      case JIVariant.VT_BYREF | JIVariant.VT_UINT:
        return Long.class;
    }

    return null;
  }

  /**
   * Class-level counterpart of convertDataTableValueToOpcValue, giving the component type for
   * arrays built in constructVariant.
   */
  private static Class convertDataTableClassToOpcClass(Class clazz) throws JIException {
    if (clazz == String.class) {
      return JIString.class;
    }

    return clazz;
  }

  /**
   * When no format is passed, one is built from the value itself. Any failure inside the
   * conversion, including an error variant, an unsupported array dimension or a failed element
   * conversion, is rethrown as a DeviceException.
   */
  public static DataTable constructDataTable(String name, TableFormat rf, JIVariant value)
      throws DeviceException, JIException {
    if (rf == null) {
      rf = constructTableFormat(name, value, null);
    }

    DataTable res = new DataTable(rf);

    int type = value.getType();

    try {
      switch (type) {
        // An empty value gives a table with one record to which nothing is added here.
        case JIVariant.VT_EMPTY:
          res.addRecord();
          return res;
        case JIVariant.VT_ERROR:
          // Error
          throw new DeviceException(getOpcErrorText(value.getObjectAsSCODE()));
        default:
          if (value.getObject() instanceof JIArray) {
            JIArray array = value.getObjectAsArray();

            if (array.getDimensions() == 1) {
              Object[] instance = (Object[]) array.getArrayInstance();

              // Each element becomes one record holding its converted value in the single column.
              for (int i = 0; i < instance.length; i++) {
                res.addRecord().addValue(convertOpcValueToDataTableValue(name, instance[i]));
              }

              return res;
            } else if (array.getDimensions() == 2) {
              Object[][] instance = (Object[][]) array.getArrayInstance();

              // Each outer element becomes a record and each inner element a cell, in the column
              // order built by constructArrayFields.
              for (int i = 0; i < instance.length; i++) {
                DataRecord rec = res.addRecord();

                for (int j = 0; j < instance[i].length; j++) {
                  rec.addValue(convertOpcValueToDataTableValue(name, instance[i][j]));
                }
              }

              return res;
            }

            throw new IllegalArgumentException("Unsupported array dimension: " + array.getDimensions());
          }

          res.addRecord().addValue(convertOpcValueToDataTableValue(name, value.getObject()));
          break;
      }
    } catch (Exception ex) {
      throw new DeviceException(ex);
    }

    return res;
  }

  /**
   * The target type comes from the item's last read value, not from the table: a previous VT_I2
   * value makes the first cell of the first record be sent as a short. Array items become 1-D when
   * the table has one field and 2-D otherwise; any other type is left to JIVariant.makeVariant
   * with value.get().
   */
  public static JIVariant constructVariant(VariableDefinition vd, Item item, ItemState state, DataTable value)
      throws DeviceException, JIException {
    JIVariant previous = state.getValue();
    int type = previous.getType();

    switch (type) {
      case JIVariant.VT_EMPTY:
        return JIVariant.EMPTY();
      case JIVariant.VT_I2:
      case JIVariant.VT_BYREF | JIVariant.VT_I2:
        return new JIVariant(value.rec().getInt(0).shortValue());
      case JIVariant.VT_CY:
      case JIVariant.VT_BYREF | JIVariant.VT_CY:
        // The float is split into whole and fractional units: 2.5f gives ceil 3.0 and (2.5 - 3.0)
        // * 10000 = -5000, so JICurrency(3, -5000).
        float f = value.rec().getFloat(0);
        Double units = Math.ceil(f);
        Double fractional = (f - units) * 10000.0;
        JICurrency jc = new JICurrency(units.intValue(), fractional.intValue());
        return new JIVariant(jc);
      case JIVariant.VT_BSTR:
      case JIVariant.VT_BYREF | JIVariant.VT_BSTR:
        return new JIVariant(new JIString(value.rec().getString(0)));
      case JIVariant.VT_I1:
      case JIVariant.VT_BYREF | JIVariant.VT_I1:
        return new JIVariant(value.rec().getInt(0).byteValue());
      default:
        if (state.getValue().getObject() instanceof JIArray) {
          // The element class comes from the first field's wrapped class, with String turned into
          // JIString.
          Class valueClass = convertDataTableClassToOpcClass(value.getFormat(0).getFieldWrappedClass());
          int dimensions = value.getFieldCount() > 1 ? 2 : 1;

          if (dimensions == 1) {
            Object[] array = (Object[]) Array.newInstance(valueClass, value.getRecordCount());

            for (int i = 0; i < value.getRecordCount(); i++) {
              array[i] = convertDataTableValueToOpcValue(value.getRecord(i).getValue(0));
            }

            JIArray jia = new JIArray(array);
            return new JIVariant(jia);
          } else {
            // The outer array is an array of valueClass arrays, e.g. JIString[][] for string
            // fields, with one inner array per record.
            Object[] array = (Object[]) Array.newInstance(Array.newInstance(valueClass, 0).getClass(), value.getRecordCount());

            for (int i = 0; i < value.getRecordCount(); i++) {
              Object[] nested = (Object[]) Array.newInstance(valueClass, value.getFieldCount());
              array[i] = nested;

              for (int j = 0; j < value.getFieldCount(); j++) {
                nested[j] = convertDataTableValueToOpcValue(value.getRecord(i).getValue(j));
              }
            }

            JIArray jia = new JIArray(array);
            return new JIVariant(jia);
          }
        }

        return JIVariant.makeVariant(value.get());
    }
  }

}
