// Stand-in for the Baidu map SDK's BaiduMapSDKException: thrown by the stand-in SDKInitializer when
// it is initialised before the privacy agreement.
package com.baidu.mapapi.common;

public class BaiduMapSDKException extends RuntimeException {
    public BaiduMapSDKException(String message) {
        super(message);
    }
}
