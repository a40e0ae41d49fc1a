/*
 * Asks a remote host for its registered OPC server classes, filtered by the listed implemented
 * categories, and logs the description, ProgID and CLSID of each. Logging is set up the same way
 * as in the other test: J-Interop's own handler is off and log4j reads a watched file.
 */
package com.renretec.linkserver.plugin.device.opc;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jinterop.dcom.common.JISystem;
import org.openscada.opc.dcom.list.ClassDetails;
import org.openscada.opc.lib.list.Categories;
import org.openscada.opc.lib.list.Category;
import org.openscada.opc.lib.list.ServerList;

public class ServerListTest
{
  
  public static void main(final String[] args)
  {
    try
    {
      
      JISystem.setInBuiltLogHandler(false);
      JISystem.setAutoRegisteration(true);
      DOMConfigurator.configureAndWatch("../linkserver-core/logging.xml", 10000);
      
      final String host = System.getProperty("opc.host", "192.168.1.124");
      final String domain = "";
      final String user = "User";
      final String password = "<password>";
      
      final ServerList sl = new ServerList(host, user, password, domain);
      final Category[] implemented = new Category[] {Categories.OPCDAServer10, Categories.OPCDAServer20, Categories.OPCDAServer30, Categories.XMLDAServer10};
      // An empty required array adds no further category requirement.
      final Category[] required = new Category[0];
      final Collection<ClassDetails> servers = sl.listServersWithDetails(implemented, required);
      for (final ClassDetails cd : servers)
        Logger.getLogger("ag.core").info("Server: " + cd.getDescription() + " (" + cd.getProgId() + " / " + cd.getClsId() + ")");
    }
    catch (final Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
