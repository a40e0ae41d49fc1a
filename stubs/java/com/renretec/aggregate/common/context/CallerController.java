// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): who makes a call into a context.
package com.renretec.aggregate.common.context;

public interface CallerController
{
}
