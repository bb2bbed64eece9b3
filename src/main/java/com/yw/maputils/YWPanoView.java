/*
 * Hosts a street-level panorama inside a fragment. It uses the Baidu panorama view when the stored
 * preference MapTypeInt is 2 and a Google Street View fragment when it is 3. The lifecycle
 * callbacks and the heading and position setters each re-read that preference and branch on it, so
 * it must keep one value for the fragment's lifetime. onCreateView inflates the matching layout,
 * then onActivityCreated looks up R.id.panorama in the host activity and wires the chosen engine.
 * ReadyListener tells the caller when setHeading and setPanoPosition can take effect. Other
 * MapTypeInt values inflate nothing and leave both engines unset.
 */
package com.yw.maputils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.yw.acsh2.R;
import com.yw.model.YWLatLng;

import app.common.AppPreferences;

/**
 * 建立全景视图<br>
 * MapTypeInt 为 2 时使用百度全景，为 3 时使用谷歌全景
 */

public class YWPanoView extends Fragment implements View.OnClickListener {
    /**
     * Set only on the Google path; onPause and onResume forward to it.
     */
    StreetViewPanoramaFragment panoramaFragment;
    /**
     * Host activity captured in onActivityCreated; both init methods search its view hierarchy,
     * not this fragment's own view, for R.id.panorama.
     */
    public FragmentActivity activity;
    //百度的全景视图
    private PanoramaView panoramaView;
    //谷歌的全景视图
    private StreetViewPanorama panorama;
    /**
     * For Baidu it fires synchronously at the end of onActivityCreated, and for Google only once
     * the async panorama callback arrives, so it must be set before the fragment reaches
     * onActivityCreated.
     */
    private ReadyListener readyListener;
    private ErrorListener errorListener;

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 为View载入百度全景视图
     */
    private void initBaiduPano() {
        // The layout inflated in onCreateView for map type 2 has to provide a PanoramaView under
        // R.id.panorama, or this cast fails.
        panoramaView = (PanoramaView) activity.findViewById(R.id.panorama);
        panoramaView.setShowTopoLink(true);
        panoramaView.setPanoramaImageLevel(PanoramaView.ImageDefinition.ImageDefinitionMiddle);
        panoramaView.setPanoramaViewListener(new PanoramaViewListener() {
            @Override
            public void onMoveStart() {

            }

            @Override
            public void onMoveEnd() {

            }

            @Override
            public void onLoadPanoramaBegin() {

            }

            @Override
            public void onLoadPanoramaEnd(String s) {

            }

            @Override
            public void onLoadPanoramaError(String message) {
                // Load failures from the Baidu engine are handed straight to the caller's error
                // listener with the engine's own message.
                errorListener.onError(message);
            }

            @Override
            public void onDescriptionLoadEnd(String s) {

            }

            @Override
            public void onMessage(String s, int i) {

            }

            @Override
            public void onCustomMarkerClick(String s) {

            }
        });

    }

    /**
     * 为View载入谷歌全景视图
     */
    private void initGooglePano() {
        panoramaFragment = (StreetViewPanoramaFragment) activity.getFragmentManager()
                .findFragmentById(R.id.panorama);
        // The Google panorama is delivered asynchronously; until the callback runs, panorama stays
        // null and the null checks in setHeading and setPanoPosition drop those calls.
        panoramaFragment.getStreetViewPanoramaAsync(
                new OnStreetViewPanoramaReadyCallback() {

                    @Override
                    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                        panorama = streetViewPanorama;
                        if (readyListener != null)
                            readyListener.onCreate();
                    }
                });
    }

    /**
     * 设置方向
     *
     * @param heading 方向
     */
    public void setHeading(final float heading) {
        // Baidu takes the heading directly. Google needs a whole camera, so the current zoom is
        // kept, the bearing replaced and tilt forced to 0, then animated over 500 ms.
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                panoramaView.setPanoramaHeading(heading);
                break;
            case 3:
                if (panorama != null) {
                    StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                            .zoom(panorama.getPanoramaCamera().zoom)
                            .bearing(heading)
                            .tilt(0).build();
                    panorama.animateTo(camera, 500);
                }
                break;
        }
    }

    /**
     * 设置全景的位置
     *
     * @param latLng 坐标
     */
    public void setPanoPosition(YWLatLng latLng) {
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                // The Baidu call receives longitude first, while the Google LatLng takes latitude
                // first; both read the same YWLatLng.
                panoramaView.setPanorama(latLng.longitude, latLng.latitude);
                break;
            case 3:
                if (panorama != null) {
                    panorama.setPosition(new LatLng(latLng.latitude, latLng.longitude));
                }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be stored before the init methods run, since both read activity.
        activity = this.getActivity();
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                // The Baidu view is usable as soon as it is found, so the ready listener is
                // notified here; the Google path notifies from its async callback instead.
                initBaiduPano();
                if (readyListener != null)
                    readyListener.onCreate();
                break;
            case 3:
                initGooglePano();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                return inflater.inflate(R.layout.pano_view_baidu, container, false);
            case 3:
                return inflater.inflate(R.layout.pano_view_google, container, false);
        }
        // Any other map type leaves the fragment without a view.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                // Only the Baidu view is destroyed here; the Google fragment was found through the
                // activity's fragment manager.
                panoramaView.destroy();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                panoramaView.onPause();
                break;
            case 3:
                // Forwarded so the embedded panorama pauses and resumes together with this
                // fragment.
                panoramaFragment.onPause();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        switch (AppPreferences.getInstance().getInt("MapTypeInt")) {
            case 2:
                panoramaView.onResume();
                break;
            case 3:
                panoramaFragment.onResume();
                break;
        }
    }

    public interface ReadyListener {
        /**
         * 当创建完成全景视图时调用
         */
        void onCreate();
    }

    public interface ErrorListener {
        /**
         * 出现错误时调用
         *
         * @param message 错误信息
         */
        void onError(String message);
    }
}
