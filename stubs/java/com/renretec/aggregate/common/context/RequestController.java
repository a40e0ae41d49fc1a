// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): how a request into a context is made.
package com.renretec.aggregate.common.context;

public interface RequestController
{
}
