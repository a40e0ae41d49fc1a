package com.renretec.linkserver.plugin.device.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import org.junit.jupiter.api.Test;

class OpcDeviceDriverTest
{
  @Test
  void setupDeviceContext() throws Exception
  {
    OpcDeviceDriver driver = new OpcDeviceDriver();
    DeviceContext context = new DeviceContext();
    driver.setupDeviceContext(context);

    DataTable props = context.getVariable("connectionProperties", context.getCallerController());
    assertEquals(1, props.getRecordCount());
    DataRecord rec = props.rec();
    assertEquals(30000L, rec.getLong("timeout"));
    for (String field : new String[] { "host", "domain", "user", "password", "clsid", "progid" })
      assertEquals("", rec.getString(field));
    // The timeout must lie in 1..1000000 ms.
    assertThrows(IllegalArgumentException.class, () -> rec.setValue("timeout", 0L));

    DataTable status = context.getVariable("opcServerStatus", context.getCallerController());
    assertEquals(1, status.getRecordCount());
    assertNull(status.rec().getValue("state"));

    assertEquals("opc", context.getDeviceType());
    assertEquals(120000L, context.getDefaultSynchronizationPeriod());
    assertEquals("OPC", driver.getName());
  }
}
