/*
 * Checks the OPC discovery provider that OpcDeviceDriver creates, with ServerList construction
 * mocked so that listing returns a fixed server list, or fails for user broken. A probe runs check
 * on the first available service definition for one address and tries each credential row of its
 * connection options. Each listed server yields one result, and the result's parameters configure
 * a device through configureService. The first test also connects through FakeOpcServer to show
 * that the configured properties reach the server.
 */
package com.renretec.linkserver.plugin.device.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.when;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JISession;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.list.ServerList;

class OpcDiscoveryTest
{
  /**
   * Must arrive as the ServerList's second constructor argument; recommended names turn its dot
   * and hyphen into underscores.
   */
  private static final String ADDRESS = "opc-host.example";

  /**
   * Builds the CLSID, ProgID and description that one listed server reports.
   */
  static ClassDetails details(String clsid, String progid, String description)
  {
    ClassDetails cd = new ClassDetails();
    cd.setClsId(clsid);
    cd.setProgId(progid);
    cd.setDescription(description);
    return cd;
  }

  /**
   * Stands in for the Windows host's server list: a session of user "broken" fails to list.
   */
  static MockedConstruction<ServerList> serverList(List<ClassDetails> servers)
  {
    // Each ServerList construction is one probe attempt, so tests count attempts through the
    // returned handle.
    return mockConstruction(ServerList.class, (list, context) -> {
      boolean broken = "broken".equals(((JISession) context.arguments().get(0)).getUserName());
      assertEquals(ADDRESS, context.arguments().get(1));
      when(list.listServersWithDetails(any(), any())).thenAnswer(inv -> {
        if (broken)
          throw new JIException(0x80070005);
        return servers;
      });
    });
  }

  /**
   * Fills one credential row of the definition's connection options.
   */
  static void credentials(DataRecord row, String domain, String user, String password)
  {
    row.setValue("domain", domain);
    row.setValue("user", user);
    row.setValue("password", password);
  }

  @Test
  void discoveryAsTheHostRunsIt() throws Exception
  {
    // Both constructions are mocked so that the discovered device can also connect.
    try (MockedConstruction<ServerList> lists = serverList(List.of(details("CLSID-1", "Vendor.OPC.1", "Vendor OPC Server")));
        FakeOpcServer opc = new FakeOpcServer())
    {
      OpcDeviceDriver driver = new OpcDeviceDriver();
      DiscoveryProvider provider = driver.createDiscoveryProvider();
      DiscoverableServiceDefinition definition = provider.getAvailableServices().get(0);
      credentials(definition.getConnectionOptions().rec(), "WORK", "operator", "secret");

      // Probes with the definition's own timeout and retry count.
      List<DiscoveryResultItem> results = definition.createServiceInstance().check(definition, ADDRESS, definition.getTimeout(), definition.getRetries());

      assertEquals(1, results.size());
      // The recommended name is the address with underscores plus _opc, and the description is the
      // server's own.
      assertEquals("opc_host_example_opc", results.get(0).getRecommendation().getName());
      assertEquals("Vendor OPC Server", results.get(0).getRecommendation().getDescription());
      DeviceContext context = new DeviceContext();
      driver.setupDeviceContext(context);
      CallerController caller = context.getCallerController();
      // Configuring an enabled result leaves the device unsuspended and writes its parameters into
      // connectionProperties.
      provider.configureService(definition.getName(), true, context, results.get(0).getParameters().wrap(), caller);
      assertEquals(false, context.getVariable("genericProperties", caller).rec().getValue("suspend"));

      driver.connect();
      assertEquals(ADDRESS, opc.connectionInformation.getHost());
      assertEquals("WORK", opc.connectionInformation.getDomain());
      assertEquals("operator", opc.connectionInformation.getUser());
      assertEquals("secret", opc.connectionInformation.getPassword());
      assertEquals("CLSID-1", opc.connectionInformation.getClsid());
      assertEquals("Vendor.OPC.1", opc.connectionInformation.getProgId());
      // The result carries no timeout, so the 30000 ms default from setupDeviceContext applies
      // during connect.
      assertEquals("30000", opc.timeoutDuringConnect);
    }
  }

  @Test
  void oneResultPerServerAndCredentialRow() throws Exception
  {
    // The first server has no ProgID, which its parameters hold as empty text.
    List<ClassDetails> servers = List.of(details("CLSID-1", null, "First"), details("CLSID-2", "Second.1", "Second"), details("CLSID-3", "Third.1", "Third"));
    try (MockedConstruction<ServerList> lists = serverList(servers))
    {
      DiscoveryProvider provider = new OpcDeviceDriver().createDiscoveryProvider();
      DiscoverableServiceDefinition definition = provider.getAvailableServices().get(0);
      credentials(definition.getConnectionOptions().rec(), "WORK", "operator", "secret");
      // A second credential row: results come row by row, and within a row in server list order.
      credentials(definition.getConnectionOptions().addRecord(), "PLANT", "engineer", "other");

      List<DiscoveryResultItem> results = definition.createServiceInstance().check(definition, ADDRESS, 1000, 1);

      List<String> names = new ArrayList<String>();
      for (DiscoveryResultItem item : results)
        names.add(item.getRecommendation().getName() + " " + item.getRecommendation().getDescription());
      // Later servers get numbered names, opc2 and opc3, and the numbering restarts for each row.
      assertEquals(List.of("opc_host_example_opc First", "opc_host_example_opc2 Second", "opc_host_example_opc3 Third",
          "opc_host_example_opc First", "opc_host_example_opc2 Second", "opc_host_example_opc3 Third"), names);
      DataRecord first = results.get(0).getParameters();
      assertEquals("", first.getString("progid"));
      assertEquals("CLSID-1", first.getString("clsid"));
      // Index 4 is the second server of the second row, so it carries that row's credentials.
      DataRecord second = results.get(4).getParameters();
      assertEquals(List.of(ADDRESS, "PLANT", "engineer", "other", "CLSID-2", "Second.1"), List.of(second.getString("host"), second.getString("domain"),
          second.getString("user"), second.getString("password"), second.getString("clsid"), second.getString("progid")));

      // A device configured from a result that is not enabled starts suspended.
      DeviceContext context = new DeviceContext();
      new OpcDeviceDriver().setupDeviceContext(context);
      provider.configureService(definition.getName(), false, context, second.wrap(), context.getCallerController());
      assertEquals(true, context.getVariable("genericProperties", context.getCallerController()).rec().getValue("suspend"));
    }
  }

  @Test
  void failingProbeIsRetriedAndAnyListingEndsTheRow() throws Exception
  {
    // JISession keeps its real methods; the static mock only counts destroySession calls.
    try (MockedConstruction<ServerList> lists = serverList(Collections.emptyList());
        MockedStatic<JISession> sessions = mockStatic(JISession.class, CALLS_REAL_METHODS))
    {
      DiscoverableServiceDefinition definition = new OpcDeviceDriver().createDiscoveryProvider().getAvailableServices().get(0);
      // Listing as broken always fails; listing as operator succeeds but returns no servers.
      credentials(definition.getConnectionOptions().rec(), "", "broken", "");
      credentials(definition.getConnectionOptions().addRecord(), "", "operator", "secret");

      // With 3 retries the failing row is tried three times, while an empty but successful listing
      // ends its row after one attempt.
      List<DiscoveryResultItem> results = definition.createServiceInstance().check(definition, ADDRESS, 1000, 3);

      assertTrue(results.isEmpty());
      // Three attempts for the failing row, one for the row whose listing found nothing.
      assertEquals(4, lists.constructed().size());
      // Each probe's session is destroyed, the failed ones too.
      sessions.verify(() -> JISession.destroySession(any()), times(4));
    }
  }
}
