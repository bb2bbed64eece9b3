/*
 * Checks SignUtils.sign over lists of name/value pairs. It compares signatures of the same pairs
 * in different orders and of pairs that differ in one value, and checks the result for an empty
 * list.
 */
package com.baidu.pano.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SignUtilsTest {

    @Test
    public void sameParametersInAnyOrderGiveTheSameSignature() {
        String sign = SignUtils.sign(new ArrayList<NameValuePair>(Arrays.asList(
                new NameValuePair("x", 113.9), new NameValuePair("y", 22.5), new NameValuePair("sdkversion", SdkVersion.getVersion()))));
        String reordered = SignUtils.sign(new ArrayList<NameValuePair>(Arrays.asList(
                new NameValuePair("sdkversion", SdkVersion.getVersion()), new NameValuePair("y", 22.5), new NameValuePair("x", 113.9))));
        String other = SignUtils.sign(new ArrayList<NameValuePair>(Arrays.asList(
                new NameValuePair("x", 113.9), new NameValuePair("y", 22.6), new NameValuePair("sdkversion", SdkVersion.getVersion()))));

        // 32 characters.
        assertEquals(32, sign.length());
        // The same three pairs in reverse order give the same signature, so the order of
        // parameters does not matter.
        assertEquals(sign, reordered);
        // Changing only y from 22.5 to 22.6 changes the signature.
        assertNotEquals(sign, other);
        // An empty list gives an empty string.
        assertEquals("", SignUtils.sign(new ArrayList<NameValuePair>()));
    }
}
