// Stand-in for the Baidu map SDK's CoordType: the coordinate system App selects at start.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
