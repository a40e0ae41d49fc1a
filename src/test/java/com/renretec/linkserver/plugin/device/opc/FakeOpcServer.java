package com.renretec.linkserver.plugin.device.opc;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.renretec.linkserver.LinkServer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;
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
import org.mockito.MockedConstruction;

/**
 * Stands in for the OPC server, a Windows DCOM server that can't run here: while it is open, every
 * utgard Server the driver creates is a mock answering from the branch tree, item states and server
 * status held here (no status: its read fails).
 */
class FakeOpcServer implements AutoCloseable
{
  /**
   * Access-rights mask for a readable and writable item. The tests pass 1 for an item that is
   * readable but not writable.
   */
  static final int READ_WRITE = 3;

  final Branch root = new Branch();
  final Map<String, ItemState> states = new HashMap<String, ItemState>();
  final Map<String, OPCITEMRESULT> infos = new HashMap<String, OPCITEMRESULT>();
  final Map<String, Item> items = new HashMap<String, Item>();
  final Group group = mock(Group.class);
  /**
   * This field is not final so a test can set it to null. The mocked getTreeBrowser reads it on
   * every call, so connect then fails.
   */
  TreeBrowser browser = mock(TreeBrowser.class);
  OPCSERVERSTATUS status;
  /**
   * Set by every Server construction, so it holds the arguments of the most recent one.
   */
  ConnectionInformation connectionInformation;
  /**
   * Holds rpc.socketTimeout as it stood while connect ran, so a test can compare it with the value
   * seen afterwards.
   */
  String timeoutDuringConnect;
  final MockedConstruction<Server> servers;

  FakeOpcServer() throws Exception
  {
    when(browser.browseBranches()).thenReturn(root);
    // Answers for every registered leaf, whatever IDs were asked for, each with result code 0.
    when(group.validateItems(any(String[].class))).thenAnswer(inv -> {
      Map<String, Result<OPCITEMRESULT>> res = new HashMap<String, Result<OPCITEMRESULT>>();
      infos.forEach((id, info) -> res.put(id, new Result<OPCITEMRESULT>(info, 0)));
      return res;
    });
    // An ID that no leaf registered gives null.
    when(group.addItem(anyString())).thenAnswer(inv -> items.get(inv.getArgument(0)));
    // Every Server built before close is a mock. Browser and status are looked up per call, so
    // changes a test makes after connecting still take effect.
    servers = mockConstruction(Server.class, (server, context) -> {
      connectionInformation = (ConnectionInformation) context.arguments().get(0);
      when(server.getTreeBrowser()).thenAnswer(inv -> browser);
      when(server.addGroup()).thenReturn(group);
      when(server.getServerState(anyInt())).thenAnswer(inv -> {
        if (status == null)
          throw new JIException(0x80004005);
        return status;
      });
      doAnswer(inv -> timeoutDuringConnect = System.getProperty("rpc.socketTimeout")).when(server).connect();
    });
  }

  static Branch branch(Branch parent, String name)
  {
    Branch branch = new Branch(parent, name);
    parent.getBranches().add(branch);
    return branch;
  }

  /**
   * A leaf whose item reads the value with good quality, stamped after the host started.
   */
  Item leaf(Branch parent, String itemId, JIVariant value, int canonicalType, int accessRights) throws Exception
  {
    // The leaf name is the text after the last dot: "Channel1.Device 1.Tag-A" gives "Tag-A". An ID
    // without a dot keeps its whole text, since -1 + 1 = 0.
    parent.getLeaves().add(new Leaf(parent, itemId.substring(itemId.lastIndexOf('.') + 1), itemId));
    // Quality 0xC0 maps to vs_sync_device_to_server in the driver tests. The stamp is one second
    // after the host's start time.
    state(itemId, 0, value, 0xC0, LinkServer.getStartTime().getTime() + 1000);
    OPCITEMRESULT info = new OPCITEMRESULT();
    info.setCanonicalDataType((short) canonicalType);
    info.setAccessRights(accessRights);
    infos.put(itemId, info);
    Item item = mock(Item.class);
    when(item.getId()).thenReturn(itemId);
    // The item reads the map at call time, so a later state() call changes what the next read
    // returns.
    when(item.read(anyBoolean())).thenAnswer(inv -> states.get(itemId));
    items.put(itemId, item);
    return item;
  }

  /**
   * A VT_ERROR value as the server sends it: j-interop builds one only when it decodes the wire
   * format (its public constructor makes one whose getObjectAsSCODE fails), so a mock stands in.
   */
  static JIVariant error(int code) throws JIException
  {
    JIVariant variant = mock(JIVariant.class);
    when(variant.getType()).thenReturn(JIVariant.VT_ERROR);
    when(variant.getObjectAsSCODE()).thenReturn(code);
    return variant;
  }

  void state(String itemId, int errorCode, JIVariant value, int quality, long timestamp)
  {
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(timestamp);
    states.put(itemId, new ItemState(errorCode, value, time, (short) quality));
  }

  @Override
  public void close()
  {
    // Ends construction mocking; any Server built afterwards is a real one.
    servers.close();
  }
}
