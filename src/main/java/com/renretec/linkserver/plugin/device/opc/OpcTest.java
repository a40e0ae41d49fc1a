/*
 * Connects to an OPC DA server over DCOM, browses its address space and prints each browsed item's
 * current value to standard output. main sets up J-Interop and log4j, builds the connection
 * information and connects. It prints the top-level branches from the tree browser, then takes
 * each item id from the flat browser, adds it to one group, reads it and hands the state to
 * dumpItemState and the variant to dumpValue. dumpValue and dumpArray recurse into each other,
 * adding a tab to the indent prefix at each nesting level. dumpTree is a separate recursive
 * printer for a browsed branch.
 */
package com.renretec.linkserver.plugin.device.opc;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.xml.DOMConfigurator;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.FlatBrowser;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;

public class OpcTest
{
  
  /**
   * Prints the array's conformance, dimension count and upper bounds, then each element one tab
   * deeper through dumpValue. The array instance must be an Object[] for the cast below to
   * succeed.
   */
  protected static void dumpArray(final String level, final JIArray array) throws JIException
  {
    System.out.println(level + String.format("IsConformant: %s, IsVarying: %s", array.isConformant() ? "yes" : "no", array.isVarying() ? "yes" : "no"));
    System.out.println(level + String.format("Dimensions: %d", array.getDimensions()));
    for (int i = 0; i < array.getDimensions(); i++)
    {
      System.out.println(level + String.format("Dimension #%d: Upper Bound: %d", i, array.getUpperBounds()[i]));
    }
    final Object o = array.getArrayInstance();
    System.out.println(level + "Array Instance: " + o.getClass());
    final Object[] items = (Object[])o;
    System.out.println(level + "Array Size: " + items.length);
    
    for (final Object value : items)
    {
      dumpValue(level + "\t", value);
    }
  }
  
  public static void dumpValue(final Object value) throws JIException
  {
    dumpValue("", value);
  }
  
  /**
   * Dispatches on the runtime type of value. An array variant goes to dumpArray at the same level,
   * while a scalar variant is unwrapped and its inner object is printed one tab deeper. A null
   * value falls through to the last branch, where getClass throws NullPointerException.
   */
  protected static void dumpValue(final String level, final Object value) throws JIException
  {
    if (value instanceof JIVariant)
    {
      System.out.println(level + "JIVariant");
      final JIVariant variant = (JIVariant)value;
      System.out.println(level + String.format("IsArray: %s, IsByRef: %s, IsNull: %s", variant.isArray() ? "yes" : "no", variant.isByRefFlagSet() ? "yes" : "no",
          variant.isNull() ? "yes" : "no"));
      if (variant.isArray())
      {
        dumpArray(level, variant.getObjectAsArray());
      }
      else
      {
        dumpValue(level + "\t", variant.getObject());
      }
    }
    else if (value instanceof JIString)
    {
      final JIString string = (JIString)value;
      String strType = null;
      // Turns the string's representation flag into a label for the output; any flag not listed is
      // printed as unknown.
      switch (string.getType())
      {
        case JIFlags.FLAG_REPRESENTATION_STRING_BSTR:
        {
          strType = "BSTR";
          break;
        }
        case JIFlags.FLAG_REPRESENTATION_STRING_LPWSTR:
        {
          strType = "LPWSTR";
          break;
        }
        case JIFlags.FLAG_REPRESENTATION_STRING_LPCTSTR:
        {
          strType = "LPCSTR";
          break;
        }
        default:
        {
          strType = "unknown";
          break;
        }
      }
      System.out.println(level + String.format("JIString: '%s' (%s)", string.getString(), strType));
    }
    else if (value instanceof Double)
    {
      System.out.println(level + "Double: " + value);
    }
    else if (value instanceof Float)
    {
      System.out.println(level + "Float: " + value);
    }
    else if (value instanceof Byte)
    {
      System.out.println(level + "Byte: " + value);
    }
    else if (value instanceof Character)
    {
      System.out.println(level + "Character: " + value);
    }
    else if (value instanceof Integer)
    {
      System.out.println(level + "Integer: " + value);
    }
    else if (value instanceof Short)
    {
      System.out.println(level + "Short: " + value);
    }
    else if (value instanceof Long)
    {
      System.out.println(level + "Long: " + value);
    }
    else if (value instanceof Boolean)
    {
      System.out.println(level + "Boolean: " + value);
    }
    else
    {
      System.out.println(level + String.format("Unknown value type (%s): %s", value.getClass(), value.toString()));
    }
  }
  
  public static void dumpItemState(final Item item, final ItemState state)
  {
    // Uses print rather than println, so the caller ends the line. %tc prints the timestamp as a
    // full date and time.
    System.out.print(String.format("Item: %s, Value: %s, Timestamp: %tc, Quality: %d", item.getId(), state.getValue(), state.getTimestamp(), state.getQuality()));
  }
  
  /**
   * Indents by two spaces per level, so level 2 gives four spaces. Leaves are printed before
   * sub-branches, and each sub-branch recurses with level + 1.
   */
  public static void dumpTree(final Branch branch, final int level)
  {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < level; i++)
    {
      sb.append("  ");
    }
    final String indent = sb.toString();
    
    for (final Leaf leaf : branch.getLeaves())
    {
      System.out.println(indent + "Leaf: " + leaf.getName() + " [" + leaf.getItemId() + "]");
    }
    for (final Branch subBranch : branch.getBranches())
    {
      System.out.println(indent + "Branch: " + subBranch.getName());
      dumpTree(subBranch, level + 1);
    }
  }
  
  public static void main(final String[] args)
  {
    try
    {
      // Turns off J-Interop's own log handler. log4j is then configured from a path relative to
      // the working directory, and that file is checked for changes every 10000 ms.
      JISystem.setInBuiltLogHandler(false);
      JISystem.setAutoRegisteration(true);
      DOMConfigurator.configureAndWatch("../linkserver-core/logging.xml", 10000);
      
      final ConnectionInformation ci = new ConnectionInformation();
      // The host comes from the opc.host system property and falls back to a built-in default.
      ci.setHost(System.getProperty("opc.host", "192.168.1.124"));
      ci.setUser("User");
      ci.setPassword("<password>");
      ci.setClsid("2C2E36B7-FE45-4A29-BF89-9BFBA6A40857");
      
      // create a new server
      final Server server = new Server(ci, new ScheduledThreadPoolExecutor(256));
      
      // connect to server
      server.connect();
      final TreeBrowser tb = server.getTreeBrowser();
      // A null browser means no tree browser is available, so this step is skipped. The branches
      // are printed with print, so they share one line.
      if (tb != null)
      {
        final Branch root = tb.browseBranches();
        for (final Branch br : root.getBranches())
        {
          System.out.print("Branch: " + br);
        }
      }
      final FlatBrowser flatBrowser = server.getFlatBrowser();
      if (flatBrowser != null)
      {
        // All browsed items are added to this single group.
        final Group group = server.addGroup("variables");
        
        for (final String item : flatBrowser.browse())
        {
          // Each item has its own try block, so a failure to add or read one item is printed and
          // the loop continues with the next.
          try
          {
            System.out.print(item + ": ");
            final Item it = group.addItem(item);
            // Passing true asks for a read from the device rather than from the server's cache.
            final ItemState st = it.read(true);
            dumpItemState(it, st);
            System.out.println();
            final JIVariant value = st.getValue();
            dumpValue(value);
            System.out.println();
            System.out.println();
          }
          catch (final Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
      // Disconnect is reached only when nothing above throws outside the per-item catch.
      server.disconnect();
    }
    catch (final Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
}
