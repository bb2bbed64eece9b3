// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.util.NameValuePair): one request
// parameter, as SignUtils signs them.
package com.baidu.pano.platform.util;

public class NameValuePair {
    private final String name;
    private final Object value;

    public NameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
