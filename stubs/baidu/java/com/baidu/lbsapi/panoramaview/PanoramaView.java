// Stand-in for Baidu's panorama SDK (com.baidu.lbsapi.panoramaview.PanoramaView), which no registry
// serves. It asks for the panorama at a place the way the SDK does (request parameters signed by
// SignUtils with the SDK version), marks the place with an EnterMarker and shows its answer on the
// HelperView overlay. There is no panorama service here, so every load fails: the overlay shows the
// failed-request toast and the error, and the listener gets onLoadPanoramaError.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.pano.platform.comapi.marker.EnterMarker;
import com.baidu.pano.platform.util.NameValuePair;
import com.baidu.pano.platform.util.PanoUrlConfig;
import com.baidu.pano.platform.util.SdkVersion;
import com.baidu.pano.platform.util.SignUtils;
import com.baidu.pano.platform.view.HelperView;

import java.util.ArrayList;

public class PanoramaView extends FrameLayout {

    public enum ImageDefinition {
        ImageDefinitionMiddle
    }

    private final HelperView helperView;
    private PanoramaViewListener listener;
    private boolean showTopoLink;
    private ImageDefinition imageLevel = ImageDefinition.ImageDefinitionMiddle;
    private float heading;
    private double lng;
    private double lat;
    private boolean loadPending;
    private EnterMarker marker;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            loadPending = false;
            if (listener != null)
                listener.onLoadPanoramaBegin();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new NameValuePair("x", lng));
            params.add(new NameValuePair("y", lat));
            params.add(new NameValuePair("heading", heading));
            params.add(new NameValuePair("level", imageLevel.name()));
            params.add(new NameValuePair("toposhow", showTopoLink));
            params.add(new NameValuePair("sdkversion", SdkVersion.getVersion()));
            // The signature only goes into the error text: unlike the Baidu SDK, which fetches
            // panorama data from its service, this stub sends no request and never calls
            // onLoadPanoramaEnd.
            String sign = SignUtils.sign(params);
            // No panorama service answers here: the request fails.
            helperView.showToast(true, true);
            helperView.setErrorVisible(true);
            if (listener != null)
                listener.onLoadPanoramaError("no panorama service for x=" + lng + "&y=" + lat + "&sign=" + sign);
        }
    };

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        helperView = new HelperView(context);
        addView(helperView.getRootView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setShowTopoLink(boolean showTopoLink) {
        this.showTopoLink = showTopoLink;
    }

    public void setPanoramaImageLevel(ImageDefinition imageLevel) {
        this.imageLevel = imageLevel;
    }

    public void setPanoramaViewListener(PanoramaViewListener listener) {
        this.listener = listener;
    }

    public void setPanoramaHeading(float heading) {
        this.heading = heading;
    }

    public void setPanorama(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
        PanoUrlConfig.setPlaceholderValue(lng + "," + lat);
        marker = new EnterMarker(getContext(), true, "全景");
        marker.setSubtitle(String.format("%.5f,%.5f", lat, lng));
        invalidate();
        removeCallbacks(load);
        loadPending = true;
        post(load);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (marker == null)
            return;
        int width = marker.labelBitmap.getWidth() + marker.enterBitmap.getWidth();
        float left = (getWidth() - width) / 2f;
        float top = (getHeight() - marker.labelBitmap.getHeight()) / 2f;
        canvas.drawBitmap(marker.labelBitmap, left, top, null);
        canvas.drawBitmap(marker.enterBitmap, left + marker.labelBitmap.getWidth(), top, null);
    }

    public void onPause() {
        removeCallbacks(load);
    }

    public void onResume() {
        if (loadPending) {
            removeCallbacks(load);
            post(load);
        }
    }

    public void destroy() {
        removeCallbacks(load);
        loadPending = false;
        listener = null;
    }
}
