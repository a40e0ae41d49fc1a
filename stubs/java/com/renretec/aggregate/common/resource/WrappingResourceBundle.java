// Stand-in for the host server's API (the host program that loads this plug-in can't be had here): a bundle answering from the wrapped one.
package com.renretec.aggregate.common.resource;

import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class WrappingResourceBundle extends ResourceBundle
{
  private final PropertyResourceBundle bundle;

  public WrappingResourceBundle(PropertyResourceBundle bundle)
  {
    this.bundle = bundle;
  }

  @Override
  protected Object handleGetObject(String key)
  {
    return bundle.getObject(key);
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return bundle.getKeys();
  }
}
