// Stand-in for the Baidu map SDK's BMapManager (com.baidu.lbsapi): App only declares a field of
// this type, so the stand-in is the bare type.
package com.baidu.lbsapi;

public class BMapManager {
}
