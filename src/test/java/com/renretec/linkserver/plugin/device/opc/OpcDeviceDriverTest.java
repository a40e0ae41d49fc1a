/*
 * Drives OpcDeviceDriver against FakeOpcServer, whose mocked Server answers for the OPC server,
 * and checks what the driver does with it: the context variables it sets up, the connection
 * properties handed to the server, the asset tree built from branches, variable definitions built
 * from leaves, value conversion in both directions, quality-based status and the server status
 * variable. Each test first builds a branch and leaf tree on the fake, then creates a driver
 * through driver() and connects. It reads assets and then definitions before reading or writing
 * any value. The fake is opened in try-with-resources, so Server construction is mocked only
 * inside each test.
 */
package com.renretec.linkserver.plugin.device.opc;

import static com.renretec.linkserver.plugin.device.opc.FakeOpcServer.READ_WRITE;
import static com.renretec.linkserver.plugin.device.opc.FakeOpcServer.branch;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.LinkServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIFlags;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIUnsignedFactory;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.openscada.opc.dcom.da.OPCSERVERSTATE;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.browser.Branch;

class OpcDeviceDriverTest
{
  /**
   * Serves as an addItem failure, an item error code, an error variant and a write result;
   * wherever the driver reports it, the message shows it as lowercase hex, c0040007.
   */
  private static final int ERROR_CODE = 0xC0040007;

  /**
   * setupDeviceContext runs first because it creates the connectionProperties variable; only then
   * can the host field be set, here to opchost.
   */
  static OpcDeviceDriver driver(DeviceContext context) throws Exception
  {
    OpcDeviceDriver driver = new OpcDeviceDriver();
    driver.setupDeviceContext(context);
    context.setVariableField("connectionProperties", "host", "opchost", context.getCallerController());
    return driver;
  }

  /**
   * Connects and indexes the definitions of all assets by name; readAssets needs a live connection
   * (it throws after disconnect), and readVariableDefinitions takes the assets it returns.
   */
  static Map<String, VariableDefinition> definitions(OpcDeviceDriver driver) throws Exception
  {
    driver.connect();
    Map<String, VariableDefinition> defs = new HashMap<String, VariableDefinition>();
    for (VariableDefinition vd : driver.readVariableDefinitions(driver.readAssets()))
      defs.put(vd.getName(), vd);
    return defs;
  }

  /**
   * verify without times expects exactly one write, so this fails if the item was written more
   * than once before the call.
   */
  static JIVariant written(Item item) throws JIException
  {
    ArgumentCaptor<JIVariant> variant = ArgumentCaptor.forClass(JIVariant.class);
    verify(item).write(variant.capture());
    return variant.getValue();
  }

  /**
   * Builds a value table with one record per value in the definition's own format, so that
   * format's field class and range apply; for example, 256 in the F_UByte format throws.
   */
  static DataTable table(VariableDefinition vd, Object... values)
  {
    DataTable table = new DataTable(vd.getFormat());
    for (Object value : values)
      table.addRecord().addValue(value);
    return table;
  }

  @Test
  void setupDeviceContext() throws Exception
  {
    OpcDeviceDriver driver = new OpcDeviceDriver();
    DeviceContext context = new DeviceContext();
    driver.setupDeviceContext(context);

    // Without any connection, a fresh context gets one connection row with a 30000 ms timeout and
    // empty text in every other field.
    DataTable props = context.getVariable("connectionProperties", context.getCallerController());
    assertEquals(1, props.getRecordCount());
    DataRecord rec = props.rec();
    assertEquals(30000L, rec.getLong("timeout"));
    for (String field : new String[] { "host", "domain", "user", "password", "clsid", "progid" })
      assertEquals("", rec.getString(field));
    // The timeout must lie in 1..1000000 ms.
    assertThrows(IllegalArgumentException.class, () -> rec.setValue("timeout", 0L));

    // The status variable exists before any server is reached, with a null state until a status is
    // read.
    DataTable status = context.getVariable("opcServerStatus", context.getCallerController());
    assertEquals(1, status.getRecordCount());
    assertNull(status.rec().getValue("state"));

    // Device type, the 120000 ms default synchronization period and the driver name all come from
    // setup, not from a server.
    assertEquals("opc", context.getDeviceType());
    assertEquals(120000L, context.getDefaultSynchronizationPeriod());
    assertEquals("OPC", driver.getName());
  }

  /**
   * Follows the host's call order: startSynchronization, connect, readAssets,
   * readVariableDefinitions, then value reads and writes, all against one leaf under
   * Channel1/Device 1.
   */
  @Test
  void synchronizationAsTheHostRunsIt() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      Item item = opc.leaf(branch(branch(opc.root, "Channel1"), "Device 1"), "Channel1.Device 1.Tag-A", new JIVariant(42), JIVariant.VT_I4, READ_WRITE);
      opc.status = ServerStatusHelperTest.status(OPCSERVERSTATE.OPC_STATUS_RUNNING);
      DeviceContext context = new DeviceContext();
      OpcDeviceDriver driver = driver(context);

      driver.startSynchronization();
      driver.connect();
      List<VariableDefinition> defs = driver.readVariableDefinitions(driver.readAssets());
      assertEquals(1, defs.size());
      VariableDefinition vd = defs.get(0);
      // The item ID's dots, spaces and hyphen all become underscores: Channel1.Device 1.Tag-A
      // gives Channel1_Device_1_Tag_A.
      assertEquals("Channel1_Device_1_Tag_A", vd.getName());
      assertEquals(42, driver.readVariableValue(vd).get());
      assertEquals("vs_sync_device_to_server", driver.getCustomVariableStatus(vd.getName()).getStatus());
      // The modification time equals the read state's timestamp, which leaf() sets one second
      // after the host's start time.
      assertEquals(opc.states.get(item.getId()).getTimestamp().getTime(), driver.getVariableModificationTime(vd.getName()));
      // One read for the definition and one for the value: status and modification time use the value's.
      verify(item, times(2)).read(true);
      // By now the fake's RUNNING status has been read into the status variable, where it appears
      // as the text Running.
      assertEquals("Running", context.getVariable("opcServerStatus", context.getCallerController()).rec().getString("state"));

      // The written variant carries 43 as an int, matching the VT_I4 value the item holds.
      driver.writeVariableValue(vd, table(vd, 43), null);
      assertEquals(43, written(item).getObjectAsInt());

      // disconnect reaches the Server mock the driver constructed; afterwards readAssets throws
      // because no connection remains.
      driver.disconnect();
      verify(opc.servers.constructed().get(0)).disconnect();
      assertFalse(driver.isConnected());
      assertThrows(DeviceException.class, driver::readAssets);
    }
  }

  @Test
  void connectUsesConnectionPropertiesAndTimeout() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      DeviceContext context = new DeviceContext();
      OpcDeviceDriver driver = driver(context);
      CallerController caller = context.getCallerController();
      context.setVariableField("connectionProperties", "domain", "WORK", caller);
      context.setVariableField("connectionProperties", "user", "operator", caller);
      context.setVariableField("connectionProperties", "password", "secret", caller);
      context.setVariableField("connectionProperties", "clsid", "2C2E36B7-FE45-4A29-BF89-9BFBA6A40857", caller);
      context.setVariableField("connectionProperties", "timeout", 5000L, caller);
      // This property must be restored after connect: the fake records its value during connect,
      // where the driver has set it to the timeout field, 5000.
      System.setProperty("rpc.socketTimeout", "1234");

      driver.connect();

      assertEquals("5000", opc.timeoutDuringConnect);
      assertEquals("1234", System.getProperty("rpc.socketTimeout"));
      ConnectionInformation ci = opc.connectionInformation;
      assertEquals("opchost", ci.getHost());
      assertEquals("WORK", ci.getDomain());
      assertEquals("operator", ci.getUser());
      assertEquals("secret", ci.getPassword());
      assertEquals("2C2E36B7-FE45-4A29-BF89-9BFBA6A40857", ci.getClsid());
      // Only a clsid was given, and progid then reaches the server as null rather than as empty
      // text.
      assertNull(ci.getProgId());
      assertTrue(driver.isConnected());

      // The fake's Server mock answers getTreeBrowser with this field as it stands at call time,
      // so a null browser makes the next connect fail with DeviceException and leaves that driver
      // disconnected.
      opc.browser = null;
      OpcDeviceDriver withoutBrowser = driver(new DeviceContext());
      assertThrows(DeviceException.class, withoutBrowser::connect);
      assertFalse(withoutBrowser.isConnected());
    }
  }

  /**
   * Renders the asset tree as each ID followed by its children in parentheses, with siblings
   * separated by spaces, for example A(A1(A1x) A2) B; it also checks that each description equals
   * its ID.
   */
  static String describe(List<DeviceAssetDefinition> assets)
  {
    StringBuilder sb = new StringBuilder();
    for (DeviceAssetDefinition asset : assets)
    {
      assertEquals(asset.getId(), asset.getDescription());
      sb.append(asset.getId()).append(asset.getChildren().isEmpty() ? "" : "(" + describe(asset.getChildren()) + ")").append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  void assetsMirrorTheBranchTree() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      // A holds A1 (which holds A1x) and A2, and B is its sibling; the assets must mirror this
      // shape in insertion order.
      Branch a = branch(opc.root, "A");
      branch(branch(a, "A1"), "A1x");
      branch(a, "A2");
      branch(opc.root, "B");
      OpcDeviceDriver driver = driver(new DeviceContext());
      driver.connect();

      assertEquals("A(A1(A1x) A2) B", describe(driver.readAssets()));
    }
  }

  @Test
  void variablesOfEnabledAssetsOnly() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      Branch device = branch(branch(opc.root, "Channel1"), "Device 1");
      opc.leaf(device, "Channel1.Device 1.Tag-A", new JIVariant(1), JIVariant.VT_I4, READ_WRITE);
      opc.leaf(device, "Channel1.Device 1.ReadOnly", new JIVariant(2), JIVariant.VT_I4, 1);
      opc.leaf(device, "Channel1.Device 1.Bad", new JIVariant(3), JIVariant.VT_I4, READ_WRITE);
      // addItem failing for Bad drops only that variable; its siblings keep their definitions.
      when(opc.group.addItem("Channel1.Device 1.Bad")).thenThrow(new JIException(ERROR_CODE));
      // This leaf lies under Off/On, so disabling Off must hide it even though On stays enabled.
      opc.leaf(branch(branch(opc.root, "Off"), "On"), "Off.On.Hidden", new JIVariant(4), JIVariant.VT_I4, READ_WRITE);
      OpcDeviceDriver driver = driver(new DeviceContext());
      driver.connect();
      // Assets come in branch order, so Channel1 is index 0 and Off is index 1.
      List<DeviceAssetDefinition> assets = driver.readAssets();
      // A disabled asset hides its whole subtree, enabled children included.
      assets.get(1).setEnabled(false);

      Map<String, VariableDefinition> defs = new HashMap<String, VariableDefinition>();
      for (VariableDefinition vd : driver.readVariableDefinitions(assets))
        defs.put(vd.getName(), vd);

      // ReadOnly, with access rights 1, still gets a definition; only Bad and Hidden are missing.
      assertEquals(Set.of("Channel1_Device_1_Tag_A", "Channel1_Device_1_ReadOnly"), defs.keySet());
      VariableDefinition tag = defs.get("Channel1_Device_1_Tag_A");
      // The group is remote followed by the branch path joined with |, and the description is the
      // raw item ID.
      assertEquals("remote|Channel1|Device 1", tag.getGroup());
      assertEquals("Channel1.Device 1.Tag-A", tag.getDescription());
      assertTrue(tag.isReadable() && tag.isWritable());
      VariableDefinition readOnly = defs.get("Channel1_Device_1_ReadOnly");
      assertTrue(readOnly.isReadable());
      assertFalse(readOnly.isWritable());
    }
  }

  @Test
  void formatsFollowValueAndCanonicalType() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      Branch f = branch(opc.root, "F");
      // Unsigned byte 200 maps to an Integer field whose range rejects 256.
      opc.leaf(f, "F.UByte", new JIVariant(JIUnsignedFactory.getUnsigned(Short.valueOf((short) 200), JIFlags.FLAG_REPRESENTATION_UNSIGNED_BYTE)), JIVariant.VT_UI1, READ_WRITE);
      opc.leaf(f, "F.UInt", new JIVariant(JIUnsignedFactory.getUnsigned(Long.valueOf(4000000000L), JIFlags.FLAG_REPRESENTATION_UNSIGNED_INT)), JIVariant.VT_UI4, READ_WRITE);
      opc.leaf(f, "F.Cy", new JIVariant(new JICurrency(2, 5000)), JIVariant.VT_CY, READ_WRITE);
      // An array value gives a table of 0 to Integer.MAX_VALUE reorderable records, while a scalar
      // such as the currency value allows one record and no reordering.
      opc.leaf(f, "F.Arr", new JIVariant(new JIArray(new Integer[] { 1, 2, 3 })), JIVariant.VT_ARRAY | JIVariant.VT_I4, READ_WRITE);
      // An error value gives a read-only String field whose default value holds the code in hex.
      opc.leaf(f, "F.Err", FakeOpcServer.error(ERROR_CODE), JIVariant.VT_I4, READ_WRITE);
      // An empty value carries no type of its own, so the canonical type VT_R8 decides, giving
      // Double.
      opc.leaf(f, "F.Empty", JIVariant.EMPTY(), JIVariant.VT_R8, READ_WRITE);
      Map<String, VariableDefinition> defs = definitions(driver(new DeviceContext()));

      FieldFormat uByte = defs.get("F_UByte").getFormat().getField(0);
      assertEquals(Integer.class, uByte.getFieldWrappedClass());
      assertThrows(IllegalArgumentException.class, () -> table(defs.get("F_UByte"), 256));
      assertEquals(Long.class, defs.get("F_UInt").getFormat().getField(0).getFieldWrappedClass());
      assertEquals(Float.class, defs.get("F_Cy").getFormat().getField(0).getFieldWrappedClass());
      TableFormat arr = defs.get("F_Arr").getFormat();
      assertEquals(0, arr.getMinRecords());
      assertEquals(Integer.MAX_VALUE, arr.getMaxRecords());
      assertTrue(arr.isReorderable());
      assertEquals(1, defs.get("F_Cy").getFormat().getMaxRecords());
      assertFalse(defs.get("F_Cy").getFormat().isReorderable());
      FieldFormat err = defs.get("F_Err").getFormat().getField(0);
      assertEquals(String.class, err.getFieldWrappedClass());
      assertTrue(err.isReadonly());
      assertTrue(((String) err.getDefaultValue()).contains("c0040007"));
      assertEquals(Double.class, defs.get("F_Empty").getFormat().getField(0).getFieldWrappedClass());
    }
  }

  @Test
  void valuesConvertToTables() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      Branch v = branch(opc.root, "V");
      opc.leaf(v, "V.Str", new JIVariant(new JIString("abc")), JIVariant.VT_BSTR, READ_WRITE);
      opc.leaf(v, "V.Dbl", new JIVariant(1.5d), JIVariant.VT_R8, READ_WRITE);
      // Currency of 2 units and 5000 fractional units reads as 2.5f, because the fraction counts
      // ten-thousandths: 2 + 5000/10000.
      opc.leaf(v, "V.Cy", new JIVariant(new JICurrency(2, 5000)), JIVariant.VT_CY, READ_WRITE);
      opc.leaf(v, "V.Arr", new JIVariant(new JIArray(new Integer[] { 1, 2, 3 })), JIVariant.VT_ARRAY | JIVariant.VT_I4, READ_WRITE);
      // A 2x3 array becomes one record per row with fields named by column index, so row 1, field
      // "2" holds 6.
      opc.leaf(v, "V.Grid", new JIVariant(new JIArray(new Integer[][] { { 1, 2, 3 }, { 4, 5, 6 } })), JIVariant.VT_ARRAY | JIVariant.VT_I4, READ_WRITE);
      // A variant inside a variant reads as a nested table whose single value is 7.
      opc.leaf(v, "V.Nested", new JIVariant(new JIVariant(7)), JIVariant.VT_VARIANT, READ_WRITE);
      opc.leaf(v, "V.Err", FakeOpcServer.error(ERROR_CODE), JIVariant.VT_I4, READ_WRITE);
      OpcDeviceDriver driver = driver(new DeviceContext());
      Map<String, VariableDefinition> defs = definitions(driver);

      assertEquals("abc", driver.readVariableValue(defs.get("V_Str")).get());
      assertEquals(1.5d, driver.readVariableValue(defs.get("V_Dbl")).get());
      assertEquals(2.5f, driver.readVariableValue(defs.get("V_Cy")).get());
      DataTable arr = driver.readVariableValue(defs.get("V_Arr"));
      assertEquals(3, arr.getRecordCount());
      assertEquals(3, arr.getRecord(2).getValue(0));
      DataTable grid = driver.readVariableValue(defs.get("V_Grid"));
      assertEquals(3, grid.getFieldCount());
      assertEquals(2, grid.getRecordCount());
      assertEquals(6, grid.getRecord(1).getValue("2"));
      DataTable nested = (DataTable) driver.readVariableValue(defs.get("V_Nested")).get();
      assertEquals(7, nested.get());
      // Reading an error value throws with the code in the message instead of returning a table.
      DeviceException ex = assertThrows(DeviceException.class, () -> driver.readVariableValue(defs.get("V_Err")));
      assertTrue(ex.getMessage().contains("Error c0040007"), ex.getMessage());
    }
  }

  @Test
  void statusFollowsQualityAndModificationTimeFollowsStart() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      JIVariant value = new JIVariant(1);
      long after = LinkServer.getStartTime().getTime() + 1000;
      opc.leaf(branch(opc.root, "S"), "S.Q", value, JIVariant.VT_I4, READ_WRITE);
      OpcDeviceDriver driver = driver(new DeviceContext());
      VariableDefinition vd = definitions(driver).get("S_Q");

      // Quality maps to status as 0x00 error, 0x44 uncertain, 0xC0 device to server and 0xD8
      // server to device; each state() call replaces the item's state, and each status call sees
      // the new one.
      Object[][] cases = { { 0x00, "vs_sync_error" }, { 0x44, "vs_sync_uncertain" }, { 0xC0, "vs_sync_device_to_server" }, { 0xD8, "vs_sync_server_to_device" } };
      for (Object[] c : cases)
      {
        opc.state("S.Q", 0, value, (Integer) c[0], after);
        assertEquals(c[1], driver.getCustomVariableStatus("S_Q").getStatus());
      }
      // With an error code, the comment spells out quality 0x55 and appends the code in hex.
      opc.state("S.Q", ERROR_CODE, value, 0x55, after);
      assertEquals("OPC Quality Uncertain/Engineering Units Exceeded/Low Limited (Error: c0040007)", driver.getCustomVariableStatus("S_Q").getComment());

      // Within one synchronization the value's read serves status and modification time.
      driver.readVariableValue(vd);
      // This changed state, with a timestamp before the start, goes unseen: status stays uncertain
      // from the earlier 0x55 and the time stays at after.
      opc.state("S.Q", 0, value, 0x00, LinkServer.getStartTime().getTime() - 1000);
      assertEquals("vs_sync_uncertain", driver.getCustomVariableStatus("S_Q").getStatus());
      assertEquals(after, driver.getVariableModificationTime("S_Q").getTime());
      // startSynchronization drops the cached read, so the 0x00 quality shows, and a timestamp one
      // second before the host started gives no modification time.
      driver.startSynchronization();
      assertEquals("vs_sync_error", driver.getCustomVariableStatus("S_Q").getStatus());
      assertNull(driver.getVariableModificationTime("S_Q"));
    }
  }

  @Test
  void serverStatusVariableKeepsLastKnownState() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      DeviceContext context = new DeviceContext();
      OpcDeviceDriver driver = driver(context);
      opc.status = ServerStatusHelperTest.status(OPCSERVERSTATE.OPC_STATUS_COMM_FAULT);
      // definitions() connects and reads definitions, which stores the COMM_FAULT status in the
      // context.
      definitions(driver);

      // The status read fails now; the state read before stays.
      opc.status = null;
      driver.readVariableDefinitions(driver.readAssets());

      // State, code and vendor info all keep the COMM_FAULT values read earlier.
      DataRecord rec = context.getVariable("opcServerStatus", context.getCallerController()).rec();
      assertEquals("Communication Failure", rec.getString("state"));
      assertEquals(OPCSERVERSTATE.OPC_STATUS_COMM_FAULT.id(), rec.getValue("stateCode"));
      assertEquals("Test Vendor", rec.getString("vendorInfo"));
    }
  }

  @Test
  void writesFollowTheItemsCurrentType() throws Exception
  {
    try (FakeOpcServer opc = new FakeOpcServer())
    {
      Branch w = branch(opc.root, "W");
      Item i2 = opc.leaf(w, "W.I2", new JIVariant((short) 5), JIVariant.VT_I2, READ_WRITE);
      Item i1 = opc.leaf(w, "W.I1", new JIVariant('x'), JIVariant.VT_I1, READ_WRITE);
      Item str = opc.leaf(w, "W.Str", new JIVariant(new JIString("abc")), JIVariant.VT_BSTR, READ_WRITE);
      Item cy = opc.leaf(w, "W.Cy", new JIVariant(new JICurrency(2, 5000)), JIVariant.VT_CY, READ_WRITE);
      Item arr = opc.leaf(w, "W.Arr", new JIVariant(new JIArray(new Integer[] { 1, 2, 3 })), JIVariant.VT_ARRAY | JIVariant.VT_I4, READ_WRITE);
      Item grid = opc.leaf(w, "W.Grid", new JIVariant(new JIArray(new Integer[][] { { 1, 2, 3 }, { 4, 5, 6 } })), JIVariant.VT_ARRAY | JIVariant.VT_I4, READ_WRITE);
      Item dbl = opc.leaf(w, "W.Dbl", new JIVariant(1.5d), JIVariant.VT_R8, READ_WRITE);
      OpcDeviceDriver driver = driver(new DeviceContext());
      Map<String, VariableDefinition> defs = definitions(driver);

      // Each write converts the table value to the type of the item's current value: int 7 reaches
      // the VT_I2 item as a short.
      driver.writeVariableValue(defs.get("W_I2"), table(defs.get("W_I2"), 7), null);
      assertEquals(Short.valueOf((short) 7), written(i2).getObject());
      // For the VT_I1 item, 65 is written as some numeric type, so the check goes through
      // intValue.
      driver.writeVariableValue(defs.get("W_I1"), table(defs.get("W_I1"), 65), null);
      assertEquals(65, ((Number) written(i1).getObject()).intValue());
      driver.writeVariableValue(defs.get("W_Str"), table(defs.get("W_Str"), "new"), null);
      assertEquals("new", ((JIString) written(str).getObject()).getString());
      // 3.25f becomes a currency whose units plus fractional units over 10000 give 3.25, that is 3
      // and 2500.
      driver.writeVariableValue(defs.get("W_Cy"), table(defs.get("W_Cy"), 3.25f), null);
      JICurrency currency = (JICurrency) written(cy).getObject();
      assertEquals(3.25f, currency.getUnits() + currency.getFractionalUnits() / 10000.0f);
      // An array item takes one element per record, so two records write a two-element array in
      // place of the three read.
      driver.writeVariableValue(defs.get("W_Arr"), table(defs.get("W_Arr"), 4, 5), null);
      assertArrayEquals(new Integer[] { 4, 5 }, (Object[]) written(arr).getObjectAsArray().getArrayInstance());
      // Writing back the table read from the grid rebuilds the same 2x3 array.
      driver.writeVariableValue(defs.get("W_Grid"), driver.readVariableValue(defs.get("W_Grid")), null);
      assertArrayEquals(new Integer[][] { { 1, 2, 3 }, { 4, 5, 6 } }, (Object[]) written(grid).getObjectAsArray().getArrayInstance());
      driver.writeVariableValue(defs.get("W_Dbl"), table(defs.get("W_Dbl"), 2.5d), null);
      // A double value stays a Double on the way out.
      assertInstanceOf(Double.class, written(dbl).getObject());
      assertEquals(2.5d, written(dbl).getObject());

      // A nonzero write result turns into a DeviceException whose message starts with the code in
      // hex.
      when(dbl.write(any())).thenReturn(ERROR_CODE);
      DeviceException ex = assertThrows(DeviceException.class, () -> driver.writeVariableValue(defs.get("W_Dbl"), table(defs.get("W_Dbl"), 1d), null));
      assertTrue(ex.getMessage().startsWith("Error c0040007"), ex.getMessage());
    }
  }
}
