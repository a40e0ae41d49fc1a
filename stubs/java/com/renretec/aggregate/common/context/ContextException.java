// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a failure in a context.
package com.renretec.aggregate.common.context;

public class ContextException extends Exception
{
  public ContextException(String message)
  {
    super(message);
  }
}
