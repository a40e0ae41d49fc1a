/*
 * Probes one address for OPC servers, using each set of discovery credentials in turn, and turns
 * every server found into a recommended device. For each credentials record it opens a DCOM
 * session and lists servers registered under the OPC DA 1.0, 2.0, 3.0 and XML DA 1.0 categories.
 * It then builds a connection properties record from the credentials plus host, clsid and progid.
 * After a failure a record is tried again until retriesCount attempts are used, and the session is
 * destroyed after each attempt.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.discovery.DeviceRecommendation;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JISession;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;

public class OpcDiscoverableService implements DiscoverableService
{
  /**
   * One record per credentials set, taken from the service definition's connection options.
   */
  private final DataTable connectionPropertiesVariants;
  
  public OpcDiscoverableService(DataTable connectionPropertiesVariants)
  {
    this.connectionPropertiesVariants = connectionPropertiesVariants;
  }
  
  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition serviceDefinition, String address, long timeout, int retriesCount)
  {
    List<DiscoveryResultItem> res = new LinkedList<DiscoveryResultItem>();

    for (DataRecord rec : connectionPropertiesVariants)
    {
      // retriesCount is the total number of attempts per record; zero or less means no attempt is
      // made.
      int retry = retriesCount;

      while (retry > 0)
      {
        JISession session = null;

        try
        {
          String domain = rec.getString(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_DOMAIN);
          String user = rec.getString(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_USER);
          String password = rec.getString(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_PASSWORD);

          session = JISession.createSession(domain, user, password);
          // The long timeout is narrowed to int for the session's sockets.
          session.setGlobalSocketTimeout((int) timeout);
          
          ServerList sl = new ServerList(session, address);
          Category[] controlCategories = new Category[] { Categories.OPCDAServer10, Categories.OPCDAServer20, Categories.OPCDAServer30, Categories.XMLDAServer10 };
          // No required categories, so any server in one of the listed categories qualifies.
          Category[] controlRequirements = new Category[] {};
          Collection<ClassDetails> servers = sl.listServersWithDetails(controlCategories, controlRequirements);

          // Numbers the names: the first server gets the plain name, the second a name ending in
          // "opc2", the third one ending in "opc3".
          int i = 1;

          for (ClassDetails server : servers)
          {
            DataRecord parameters = new DataRecord(OpcDeviceDriver.VFT_CONNECTION_PROPERTIES);

            // Credentials are copied from the discovery record, then host, clsid and progid are
            // set for this server; progid keeps its default when the server reports none.
            DataTableReplication.copyRecord(rec, parameters);
            parameters.setValue(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_HOST, address);
            parameters.setValue(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_CLSID, server.getClsId());

            if (server.getProgId() != null)
              parameters.setValue(OpcDeviceDriver.VF_CONNECTION_PROPERTIES_PROGID, server.getProgId());

            DeviceRecommendation dr = new DeviceRecommendation(Util.descriptionToName(address) + "_" + OpcDeviceDriver.DEVICE_TYPE + (i > 1 ? String.valueOf(i) : ""), server.getDescription());

            DiscoveryResultItem item = new DiscoveryResultItem(serviceDefinition, parameters, dr);
            res.add(item);
            i++;
          }

          // Success ends the retry loop for this record, even when no servers were listed.
          break;
        }
        catch (Exception ex)
        {
          Logger.getLogger(OpcDeviceDriver.LOG).debug("OPC servers discovery error", ex);
          retry --;
        }
        finally
        {
          // Each probe's session is let go, whether the listing worked or failed.
          try
          {
            if (session != null)
              JISession.destroySession(session);
          }
          catch (JIException ex)
          {
            Logger.getLogger(OpcDeviceDriver.LOG).debug("OPC servers discovery error", ex);
          }
        }
      }
    }

    return res;
  }

}
