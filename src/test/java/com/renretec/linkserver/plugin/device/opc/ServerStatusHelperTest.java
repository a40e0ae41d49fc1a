/*
 * Checks that ServerStatusHelper turns an OPCSERVERSTATUS into a one-row table in the format it
 * creates, with each status field in a named column. FILETIMEs become dates and the state becomes
 * text plus its code.
 */
package com.renretec.linkserver.plugin.device.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;

import org.junit.jupiter.api.Test;
import org.openscada.opc.dcom.common.FILETIME;
import org.openscada.opc.dcom.da.OPCSERVERSTATE;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;

class ServerStatusHelperTest
{
  /**
   * Builds a status with fixed values and the given state; the driver tests reuse it as the fake
   * server's status.
   */
  static OPCSERVERSTATUS status(OPCSERVERSTATE state)
  {
    OPCSERVERSTATUS oss = new OPCSERVERSTATUS();
    oss.setBandWidth(7);
    oss.setBuildNumber((short) 12);
    // The three FILETIMEs differ only in their second argument, so a time placed in the wrong
    // column fails the check.
    oss.setCurrentTime(new FILETIME(30000000, 3));
    oss.setGroupCount(2);
    oss.setLastUpdateTime(new FILETIME(30000000, 2));
    oss.setMajorVersion((short) 3);
    oss.setMinorVersion((short) 1);
    oss.setServerState(state);
    oss.setStartTime(new FILETIME(30000000, 1));
    oss.setVendorInfo("Test Vendor");
    return oss;
  }

  @Test
  void statusRowFollowsFormatOrder() throws Exception
  {
    OPCSERVERSTATUS oss = status(OPCSERVERSTATE.OPC_STATUS_SUSPENDED);
    // Builds a readable, not writable definition named opcServerStatus in the helper's own format.
    VariableDefinition def = new VariableDefinition("opcServerStatus", ServerStatusHelper.createFormat(), true, false, "", "status");

    DataRecord rec = ServerStatusHelper.getStatus(def, oss).rec();

    assertEquals(7, rec.getValue("bandwidth"));
    assertEquals(12, rec.getValue("buildNumber"));
    assertEquals(oss.getCurrentTime().asCalendar().getTime(), rec.getValue("currentTime"));
    assertEquals(2, rec.getValue("groupCount"));
    assertEquals(oss.getLastUpdateTime().asCalendar().getTime(), rec.getValue("lastUpdateTime"));
    assertEquals(3, rec.getValue("majorVersion"));
    assertEquals(1, rec.getValue("minorVersion"));
    assertEquals("Suspended", rec.getValue("state"));
    assertEquals(OPCSERVERSTATE.OPC_STATUS_SUSPENDED.id(), rec.getValue("stateCode"));
    assertEquals(oss.getStartTime().asCalendar().getTime(), rec.getValue("startTime"));
    assertEquals("Test Vendor", rec.getValue("vendorInfo"));
  }
}
