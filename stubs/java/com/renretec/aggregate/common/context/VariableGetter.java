// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): computes a variable's value when it is read.
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

public interface VariableGetter
{
  DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException;
}
