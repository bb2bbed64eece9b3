/*
 * Reports the SDK version as a fixed string.
 */
package com.baidu.pano.platform.util;

public class SdkVersion
{
  public static String getVersion()
  {
    return "2.9.3";
  }
}
