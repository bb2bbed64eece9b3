/*
 * Builds an MD5 signature for request parameters. sign sorts the pairs by name, joins them as a
 * query-style string with a fixed suffix, and hashes the bytes. md5 turns the digest into
 * lowercase hex through toHex and appendHexByte. Failures come back as an empty string rather than
 * an exception.
 */
package com.baidu.pano.platform.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

public class SignUtils
{
  public static String sign(ArrayList<NameValuePair> params)
  {
    if ((params == null) || (params.size() == 0))
      return "";
    StringBuilder builder = new StringBuilder();
    try
    {
      // This sorts the caller's list in place. For example, pairs [b=2, a=1] join to "a=1&b=2"
      // before the suffix is added.
      Collections.sort(params, new ParamComparator());
      for (int i = 0; i < params.size(); i++)
      {
        if (i > 0)
          builder.append("&");
        builder.append(params.get(i).getName());
        builder.append("=");
        builder.append(params.get(i).getValue().toString());
      }
      builder.append("YOUR_SIGN_SECRET");
      return md5(builder.toString().getBytes());
    }
    catch (Exception e)
    {
      // A null name or value ends up here, giving an empty signature.
      return "";
    }
  }

  public static String md5(byte[] data)
  {
    MessageDigest digest = null;
    try
    {
      digest = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      // digest stays null and an empty string is returned below
    }
    if (digest == null)
      return "";
    digest.update(data);
    try
    {
      return toHexString(digest.digest());
    }
    catch (Exception e)
    {
      return "";
    }
  }

  private static String toHex(byte[] data, int offset, int length)
  {
    StringBuffer buffer = new StringBuffer(length * 2);
    int end = offset + length;
    int k = offset;
    while (k < end)
    {
      appendHexByte(data[k], buffer);
      k++;
    }
    return buffer.toString();
  }

  private static void appendHexByte(byte value, StringBuffer buffer)
  {
    char[] digits = HEX_DIGITS;
    // Masking before the shift stops sign extension: byte -1 (0xFF) gives indexes 15 and 15, so
    // "ff".
    char high = digits[((value & 0xF0) >> 4)];
    char low = digits[(value & 0xF)];
    buffer.append(high);
    buffer.append(low);
  }

  private static String toHexString(byte[] data)
  {
    return toHex(data, 0, data.length);
  }

  protected static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
