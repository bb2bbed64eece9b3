/*
 * Orders name-value pairs by name with case-sensitive String.compareTo, so SignUtils can sort
 * parameters; any object that is not a NameValuePair fails with ClassCastException.
 */
package com.baidu.pano.platform.util;

import java.util.Comparator;

class ParamComparator
  implements Comparator
{
  public int compareKeys(NameValuePair first, NameValuePair second)
  {
    return first.getName().compareTo(second.getName());
  }

  @Override
  public int compare(Object first, Object second)
  {
    return compareKeys((NameValuePair)first, (NameValuePair)second);
  }
}
