/*
 * Checks that the panorama fragment picks its viewer from the saved MapTypeInt preference. With
 * type 2 it holds a Baidu PanoramaView, and the position set in its ready callback leads to one
 * error report. With type 3 it hosts a StreetViewPanoramaFragment.
 */
package com.yw.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.yw.acsh2.R;
import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class YWPanoViewTest {
    @Test
    public void mapTypeTwoShowsBaiduPanoramaAndReportsNoPanorama() {
        // Saved before the fragment is added, so it decides the viewer.
        AppPreferences.getInstance().putInt("MapTypeInt", 2);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        final YWPanoView pano = new YWPanoView();
        final List<String> errors = new ArrayList<String>();
        // Errors are collected so the test can count them.
        pano.setErrorListener(new YWPanoView.ErrorListener() {
            @Override public void onError(String message) { errors.add(message); }
        });
        pano.setReadyListener(new YWPanoView.ReadyListener() {
            @Override public void onCreate() { pano.setPanoPosition(new YWLatLng(22.5, 113.9)); }
        });
        // commitNow attaches the fragment at once, so its view exists before the asserts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pano).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pano.getView().findViewById(R.id.panorama) instanceof PanoramaView);
        // Exactly one error comes back after the ready callback sets a position.
        assertEquals(1, errors.size());
    }

    @Test
    public void mapTypeThreeHostsGooglesStreetView() {
        AppPreferences.getInstance().putInt("MapTypeInt", 3);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        YWPanoView pano = new YWPanoView();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pano).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up through getFragmentManager, the framework manager and not the support one,
        // because StreetViewPanoramaFragment is a framework fragment.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.panorama) instanceof StreetViewPanoramaFragment);
    }
}
