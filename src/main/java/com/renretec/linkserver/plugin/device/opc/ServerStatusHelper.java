/*
 * Turns an OPC server status into a data table with one record. createFormat defines eleven
 * fields, each with a description taken from Lres.get() by key. getStatus appends values in that
 * same order and with matching types, so the VariableDefinition's format must line up with
 * createFormat field by field. The private state mapper supplies the text form of the server
 * state.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.openscada.opc.dcom.da.OPCSERVERSTATE;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;

public class ServerStatusHelper
{
  
  public static TableFormat createFormat()
  {
    TableFormat rf = new TableFormat(1, 1);
    
    rf.addField(FieldFormat.create("<bandwidth><I><F=N><D=" + Lres.get().getString("statBandwidth") + ">"));
    rf.addField(FieldFormat.create("<buildNumber><I><F=N><D=" + Lres.get().getString("statBuildNumber") + ">"));
    rf.addField(FieldFormat.create("<currentTime><D><F=N><D=" + Lres.get().getString("statCurrentTime") + ">"));
    rf.addField(FieldFormat.create("<groupCount><I><F=N><D=" + Lres.get().getString("statGroupCount") + ">"));
    rf.addField(FieldFormat.create("<lastUpdateTime><D><F=N><D=" + Lres.get().getString("statLastUpdateTime") + ">"));
    rf.addField(FieldFormat.create("<majorVersion><I><F=N><D=" + Lres.get().getString("statMajorVersion") + ">"));
    rf.addField(FieldFormat.create("<minorVersion><I><F=N><D=" + Lres.get().getString("statMinorVersion") + ">"));
    rf.addField(FieldFormat.create("<state><S><F=N><D=" + Lres.get().getString("statServerState") + ">"));
    rf.addField(FieldFormat.create("<stateCode><I><F=N><D=" + Lres.get().getString("statServerStateCode") + ">"));
    rf.addField(FieldFormat.create("<startTime><D><F=N><D=" + Lres.get().getString("statStartTime") + ">"));
    rf.addField(FieldFormat.create("<vendorInfo><S><F=N><D=" + Lres.get().getString("statVendorInformation") + ">"));
    
    return rf;
  }
  
  public static DataTable getStatus(VariableDefinition def, OPCSERVERSTATUS oss) throws ContextException
  {
    // Values are appended by position, so their order must follow the fields in createFormat.
    DataRecord st = new DataRecord(def.getFormat());
    
    // When oss is null, no values are added and the wrapped table holds an empty record.
    if (oss != null)
    {
      st.addInt(oss.getBandWidth());
      // The build number and the versions are cast to int to fill the integer fields.
      st.addInt((int) oss.getBuildNumber());
      // OPC time values are turned into a java.util.Date through their Calendar form.
      st.addDate(oss.getCurrentTime().asCalendar().getTime());
      st.addInt(oss.getGroupCount());
      st.addDate(oss.getLastUpdateTime().asCalendar().getTime());
      st.addInt((int) oss.getMajorVersion());
      st.addInt((int) oss.getMinorVersion());
      // The state is stored twice: as localized text in state and as its numeric id in stateCode.
      st.addString(getServerStateString(oss.getServerState()));
      st.addInt(oss.getServerState().id());
      st.addDate(oss.getStartTime().asCalendar().getTime());
      st.addString(oss.getVendorInfo());
    }
    
    return st.wrap();
  }
  
  /**
   * Known states map to their own resource strings. Any other state gets the unknownServerState
   * text with its numeric id appended, so an id of 9 gives that text followed by 9.
   */
  private static String getServerStateString(OPCSERVERSTATE serverState)
  {
    switch (serverState)
    {
      case OPC_STATUS_RUNNING:
        return Lres.get().getString("statRunning");
      case OPC_STATUS_FAILED:
        return Lres.get().getString("statFailure");
      case OPC_STATUS_NOCONFIG:
        return Lres.get().getString("statConfigurationError");
      case OPC_STATUS_SUSPENDED:
        return Lres.get().getString("statSuspened");
      case OPC_STATUS_TEST:
        return Lres.get().getString("statTest");
      case OPC_STATUS_COMM_FAULT:
        return Lres.get().getString("statCommunicationFailure");
      case OPC_STATUS_UNKNOWN:
        return Lres.get().getString("statUnknown");
      default:
        return Lres.get().getString("unknownServerState") + serverState.id();
    }
  }
  
}
