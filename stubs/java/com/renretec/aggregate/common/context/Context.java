// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): an object of the host's context tree.
package com.renretec.aggregate.common.context;

public interface Context
{
}
