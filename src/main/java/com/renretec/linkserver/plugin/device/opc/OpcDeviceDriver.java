/*
 * Connects to an OPC DA server over DCOM, turns its browse tree into device assets and its leaf
 * items into context variables, and reads and writes those items. connect builds the Server from
 * the connectionProperties record and opens one Group. readAssets maps branches to assets, and
 * readVariableDefinitions adds an Item to that group for each leaf under the enabled assets,
 * recording it in variableToItem. Later value, status, timestamp and write calls find their Item
 * through that map, and within one synchronization they share the ItemState that readVariableValue
 * cached. disconnect drops the Server, so a later connect builds a new one.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.LinkServer;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.openscada.opc.dcom.common.Result;
import org.openscada.opc.dcom.da.OPCITEMRESULT;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Group;
import org.openscada.opc.lib.da.Item;
import org.openscada.opc.lib.da.ItemState;
import org.openscada.opc.lib.da.Server;
import org.openscada.opc.lib.da.browser.Branch;
import org.openscada.opc.lib.da.browser.Leaf;
import org.openscada.opc.lib.da.browser.TreeBrowser;

public class OpcDeviceDriver extends AbstractDeviceDriver
{
  public static final String LOG = "ag.device.opc";
  
  /**
   * JVM system property that connect sets to the configured timeout, but only while server.connect
   * runs.
   */
  private static final String RPC_SOCKET_TIMEOUT              = "rpc.socketTimeout";

  private static final String V_OPC_SERVER_STATUS = "opcServerStatus";

  static final String VF_CONNECTION_PROPERTIES_HOST = "host";
  static final String VF_CONNECTION_PROPERTIES_DOMAIN = "domain";
  static final String VF_CONNECTION_PROPERTIES_USER = "user";
  static final String VF_CONNECTION_PROPERTIES_PASSWORD = "password";
  static final String VF_CONNECTION_PROPERTIES_CLSID = "clsid";
  static final String VF_CONNECTION_PROPERTIES_PROGID = "progid";
  static final String VF_CONNECTION_PROPERTIES_TIMEOUT = "timeout";

  /**
   * At least one record and no upper bound: each record is one set of domain, user and password
   * that discovery tries in turn.
   */
  static final TableFormat FORMAT_DISCOVERY_CONNECTION_OPTIONS = new TableFormat(1, Integer.MAX_VALUE);
  /**
   * Exactly one record, holding the settings that connect reads.
   */
  static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
  
  public static final String DEVICE_TYPE = "opc";
  
  /**
   * Milliseconds allowed for the server state request in readVariableDefinitions.
   */
  private static final int GET_STATE_TIMEOUT = 10000;
  
  /**
   * Core thread count of the scheduled executor that each connect hands to a new Server.
   */
  public static final int CORE_POOL_SIZE = 4;

  /**
   * Field formats are built once. The discovery options reuse the same domain, user and password
   * formats, so a discovery record can be copied field by field into a connection properties
   * record before host, clsid and progid are filled in from the probe.
   */
  static
  {
    FieldFormat host = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_HOST + "><S><D=" + Cres.get().getString("ipOrHost") + ">");
    FieldFormat domain = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_DOMAIN + "><S><D=" + Lres.get().getString("domain") + ">");
    FieldFormat user = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_USER + "><S><D=" + Cres.get().getString("username") + ">");
    FieldFormat password = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">");
    FieldFormat clsid = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_CLSID + "><S><D=" + Lres.get().getString("clsid") + ">");
    FieldFormat progid = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_PROGID + "><S><D=" + Lres.get().getString("progid") + ">");
    FieldFormat timeout = FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_TIMEOUT + "><L><A=30000><D=" + Cres.get().getString("timeout") + "><V=<L=1 1000000>><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 3) + ">");

    VFT_CONNECTION_PROPERTIES.addField(host);
    VFT_CONNECTION_PROPERTIES.addField(domain);
    VFT_CONNECTION_PROPERTIES.addField(user);
    VFT_CONNECTION_PROPERTIES.addField(password);
    VFT_CONNECTION_PROPERTIES.addField(clsid);
    VFT_CONNECTION_PROPERTIES.addField(progid);
    VFT_CONNECTION_PROPERTIES.addField(timeout);
    
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField(domain);
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField(user);
    FORMAT_DISCOVERY_CONNECTION_OPTIONS.addField(password);
  }

  /**
   * Set by connect and cleared by disconnect; readAssets, readVariableDefinitions and the status
   * read use it directly.
   */
  private Server server;
  /**
   * The single OPC group that every variable's Item is added to.
   */
  private Group group;
  /**
   * Maps a variable name to its OPC Item and is filled by readVariableDefinitions; value, status,
   * timestamp and write calls look items up here.
   */
  private Map<String, Item> variableToItem = new LinkedHashMap<String, Item>();
  /**
   * Keyed by variable name; filled by readVariableValue and cleared at the start of each
   * synchronization, so that value, status and modification time come from one fresh read.
   */
  private Map<String, ItemState> itemStateCache = new LinkedHashMap<String, ItemState>();
  /**
   * Last server state, refreshed in readVariableDefinitions. A failed read keeps the previous
   * value, and it is null until the first successful read.
   */
  private OPCSERVERSTATUS serverStatus;

  
  public OpcDeviceDriver()
  {
    super(Lres.get().getString("opc"), Lres.get().getString("opcFull"), VFT_CONNECTION_PROPERTIES);
  }

  public boolean isUsesAssets()
  {
    return true;
  }

  /**
   * Turns off the j-Interop built-in log handler for the whole process; a failure is only logged,
   * so plugin start-up continues.
   */
  public void globalInit(Context rootContext) throws PluginException
  {
    try
    {
      JISystem.setInBuiltLogHandler(false);
    }
    catch (Exception ex)
    {
      Logger.getLogger(LOG).error("Error disabling logging DCOM-level logging", ex);
    }
  }

  @Override
  public DiscoveryProvider createDiscoveryProvider()
  {
    return new OpcDiscoveryProvider(this);
  }

  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);

    // Two minutes, in milliseconds.
    deviceContext.setDefaultSynchronizationPeriod(120000L);

    // Holds the single connection settings record; only manager permissions may write it.
    VariableDefinition vd = new VariableDefinition("connectionProperties", VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_opc");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    // Its value is produced on each read by opcServerStatusGetter from the last cached server
    // state.
    vd = new VariableDefinition(V_OPC_SERVER_STATUS, ServerStatusHelper.createFormat(), true, false, Lres.get().getString("opcServerStatus"), "status");
    vd.setGetter(opcServerStatusGetter);
    deviceContext.addVariableDefinition(vd);

    deviceContext.setDeviceType(DEVICE_TYPE);
  }

  @Override
  public void startSynchronization() throws DeviceException
  {
    // Cleared before the superclass runs the cycle, so a state cached in the previous
    // synchronization is not served as current.
    this.itemStateCache.clear();
    
    super.startSynchronization();
  }

  @Override
  public void connect() throws DeviceException
  {
    try
    {
      DataRecord connProps = getDeviceContext().getVariable("connectionProperties", getDeviceContext().getCallerController()).rec();

      ConnectionInformation ci = new ConnectionInformation();
      ci.setHost(connProps.getString(VF_CONNECTION_PROPERTIES_HOST));
      ci.setDomain(connProps.getString(VF_CONNECTION_PROPERTIES_DOMAIN));
      ci.setUser(connProps.getString(VF_CONNECTION_PROPERTIES_USER));
      ci.setPassword(connProps.getString(VF_CONNECTION_PROPERTIES_PASSWORD));
      // An empty clsid or progid is left unset, so the connection uses whichever of the two was
      // given.
      String clsid = connProps.getString(VF_CONNECTION_PROPERTIES_CLSID);
      if (clsid.length() > 0)
        ci.setClsid(clsid);
      String progid = connProps.getString(VF_CONNECTION_PROPERTIES_PROGID);
      if (progid.length() > 0)
        ci.setProgId(progid);

      // Each connect creates a new executor with CORE_POOL_SIZE core threads for this Server.
      server = new Server(ci, new ScheduledThreadPoolExecutor(CORE_POOL_SIZE));

      // System properties are process-wide, so the configured timeout is applied only around
      // server.connect and the earlier value is put back afterwards if there was one.
      String oldTimeout = System.getProperty(RPC_SOCKET_TIMEOUT);
      
      try
      {
        System.setProperty(RPC_SOCKET_TIMEOUT, String.valueOf(connProps.getLong(VF_CONNECTION_PROPERTIES_TIMEOUT)));
        server.connect();
      }
      finally
      {
        if (oldTimeout != null)
        {
          System.setProperty(RPC_SOCKET_TIMEOUT, oldTimeout);
        }
      }

      // Created right after connecting; readVariableDefinitions adds every item to this group.
      group = server.addGroup();

      TreeBrowser browser = server.getTreeBrowser();
      // A server without browsing cannot supply assets or items, so connect fails here before
      // super.connect runs.
      if (browser == null)
      {
        throw new DeviceException("OPC server browser not available");
      }
      
      super.connect();
    }
    catch (Exception ex)
    {
      // Any failure, including the missing-browser case, surfaces as a DeviceException wrapping
      // the cause.
      throw new DeviceException(ex);
    }
  }

  /**
   * Each branch of the server tree becomes an asset whose id and description are both the branch
   * name; leaves do not become assets. A null browser is reported as a disconnection and rethrown
   * unchanged, while other failures are wrapped with their message.
   */
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      List<DeviceAssetDefinition> groups = new LinkedList<DeviceAssetDefinition>();
      TreeBrowser browser = server.getTreeBrowser();
      if (browser == null)
        throw new DisconnectionException(Cres.get().getString("disconnected"));
      Branch root = browser.browseBranches();

      fillGroup(browser, groups, root);

      return groups;
    }
    catch (DisconnectionException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  /**
   * Walks depth-first: browser.fill loads a branch's children before the recursion, and an asset
   * is added to the list only after its own subtree is built.
   */
  private void fillGroup(TreeBrowser browser, List<DeviceAssetDefinition> groups, Branch root) throws IllegalArgumentException, UnknownHostException, JIException
  {
    for (Branch br : root.getBranches())
    {
      browser.fill(br);
      DeviceAssetDefinition group = new DeviceAssetDefinition(br.getName(), br.getName());
      fillGroup(browser, group.getChildren(), br);
      groups.add(group);
    }
  }

  /**
   * Takes the timestamp from the cached or freshly read state and returns it only if it is later
   * than the server start time. For example, with start at 10:00 a timestamp of 09:59 yields null;
   * a variable with no item also yields null.
   */
  public Date getVariableModificationTime(String variable) throws DeviceException, DisconnectionException
  {
    ItemState state = fetchItemState(variable);

    Date md = state != null ? state.getTimestamp().getTime() : null;
    return md != null && md.getTime() > LinkServer.getStartTime().getTime() ? md : null;
  }

  @Override
  public VariableStatus getCustomVariableStatus(String variable) throws DeviceException, DisconnectionException
  {
    ItemState state = fetchItemState(variable);
    
    // Null for a variable that has no item.
    if (state == null)
      return null;
    
    Short quality = state.getQuality();
    
    int majorQuality = ItemQuality.getMajorQuality(quality);

    // A nonzero error code is appended in hex, so 255 gives " (<error text>: ff)"; zero adds
    // nothing.
    String errorCode = state.getErrorCode() != 0 ? (" (" + Cres.get().getString("error") + ": " + Integer.toHexString(state.getErrorCode()) + ")") : ""; 
    String description = ItemQuality.getQualityString(quality) + errorCode;

    // Major quality 0 maps to error and 1 to uncertain. Major quality 3 maps to device-to-server,
    // or to server-to-device when local override is set. Any other major value throws
    // IllegalStateException.
    switch (majorQuality)
    {
      case 0:
        return new VariableStatus("vs_sync_error", description);

      case 1:
        return new VariableStatus("vs_sync_uncertain", description);

      case 3:
        if (ItemQuality.isLocalOverride(quality))
          return new VariableStatus("vs_sync_server_to_device", description);
        else
          return new VariableStatus("vs_sync_device_to_server", description);

      default:
        throw new IllegalStateException("Unknown OPC major quality: " + majorQuality);
    }
  }

  /**
   * Builds one variable per OPC leaf under the enabled assets. Leaf item ids are validated in one
   * batch, then each leaf is added to the group, read once so FormatConverter can derive the
   * format from its live state, and mapped to its variable name. A leaf that fails any step is
   * logged and skipped, so the returned list can be shorter than the leaf list.
   */
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
  {
    try
    {
      try
      {
        // Server status is refreshed here with a 10-second limit; any Throwable is only logged, so
        // variable discovery goes on without it.
        serverStatus = server.getServerState(GET_STATE_TIMEOUT); 
      }
      catch (Throwable ex)
      {
        Logger.getLogger(LOG).warn("Error reading OPC server status", ex);
      }
      
      List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
      List<Leaf> leafs = new LinkedList<Leaf>();

      TreeBrowser browser = server.getTreeBrowser();
      if (browser == null)
        throw new DisconnectionException(Cres.get().getString("disconnected"));
      Branch root = browser.browseBranches();

      // Assets are matched to branches by name, level by level, starting at the root.
      for (DeviceAssetDefinition group : groups)
      {
        fillGroupItems(browser, group, leafs, root);
      }
      
      List<String> items = new LinkedList<String>();
      
      for (Leaf leaf : leafs)
      {
        items.add(leaf.getItemId());
      }

      // Validation results are keyed by item id and looked up per leaf below.
      Map<String, Result<OPCITEMRESULT>> itemData = group.validateItems(items.toArray(new String[items.size()]));

      for (Leaf leaf : leafs)
      {
        try
        {
          Item item = group.addItem(leaf.getItemId());
          ItemState state = readItemState(item);
          OPCITEMRESULT info = itemData.get(leaf.getItemId()).getValue();

          VariableDefinition vd = FormatConverter.constructVariableDefinition(item, state, info);
          defs.add(vd);

          variableToItem.put(vd.getName(), item);
        }
        catch (Exception ex)
        {
          Logger.getLogger(LOG).warn("Cannot read value of item '" + leaf.getItemId() + "' to convert its format to context variable format", ex);
        }
      }

      return defs;
    }
    catch (DisconnectionException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DeviceException(ex);
    }
  }

  /**
   * A disabled asset is skipped together with its whole subtree. Otherwise its branch is found by
   * name under the parent branch, filled, its leaves appended, and each child asset resolved under
   * that branch. An asset with no matching branch is logged and its subtree skipped.
   */
  private void fillGroupItems(TreeBrowser browser, DeviceAssetDefinition group, List<Leaf> leafs, Branch root) throws UnknownHostException, JIException
  {
    if (!group.isEnabled())
      return;

    Branch br = getSubbranch(root, group.getId());

    if (br == null)
    {
      Logger.getLogger(LOG).error("Branch " + group.getId() + " not found in " + root.getName());
      return;
    }

    Logger.getLogger(LOG).debug("Filling " + group.getId() + " in " + root.getName());
    browser.fill(br);

    for (Leaf leaf : br.getLeaves())
    {
      Logger.getLogger(LOG).debug("Found leaf " + leaf.getItemId() + " (" + leaf.getName() + ") in " + br.getName());
      leafs.add(leaf);
    }

    for (DeviceAssetDefinition subgroup : group.getChildren())
    {
      fillGroupItems(browser, subgroup, leafs, br);
    }
  }

  /**
   * Returns the first direct child whose name equals id exactly, or null; deeper levels are not
   * searched.
   */
  private Branch getSubbranch(Branch root, String id)
  {
    for (Branch cur : root.getBranches())
    {
      if (cur.getName().equals(id))
        return cur;
    }

    return null;
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    try
    {
      Item item = variableToItem.get(vd.getName());
      ItemState state = readItemState(item);
      itemStateCache.put(vd.getName(), state);
      return FormatConverter.constructDataTable(vd.getName(), vd.getFormat(), state.getValue());
    }
    catch (JIException ex)
    {
      throw new DeviceException(ex);
    }
  }

  /*
   * Returns the cached item state if present, otherwise reads it from the
   * device; null if the variable has no item.
   */
  private ItemState fetchItemState(String variable) throws DeviceException
  {
    ItemState state = this.itemStateCache.get(variable);

    if (state != null)
      return state;

    Item item = variableToItem.get(variable);
    try
    {
      return item != null ? readItemState(item) : null;
    }
    catch (JIException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  /**
   * read(true) asks the OPC server to read from the device rather than from its cache.
   */
  private ItemState readItemState(Item item) throws JIException
  {
    return item.read(true);
  }

  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException
  {
    try
    {
      Item item = variableToItem.get(vd.getName());
      // A cache read is enough here; its state is passed to FormatConverter together with the new
      // value to build the variant.
      ItemState state = item.read(false);
      
      Integer code = item.write(FormatConverter.constructVariant(vd, item, state, value));

      // A null or zero result means success; any other code is turned into OPC error text.
      if (code != null && code != 0)
        throw new DeviceException(FormatConverter.getOpcErrorText(code));
    }
    catch (JIException ex)
    {
      throw new DeviceException(ex);
    }
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    // Nulling the field makes a repeated disconnect skip the server call.
    if (server != null)
    {
      server.disconnect();
      server = null;
    }
    
    super.disconnect();
  }

  /**
   * Null until readVariableDefinitions has read a status successfully.
   */
  public OPCSERVERSTATUS getServerStatus()
  {
    return serverStatus;
  }
  
  /**
   * Built per driver instance, so each device's status variable reports its own server.
   */
  private VariableGetter opcServerStatusGetter = new VariableGetter()
  {
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
      return ServerStatusHelper.getStatus(def, getServerStatus());
    }
  };
}
