// Stand-in for Baidu's panorama SDK (com.baidu.lbsapi.panoramaview.PanoramaViewListener), which no
// registry serves: the callbacks PanoramaView reports to.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
    void onDescriptionLoadEnd(String description);

    void onLoadPanoramaBegin();

    void onLoadPanoramaEnd(String imgPath);

    void onLoadPanoramaError(String error);

    void onMessage(String msgName, int msgType);

    void onCustomMarkerClick(String id);

    void onMoveStart();

    void onMoveEnd();
}
