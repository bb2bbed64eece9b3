/*
 * Shows one device's recorded positions for a single day on a map and replays them step by step.
 * onCreate resolves the device, wires the views, reads the display toggles from preferences and
 * calls loadHistory. The web service reply arrives in onResult, which fills the shared points
 * list, finds stop indexes, adds up mileage and draws the start, end and device markers. A
 * background thread posts messages to playHandler at a pace set by the speed bar, and each message
 * advances the progress bar by one point and redraws the marker, line and info text. The progress
 * bar's value is the index into points that the handler, the seek listener, the settings dialog
 * and marker clicks all share.
 */
package com.yw.acsh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.maputils.YWMap;
import com.yw.model.YWLatLng;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import db.LastLocationQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import entity.TrackPoint;
import model.DeviceLocation;

import app.common.AppPreferences;
import app.common.TimeUtils;
import app.common.WebServiceClient;

import widget.ConfirmDialog;
import widget.ToastUtils;

public class HistoryTrack extends BaseFragmentActivity implements View.OnClickListener, WebServiceClient.ResultListener {

    /**
     * Makes two radio groups behave as one: a check in either group clears the other, so at most
     * one button across both stays selected.
     */
    class RadioGroupLinker implements RadioGroup.OnCheckedChangeListener {
        RadioGroup rgA;
        RadioGroup rgB;
        /**
         * True only while this listener is clearing the opposite group, so the callback that
         * clearCheck itself triggers returns without acting.
         */
        boolean clearing;

        public RadioGroupLinker(RadioGroup rg1, RadioGroup rg2) {
            rgA = rg1;
            rgB = rg2;
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (!clearing) { // 防止发生循环后无限循环下去
                // The flag is raised before clearCheck because clearing the other group calls this
                // same listener right away; with the flag set, that nested call does not clear the
                // group the user just checked.
                clearing = true;
                if (group == rgA)
                    rgB.clearCheck();
                else
                    rgA.clearCheck();
                // Lowered again so the next real selection by the user is handled.
                clearing = false;
            }
        }
    }

    /**
     * Same object as this; used as the Context for web service clients, the info window inflater
     * and the confirm dialog.
     */
    private Activity activity;
    /**
     * Emptied before each save-share request and set from the reply's "url" field, which is then
     * appended to the shared text.
     */
    private String shareUrl;
    /**
     * Taken from the "DeviceID" intent extra, falling back to the saved SelectDeviceID when the
     * extra is missing (-1). Its string form is the title of the moving device marker, and outside
     * login mode 2 it is the key for saved display toggles.
     */
    private int deviceId;
    /**
     * Filled from "DeviceName" in a successful history reply; heads every info text and replaces
     * "$$" in the share title.
     */
    private String deviceName;

    private Button dateButton;
    /**
     * Its progress is the index into points of the point currently shown; after a load its max is
     * points.size() - 1.
     */
    private SeekBar progressBar;
    /**
     * Ranges 0 to 100 and sets the delay between playback steps in playThread.
     */
    private SeekBar speedBar;
    /**
     * Checked means playing; the handler only advances while it is checked.
     */
    private CheckBox playCheckBox;
    private CheckBox mapTypeCheckBox;
    /**
     * Playback controls, made visible only by a successful history reply and hidden on date
     * changes, no data or parse errors.
     */
    private LinearLayout bottomLayout;
    private TextView statusView;
    /**
     * Passed to map.isInView to test whether the current point is still on screen before the
     * camera is moved.
     */
    private RelativeLayout mapLayout;

    /**
     * Map fragment created in initMap; every marker, line and camera move goes through it.
     */
    YWMap map;
    /**
     * The settings or share dialog currently open; each of those methods cancels it before
     * building a new one, so only one is shown.
     */
    Dialog dialog;

    /**
     * latLngs and speedColors are rebuilt alongside points in onResult, one entry per point in the
     * same order.
     */
    private List<YWLatLng> latLngs;
    private List<TrackPoint> points = new ArrayList<TrackPoint>();
    private List<Integer> speedColors;
    /**
     * Ascending indexes i where the gap to point i + 1 exceeds 10 minutes; null until the first
     * successful load. drawStopMarkers relies on the ascending order to stop early.
     */
    private List<Integer> stopIndexes;

    /**
     * Last known device position from the local query in the map-create callback; used to place
     * the marker when there is no history.
     */
    private DeviceLocation lastLocation;

    /**
     * Date of the track now on the map, set only when a history reply succeeds; used in the share
     * title.
     */
    private String loadedDate;
    /**
     * Date chosen in the UI and sent with each request; shiftDate reads and writes it as
     * yyyy/MM/dd.
     */
    private String selectedDate;

    // 手机当前所在经纬度
    private double myLatitude = App.getInstance().latitude;
    /**
     * Both start from the App's stored coordinates and are replaced by map location callbacks; the
     * camera falls back to them when no last location exists.
     */
    private double myLongitude = App.getInstance().longitude;

    /**
     * A marker click sets this to false when its window was already open, so later showPointInfo
     * calls update the text without reopening the window.
     */
    private boolean popInfoWindow = true; // 是否弹出设备信息窗口

    private TextView infoView;
    private View infoWindowView;

    /*
     * 显示开关
     */
    boolean showLbs, showWifi, followTrack = true, drawLine = true, showDots, stopInfoMode;

    /**
     * Created once in onCreate and started at most once, because a Thread cannot be restarted;
     * onDestroy interrupts it to end its loop.
     */
    private Thread playThread;

    /**
     * The REQUEST_ codes travel with WebServiceClient calls and come back in onResult;
     * REQUEST_PICK_DATE is used with startActivityForResult, so sharing the value 0 with
     * REQUEST_HISTORY does not mix them.
     */
    private final int REQUEST_HISTORY = 0;
    private final int REQUEST_SAVE_SHARE = 1;
    private final int REQUEST_CLEAR_SHARE = 2;
    private final int REQUEST_PICK_DATE = 0;
    private final int RESERVED_VALUE = 5650;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One playback step per message. A Handler built without a Looper binds to the constructing
     * thread's looper, the main thread for an activity, so view and map calls here run on the UI
     * thread even though messages come from playThread.
     */
    private Handler playHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                // playThread keeps sending messages while paused; they are ignored here until the
                // box is checked again.
                if (playCheckBox.isChecked()) {
                    // Advances only below max; at the last point the else branch unchecks play,
                    // which ends the replay.
                    if (progressBar.getProgress() < progressBar.getMax()) {
                        progressBar.setProgress(progressBar.getProgress() + 1);

                        if (progressBar.getProgress() == progressBar.getMax() + 1) {
                            return;
                        }

                        // Reaching a stop leaves a permanent marker titled "Midd" plus the index,
                        // which the marker click listener parses back into a position.
                        if (stopIndexes.contains(progressBar.getProgress())) {
                            map.addDeviceMarker(points.get(progressBar.getProgress()).getLat(),
                                    points.get(progressBar.getProgress()).getLng(),
                                    R.drawable.midd_point, "Midd"
                                            + progressBar.getProgress(), false);
                        }

                        // Remove then add moves the device marker, both keyed by the device id
                        // string, to the new point with an icon for its status and course.
                        map.removeDeviceMarker(deviceId);
                        map.addDeviceMarker(
                                points.get(progressBar.getProgress()).getLat(),
                                points.get(progressBar.getProgress()).getLng(),
                                directionIcon(
                                        points.get(progressBar.getProgress())
                                                .getStatus(),
                                        points.get(progressBar.getProgress())
                                                .getCourse()),
                                String.valueOf(deviceId), false);
                        // stopInfoMode is set after a stop marker is tapped; while it holds, the
                        // stop's details stay in the info window instead of being overwritten each
                        // step.
                        if (!stopInfoMode) {
                            showPointInfo(points.get(progressBar.getProgress()));
                        }

                        // Joins the previous point to the current one; the progress was just
                        // incremented from at least 0, so index - 1 is valid.
                        if (drawLine) {
                            map.addLine(points.get(progressBar.getProgress()).getLat(),
                                    points.get(progressBar.getProgress()).getLng(),
                                    points.get(progressBar.getProgress() - 1)
                                            .getLat(), points.get(progressBar
                                            .getProgress() - 1).getLng());
                        }

                        // Pans only when the point has left the visible map area, so the camera
                        // does not recenter on every step.
                        if (followTrack) {
                            if (!map.isInView(points.get(progressBar.getProgress())
                                    .getLat(), points.get(progressBar.getProgress())
                                    .getLng(), mapLayout)) {
                                map.moveCamera(points.get(progressBar.getProgress()).getLat(),
                                        points.get(progressBar.getProgress())
                                                .getLng(), false);
                            }
                        }

                    } else {
                        // Unchecking at the end stops playback; checking again later goes through
                        // the rewind branch of the play listener.
                        playCheckBox.setChecked(false);
                    }
                }

            } catch (Exception e) {
                // Any exception in a step is printed and that step is dropped; the next message
                // tries again.
                e.printStackTrace();
            }
        }
    };

    public HistoryTrack() {
        super();
    }

    /**
     * Puts one small history marker with an empty title on every point; empty titles never match
     * the "Midd" test on click.
     */
    private void drawAllPoints() {
        for (int i = 0; i < points.size(); i++) {
            map.addDeviceMarker(points.get(i).getLat(),
                    points.get(i).getLng(), R.drawable.history_point,
                    "",true);
        }
    }

    /**
     * Draws only stops already passed, for redraws after a seek or rewind. With stopIndexes [3, 9,
     * 20] and progress 10 it draws 3 and 9 and breaks at 20, which is why the list must be
     * ascending.
     */
    private void drawStopMarkers() {
        for (int j = 0; j < stopIndexes.size(); j++) {
            if (stopIndexes.get(j) < progressBar.getProgress()) {
                map.addDeviceMarker(points.get(stopIndexes.get(j)).getLat(),
                        points.get(stopIndexes.get(j)).getLng(),
                        R.drawable.midd_point, "Midd"
                                + String.valueOf(stopIndexes.get(j)), false);
            } else {
                break;
            }
        }
    }

    /**
     * Start marker at index 0 and end marker at the last index; a one-point track gets both on the
     * same spot, and an empty list gets neither.
     */
    private void drawStartEnd() {
        if (points.size() > 0)
            map.addDeviceMarker(points.get(0).getLat(),
                    points.get(0).getLng(), R.drawable.start_point, "",false);
        if (points.size() >= 1) {
            map.addDeviceMarker(points.get(points.size() - 1).getLat(), points.get(
                    points.size() - 1).getLng(), R.drawable.end_point, "",false);
        }
    }

    /**
     * Picks the marker icon from the server's status and course strings: three statuses times
     * eight compass directions. Any other status or course falls through to the plain point icon.
     */
    private int directionIcon(String status, String course) {
        if (status.equals("Offline")) {
            if (course.equals("due north")) {
                return R.drawable.m_offline_n;
            } else if (course.equals("northeast")) {
                return R.drawable.m_offline_ne;
            } else if (course.equals("due east")) {
                return R.drawable.m_offline_e;
            } else if (course.equals("southeast")) {
                return R.drawable.m_offline_se;
            } else if (course.equals("due south")) {
                return R.drawable.m_offline_s;
            } else if (course.equals("southwest")) {
                return R.drawable.m_offline_sw;
            } else if (course.equals("due west")) {
                return R.drawable.m_offline_w;
            } else if (course.equals("northwest")) {
                return R.drawable.m_offline_nw;
            }
        } else if (status.equals("Move")) {
            if (course.equals("due north")) {
                return R.drawable.m_sport_n;
            } else if (course.equals("northeast")) {
                return R.drawable.m_sport_ne;
            } else if (course.equals("due east")) {
                return R.drawable.m_sport_e;
            } else if (course.equals("southeast")) {
                return R.drawable.m_sport_se;
            } else if (course.equals("due south")) {
                return R.drawable.m_sport_s;
            } else if (course.equals("southwest")) {
                return R.drawable.m_sport_sw;
            } else if (course.equals("due west")) {
                return R.drawable.m_sport_w;
            } else if (course.equals("northwest")) {
                return R.drawable.m_sport_nw;
            }
        } else if (status.equals("Stop")) {
            if (course.equals("due north")) {
                return R.drawable.m_static_n;
            } else if (course.equals("northeast")) {
                return R.drawable.m_static_ne;
            } else if (course.equals("due east")) {
                return R.drawable.m_static_e;
            } else if (course.equals("southeast")) {
                return R.drawable.m_static_se;
            } else if (course.equals("due south")) {
                return R.drawable.m_static_s;
            } else if (course.equals("southwest")) {
                return R.drawable.m_static_sw;
            } else if (course.equals("due west")) {
                return R.drawable.m_static_w;
            } else if (course.equals("northwest")) {
                return R.drawable.m_static_nw;
            }
        }
        return R.drawable.point;
    }

    /**
     * Moves a yyyy/MM/dd date by whole days through Calendar, so month and year boundaries roll
     * over, for example the last day of a month plus one becomes the first of the next. On a parse
     * error the input comes back unchanged.
     */
    private String shiftDate(String date, int days) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(date));
            calendar.add(Calendar.DAY_OF_YEAR, days);
            return dateFormat.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Opaque ARGB colors by speed: 80 and above red, 40 up to 80 yellow, below 40 green; 55 gives
     * yellow and 80 gives red.
     */
    private Integer speedColor(double speed) {
        if (speed >= 80) {
            return 0xffff0000;
        } else if (speed >= 40 && speed < 80) {
            return 0xffffff00;
        }
        return 0xff00ff00;
    }

    /**
     * Inflates a fresh info window view each call and hides its bottom bar and divider; the info
     * window adapter returns whatever view this last built.
     */
    private void inflateInfoWindow() {
        infoWindowView = activity.getLayoutInflater().inflate(
                R.layout.main_info_window, null);
        infoView = (TextView) infoWindowView.findViewById(R.id.tv_content);
        infoWindowView.findViewById(R.id.ll_bottom).setVisibility(View.GONE);
        infoWindowView.findViewById(R.id.v_line).setVisibility(View.GONE);
    }

    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(
                App.getInstance().getStyle().getTopBarDrawable());
        findViewById(R.id.top_line).setBackgroundResource(
                App.getInstance().getStyle().getBackgroundColor());
    }

    /**
     * Builds the info text for one track point: device name, data source, status, local time,
     * speed only when moving with nonzero speed, direction and mileage so far. Mileage comes from
     * computeMileage, so that must run first.
     */
    private void showPointInfo(TrackPoint pointToShow) {
        String status = "";
        String direction = "";
        String mileage = "";
        // Replaces infoWindowView so the adapter serves the view this text is written into.
        inflateInfoWindow();

        String deviceInfo = deviceName;
        String statusInfo = "";
        String dateInfo = "";
        String speedInfo = "";
        String directionInfo = "";
        String mileageInfo = "";
        // Unknown status or course strings leave the label empty rather than failing.
        if (pointToShow.getStatus().equals("Offline")) {
            status = getResources().getText(R.string.Offline)
                    .toString();
        } else if (pointToShow.getStatus().equals("Move")) {
            status = getResources().getText(R.string.Move)
                    .toString();
        } else if (pointToShow.getStatus().equals("Stop")) {
            status = getResources().getText(R.string.Stop)
                    .toString();
        }
        if (pointToShow.getCourse().equals("due north")) {
            direction = getResources().getText(R.string.due_north)
                    .toString();
        } else if (pointToShow.getCourse().equals("northeast")) {
            direction = getResources().getText(R.string.northeast)
                    .toString();
        } else if (pointToShow.getCourse().equals("due east")) {
            direction = getResources().getText(R.string.due_east)
                    .toString();
        } else if (pointToShow.getCourse().equals("southeast")) {
            direction = getResources().getText(R.string.southeast)
                    .toString();
        } else if (pointToShow.getCourse().equals("due south")) {
            direction = getResources().getText(R.string.due_south)
                    .toString();
        } else if (pointToShow.getCourse().equals("southwest")) {
            direction = getResources().getText(R.string.southwest)
                    .toString();
        } else if (pointToShow.getCourse().equals("due west")) {
            direction = getResources().getText(R.string.due_west)
                    .toString();
        } else if (pointToShow.getCourse().equals("northwest")) {
            direction = getResources().getText(R.string.northwest)
                    .toString();
        }
        // Distances over 1000 m are shown in km with two decimals, e.g. 1234.5 gives "1.23km"; 850
        // gives "850.00m", and exactly 1000 stays in meters.
        DecimalFormat df = new DecimalFormat("0.00");
        if (pointToShow.getMileage() > 1000) {
            mileage = df.format(pointToShow.getMileage() / 1000) + "km";
        } else {
            mileage = df.format(pointToShow.getMileage()) + "m";
        }

        String dataSource = getString(R.string.GPS); // 默认GPS
        // Data type codes "1" to "5" pick the source label; any other code keeps the GPS default
        // set just above.
        if (pointToShow.getDataType().equals("2")) {
            dataSource = "LBS";
        } else if (pointToShow.getDataType().equals("3")) {
            dataSource = "WIFI";
        } else if (pointToShow.getDataType().equals("1")) {
            dataSource = getString(R.string.GPS);
        } else if (pointToShow.getDataType().equals("4")) {
            dataSource = getString(R.string.BDS);
        } else if (pointToShow.getDataType().equals("5")) {
            dataSource = "GLONASS";
        }

        deviceInfo += "\n" + dataSource;
        statusInfo += getResources().getString(R.string.status)
                + getResources().getString(R.string.mh) + status + "\n";
        // utcToLocal's result is split on a space and element 1 is kept, so only the time-of-day
        // part is shown; this expects a "date time" string.
        dateInfo += getResources().getString(R.string.time)
                + getResources().getString(R.string.mh)
                + TimeUtils.utcToLocal(pointToShow.getDeviceUtcDate())
                .split(" ")[1] + "\n";
        // Speed is stored as text and parsed here only to skip a zero reading.
        if (pointToShow.getStatus().equals("Move")
                && Float.valueOf(pointToShow.getSpeed()) != 0) {
            speedInfo += getResources().getString(R.string.speed)
                    + getResources().getString(R.string.mh)
                    + pointToShow.getSpeed() + "km/h\n";
        }
        directionInfo += getResources().getString(R.string.direction) + getResources().getString(R.string.mh) + direction + "\n";
        mileageInfo += getResources().getString(R.string.mileage) + getResources().getString(R.string.mh) + mileage;

        String totalInfo = deviceInfo + "\n" + statusInfo + dateInfo + speedInfo + directionInfo + mileageInfo;

        infoView.setText(totalInfo);
        // The text is always refreshed, but the window is opened only while popInfoWindow allows
        // it.
        if (popInfoWindow)
            map.showInfoWindow(deviceId);
    }

    /**
     * Writes a stop's details into the info view: start is the stop point's time and end is the
     * next point's time. position + 1 always exists because stopIndexes only holds indexes below
     * size - 1.
     */
    private void showStopInfo(int position) {
        TrackPoint stopPoint = points.get(position);

        String status = "";
        String dataSource = "GPS";
        if (stopPoint.getStatus().equals("Offline")) {
            status = getResources().getText(R.string.Offline).toString();
        } else if (stopPoint.getStatus().equals("Move")) {
            status = getResources().getText(R.string.Move).toString();
        } else if (stopPoint.getStatus().equals("Stop")) {
            status = getResources().getText(R.string.Stop).toString();
        }
        if (stopPoint.getDataType().equals("2")) {
            dataSource = "LBS";
        } else if (stopPoint.getDataType().equals("3")) {
            dataSource = "WIFI";
        } else if (stopPoint.getDataType().equals("1")) {
            dataSource = "GPS";
        } else if (stopPoint.getDataType().equals("4")) {
            dataSource = getString(R.string.BDS);
        } else if (stopPoint.getDataType().equals("5")) {
            dataSource = "GLONASS";
        }

        long time = TimeUtils.diffMillis(
                points.get(position + 1).getDeviceUtcDate(), stopPoint.getDeviceUtcDate());
        // Splits the gap into days, hours and minutes through whole minutes: 91,800,000 ms is 1530
        // min, so days 1, hours (1530 - 1440) / 60 = 1, minutes 30.
        long days = (time / 60000) / 24 / 60;
        long hours = (time / 60000 - days * 60 * 24) / 60;
        long minutes = (time / 60000 - days * 60 * 24 - hours * 60);

        // Days appear only when nonzero, hours when they or days are nonzero, minutes always; the
        // example above reads 1 day, 1 hours, 30 minutes with the localized units.
        String stopDuration = "" + (days > 0 ? days + getResources().getString(R.string.day) : "") + (hours > 0 || days > 0 ? hours + getResources().getString(R.string.hours) : "") + minutes + getResources().getString(R.string.minute);

        String totalInfo = deviceName + "\n" + dataSource + "\n" + getResources().getString(R.string.startTime) + getResources().getString(R.string.mh) + TimeUtils.utcToLocal(stopPoint.getDeviceUtcDate()).split(" ")[1] + "\n" + getResources().getString(R.string.endTime) + getResources().getString(R.string.mh) + TimeUtils.utcToLocal(points.get(position + 1).getDeviceUtcDate()).split(" ")[1] + "\n" + getResources().getString(R.string.stop_duration) + getResources().getString(R.string.mh) + stopDuration;

        infoView.setText(totalInfo);
    }

    /**
     * Puts a new map fragment into content_frame. The transaction runs after onCreate's listeners
     * are registered, and the map-create callback places the first marker and camera.
     */
    private void initMap() {
        map = new YWMap();
        Bundle arguments = new Bundle();
        arguments.putString("key", "");
        map.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, map).commit();
    }

    /**
     * 计算从起始点至每一个点之间的总距离
     */
    private void computeMileage() {
        // Running total from the first point: step distances of 100 m and 250 m give mileages 0,
        // 100 and 350. It uses the map's distanceBetween, so it is called from onResult after the
        // map exists.
        if (points.size() > 0) {
            points.get(0).setMileage(0.0);
            for (int i = 1; i < points.size(); i++) {
                double mileage = map
                        .distanceBetween(
                                new YWLatLng(points.get(i).getLat(), points.get(i).getLng()),
                                new YWLatLng(points.get(i - 1).getLat(), points
                                        .get(i - 1).getLng()));

                points.get(i).setMileage(
                        points.get(i - 1).getMileage() + mileage);
            }
        }
    }

    /**
     * Asks the share service to clear this device's shared links; the reply reaches onResult as
     * REQUEST_CLEAR_SHARE.
     */
    private void clearShare() {
        WebServiceClient asynTask = new WebServiceClient(activity,
                "http://share.example:8083/ajax/openapi.asmx", REQUEST_CLEAR_SHARE, true, "ClearShareURL");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("TypeID", 1);
        map.put("Key", "YOUR_SHARE_KEY");
        asynTask.addListener(this);
        asynTask.execute(map);
    }

    /**
     * Requests the whole local day, 00:00:00 to 23:59:59 converted to UTC, for this device with
     * the saved login. The reply reaches onResult; loadedDate changes only when it succeeds.
     */
    private void loadHistory(String date) {
        WebServiceClient asynTask = new WebServiceClient(activity,
                REQUEST_HISTORY, true, "GetDevicesHistory");

        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        map.put("deviceId", deviceId);
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        map.put("startTime", TimeUtils.localToUtc(date + " 00:00:00"));
        map.put("endTime", TimeUtils.localToUtc(date + " 23:59:59"));
        map.put("timeZone", TimeZone.getDefault()
                .getDisplayName(false, TimeZone.SHORT));
        // Encodes the two toggles into one value: both gives 1, WiFi only 2, LBS only 4, neither
        // 0.
        int LBS_WIFI_Mode = 0;
        if (showLbs || showWifi) {
            if (showLbs && showWifi) {
                LBS_WIFI_Mode = 1;
            } else if (showWifi) {
                LBS_WIFI_Mode = 2;
            } else if (showLbs) {
                LBS_WIFI_Mode = 4;
            }
        }
        map.put("showLBS", LBS_WIFI_Mode);
        map.put("selectCount", 10000);

        map.put("mapType", AppPreferences.getInstance().getString("MapType"));
        asynTask.addListener(this);
        asynTask.execute(map);
    }

    /**
     * Settings dialog seeded from the current flags. Cancel only closes it; OK applies the
     * toggles, reloads or redraws as needed and saves them.
     */
    private void showSettingsDialog() {
        if (dialog != null)
            dialog.cancel();
        View view = getLayoutInflater().inflate(
                R.layout.dialog_history_setting, null);
        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Full width and content height; onWindowAttributesChanged applies these just before show.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final CheckBox lbscb = (CheckBox) view.findViewById(R.id.cb_lbs);
        final CheckBox wificb = (CheckBox) view.findViewById(R.id.cb_wifi);
        final CheckBox followcb = (CheckBox) view.findViewById(R.id.cb_follow);
        final CheckBox drawlinecb = (CheckBox) view
                .findViewById(R.id.cb_draw_line);
        final CheckBox drawdotcb = (CheckBox) view
                .findViewById(R.id.cb_draw_dot);

        lbscb.setChecked(showLbs);
        wificb.setChecked(showWifi);
        followcb.setChecked(followTrack);
        drawlinecb.setChecked(drawLine);
        drawdotcb.setChecked(showDots);

        Button btn_a = (Button) view.findViewById(R.id.btn_a);
        Button btn_b = (Button) view.findViewById(R.id.btn_b);
        btn_a.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only LBS or WiFi changes alter the request, so only they trigger a new load; the
                // others are handled locally.
                if (showLbs != lbscb.isChecked() || showWifi != wificb
                        .isChecked()) {
                    showLbs = lbscb.isChecked();
                    showWifi = wificb.isChecked();
                    loadHistory(selectedDate);
                }

                followTrack = followcb.isChecked();

                boolean drawLineChanged = drawLine != drawlinecb.isChecked();
                drawLine = drawlinecb.isChecked();
                boolean drawDotChanged = showDots != drawdotcb.isChecked();
                showDots = drawdotcb.isChecked();

                // Line or dot changes need a full redraw: all overlays are cleared, then lines up
                // to the progress point, dots, start and end, passed stops and the device marker
                // are added again.
                if ((drawLineChanged || drawDotChanged) && points != null
                        && points.size() > 0) {
                    map.clearOverlays();
                    if (drawlinecb.isChecked()) {

                        // Segment i joins points i and i + 1 for every i below the progress, the
                        // guard keeping i + 1 in range, so the line covers points 0 to progress.
                        for (int i = 0; i < progressBar.getProgress(); i++) {
                            if (i < points.size() - 1) {
                                map.addLine(points.get(i).getLat(),
                                        points.get(i).getLng(),
                                        points.get(i + 1).getLat(),
                                        points.get(i + 1).getLng());
                            }
                        }
                    }
                    if (drawdotcb.isChecked()) {
                        drawAllPoints();
                    }
                    drawStartEnd();
                    drawStopMarkers();
                    map.removeDeviceMarker(deviceId);
                    map.addDeviceMarker(
                            points.get(progressBar.getProgress()).getLat(),
                            points.get(progressBar.getProgress()).getLng(),
                            directionIcon(
                                    points.get(progressBar.getProgress()).getStatus(),
                                    points.get(progressBar.getProgress()).getCourse()),
                            String.valueOf(deviceId), false);
                }

                // In login mode 2 the toggles are saved under SelectUserID, otherwise under the
                // device id; 1 means on and 2 off, so 0 can mark a value never saved.
                if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
                    AppPreferences.getInstance().putLoginInt("IsLBS",
                            AppPreferences.getInstance().getInt("SelectUserID"),
                            showLbs ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsWIFI",
                            AppPreferences.getInstance().getInt("SelectUserID"),
                            showWifi ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsFollow",
                            AppPreferences.getInstance().getInt("SelectUserID"),
                            followTrack ? 1 : 2);
                    AppPreferences.getInstance()
                            .putLoginInt(
                                    "IsDrawLine",
                                    AppPreferences.getInstance().getInt(
                                            "SelectUserID"), drawLine ? 1 : 2);
                    AppPreferences
                            .getInstance()
                            .putLoginInt(
                                    "IsDrawDot",
                                    AppPreferences.getInstance().getInt(
                                            "SelectUserID"), showDots ? 1 : 2);
                } else {
                    AppPreferences.getInstance().putLoginInt("IsLBS", deviceId,
                            showLbs ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsWIFI",
                            deviceId, showWifi ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsFollow",
                            deviceId, followTrack ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsDrawLine",
                            deviceId, drawLine ? 1 : 2);
                    AppPreferences.getInstance().putLoginInt("IsDrawDot",
                            deviceId, showDots ? 1 : 2);
                }

                dialog.cancel();
            }
        });

        dialog.onWindowAttributesChanged(attributes);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Requests a share link for the chosen day with timeIndex as Term; the reply reaches onResult
     * as REQUEST_SAVE_SHARE, where the link is sent out.
     */
    private void saveShare(String date, int timeIndex) {
        shareUrl = "";
        WebServiceClient asynTask = new WebServiceClient(activity,
                "http://share.example:8083/ajax/openapi.asmx", REQUEST_SAVE_SHARE, true, "SaveShareURL");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("DeviceID", deviceId);
        map.put("TypeID", 1);
        map.put("StartTime", TimeUtils.localToUtc(date + " 00:00:00"));
        map.put("EndTime", TimeUtils.localToUtc(date + " 23:59:59"));
        map.put("Term", timeIndex);
        map.put("Key", "YOUR_SHARE_KEY");
        asynTask.addListener(this);
        asynTask.execute(map);
    }

    /**
     * Share dialog: two linked radio groups offer one combined choice of how long the link lasts,
     * and a separate text opens the clear-link confirmation.
     */
    private void showShareDialog() {

        if (dialog != null)
            dialog.cancel();
        View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        final RadioGroup time_rg_a = (RadioGroup) view
                .findViewById(R.id.rg_time_a);
        final RadioGroup time_rg_b = (RadioGroup) view
                .findViewById(R.id.rg_time_b);
        RadioGroupLinker linker = new RadioGroupLinker(time_rg_a, time_rg_b);
        time_rg_a.setOnCheckedChangeListener(linker);
        time_rg_b.setOnCheckedChangeListener(linker);

        Button btn_a = (Button) view.findViewById(R.id.btn_a);
        Button btn_b = (Button) view.findViewById(R.id.btn_b);
        btn_a.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // -1 means nothing selected. Group a maps to 1, 2, 3, 5 or 10 and group b to 24,
                // 48 or 72, with the forever button mapping to 0; the linker leaves only one group
                // checked.
                int timeIndex = -1;
                switch (time_rg_a.getCheckedRadioButtonId()) {

                    case R.id.rbtn_h1:
                        timeIndex = 1;
                        break;
                    case R.id.rbtn_h2:
                        timeIndex = 2;
                        break;
                    case R.id.rbtn_h3:
                        timeIndex = 3;
                        break;
                    case R.id.rbtn_h5:
                        timeIndex = 5;
                        break;
                    case R.id.rbtn_h10:
                        timeIndex = 10;
                        break;
                }

                switch (time_rg_b.getCheckedRadioButtonId()) {
                    case R.id.rbtn_d1:
                        timeIndex = 24;
                        break;
                    case R.id.rbtn_d2:
                        timeIndex = 48;
                        break;
                    case R.id.rbtn_d3:
                        timeIndex = 72;
                        break;
                    case R.id.rbtn_forever:
                        timeIndex = 0;
                        break;
                }

                // With no selection the dialog stays open and nothing is sent.
                if (timeIndex == -1)
                    return;

                saveShare(selectedDate, timeIndex);
                dialog.cancel();
            }
        });

        // The clear action asks for confirmation, and clearShare runs only on confirm.
        TextView clearTV = (TextView) view.findViewById(R.id.tv_clear);
        clearTV.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // This local dialog hides the field of the same name, hence the explicit
                // HistoryTrack.this below.
                final ConfirmDialog dialog = new ConfirmDialog(activity,
                        R.string.clear_share_PS);
                dialog.show();
                dialog.confirmButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        clearShare();
                        dialog.cancel();
                    }
                });
                // The share dialog closes right away while the confirmation stays open.
                HistoryTrack.this.dialog.cancel();
            }
        });

        dialog.onWindowAttributesChanged(attributes);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Handles all web service replies by request code. Only the history request reports a JSON
     * parse failure to the user.
     */
    @Override
    public void onResult(String method, int requestCode, String result) {
        try {
            JSONObject json = new JSONObject(result);

            if (requestCode == REQUEST_HISTORY) {
                int code = json.getInt("Code");
                // Code 1 means track data, code 2 means no data for the day, and any other code
                // shows a failure toast.
                if (code == 1) {
                    // Records the selected date as the one whose track is now displayed.
                    loadedDate = selectedDate;
                    JSONArray array = json.getJSONArray("Devices");
                    // New lists replace the old ones rather than clearing them, so earlier
                    // references keep the previous track.
                    latLngs = new ArrayList<YWLatLng>();
                    points = new ArrayList<TrackPoint>();
                    speedColors = new ArrayList<Integer>();

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject temp = array.getJSONObject(i);
                        // 轨迹信息存储封装
                        TrackPoint pointInfo = new TrackPoint();
                        pointInfo.setLocationId(temp.getInt("LocationID"));
                        pointInfo.setDeviceUtcDate(temp.getString("DeviceUtcDate"));
                        pointInfo.setLat(temp.getDouble("Lat"));
                        pointInfo.setLng(temp.getDouble("Lng"));
                        pointInfo.setSpeed(temp.getString("Speed"));
                        pointInfo.setCourse(temp.getString("Course"));
                        pointInfo.setStatus(temp.getString("CarNowStatus"));
                        pointInfo.setStopTimeMinute(temp.getString("StopTimeMinute"));
                        pointInfo.setDataType(temp.getString("DataType"));
                        points.add(pointInfo);

                        YWLatLng latlng = new YWLatLng(temp.getDouble("Lat"),
                                temp.getDouble("Lng"));
                        latLngs.add(latlng);
                        // Speed is parsed as a number here for its color, though the point keeps
                        // it as text.
                        speedColors.add(speedColor(temp.getDouble("Speed")));
                    }

                    deviceName = json.getString("DeviceName");
                    String lastLocationID = json.getString("LastLocationID");
                    String lastLocationTime = json
                            .getString("LastDeviceUtcDate");

                    // Progress goes to 0 before max is set to size - 1, so valid indexes are 0 to
                    // size - 1.
                    progressBar.setProgress(0);
                    progressBar.setMax(points.size() - 1);
                    // Replay starts paused at the first point.
                    playCheckBox.setChecked(false);
                    bottomLayout.setVisibility(View.VISIBLE);

                    // The previous day's overlays are cleared before the new track is drawn.
                    map.clearOverlays();

                    if (showDots) {
                        drawAllPoints();
                    }
                    drawStartEnd();

                    stopIndexes = new ArrayList<Integer>();
                    if (points.size() >= 1) {
                        // Compares each point with the next. A gap of 25 minutes adds index i; a
                        // gap of 10 min 59 s truncates to 10 and does not, since only more than 10
                        // counts.
                        for (int i = 0; i < points.size() - 1; i++) {
                            // 转换为分钟数
                            long duration = TimeUtils.diffMillis(
                                    points.get(i + 1).getDeviceUtcDate(), points.get(i)
                                            .getDeviceUtcDate()) / 60000;

                            if (duration > 10) { // 此处10=10Minute
                                stopIndexes.add(i);
                            }
                        }
                    }
                    // Must run before showPointInfo below, which reads mileage.
                    computeMileage();

                    // The device marker starts on the first point, titled with the device id so
                    // later steps can remove it.
                    map.addDeviceMarker(points.get(0).getLat(),
                            points.get(0).getLng(), directionIcon(points.get(0)
                                            .getStatus(),
                                    points.get(0).getCourse()), String.valueOf(deviceId),
                            false);
                    showPointInfo(points.get(0));
                    map.moveCamera(points.get(0).getLat(),
                            points.get(0).getLng(), true);
                } else if (code == 2) {
                    // The lists can still be null when no day has loaded before, hence the checks.
                    if (latLngs != null)
                        latLngs.clear();
                    if (points != null)
                        points.clear();
                    if (speedColors != null)
                        speedColors.clear();
                    // With no view the adapter returns null, so no stale info window is shown.
                    infoWindowView = null;
                    bottomLayout.setVisibility(View.GONE);
                    map.clearOverlays();
                    // Falls back to the last known position so the device still appears.
                    if (lastLocation != null) {
                        map.addDeviceMarker(lastLocation.getLatitude(),
                                lastLocation.getLongitude(), directionIcon(
                                        lastLocation.getCarNowStatus(),
                                        lastLocation.getCourse()), String.valueOf(deviceId),
                                false);
                    }

                    ToastUtils.makeText(R.string.no_data).show();
                } else {
                    ToastUtils.makeText(R.string.get_data_fail).show();
                }
            } else if (requestCode == REQUEST_SAVE_SHARE) {
                // State 0 means success for both share requests.
                int state = json.getInt("state");
                if (state == 0) {
                    shareUrl = json.getString("url");
                    String title = getString(R.string.share_history_title);
                    // The title template's "$$" becomes the device name and "##" the loaded date;
                    // the link is appended and offered through the system share chooser as plain
                    // text.
                    title = title.replace("$$", deviceName);
                    title = title.replace("##", loadedDate);

                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.setType("text/plain");
                    mailIntent
                            .putExtra(Intent.EXTRA_TEXT, title + shareUrl);
                    startActivity(Intent.createChooser(mailIntent,
                            getString(R.string.share_history_description)));
                }
            } else if (requestCode == REQUEST_CLEAR_SHARE) {
                int state = json.getInt("state");
                if (state == 0) {
                    ToastUtils.makeText(R.string.delete_success).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only history parse errors change the UI; share reply errors are just printed.
            if (requestCode == REQUEST_HISTORY) {
                bottomLayout.setVisibility(View.GONE);
                ToastUtils.makeText(R.string.get_data_fail).show();
            }
        }
    }

    /**
     * Sets up the screen in order: device id, views, map, playback thread and listeners, map
     * callbacks, saved toggles, then the first load, which must come after the toggles because
     * loadHistory reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_track);

        App.getInstance().addActivity(this);
        activity = this;
        // -1 marks a missing extra.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
        }

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_last).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        dateButton = (Button) findViewById(R.id.btn_date);

        playCheckBox = (CheckBox) findViewById(R.id.cb_play_stop);
        mapTypeCheckBox = (CheckBox) findViewById(R.id.cb_map_type);
        progressBar = (SeekBar) findViewById(R.id.sb_progress);
        speedBar = (SeekBar) findViewById(R.id.sb_speed);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        statusView = (TextView) findViewById(R.id.tv_status);
        mapLayout = (RelativeLayout) findViewById(R.id.rl_map);
        mapTypeCheckBox.setOnClickListener(this);
        dateButton.setOnClickListener(this);

        // Starts on today; the button shows today's date plus the "today" suffix.
        selectedDate = TimeUtils.today();
        dateButton.setText(TimeUtils.today()+getResources().getString(R.string.today_kh));

        initMap();

        // Speed bar 0 to 100, starting in the middle.
        speedBar.setMax(100);
        speedBar.setProgress(50);
        // Once started, it posts a step message every interval for the life of the activity,
        // whether or not play is checked.
        playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        playHandler.sendEmptyMessage(0);
                        // Delay is (100 - speed + 10) * 20 ms: speed 50 gives 1200 ms, 100 gives
                        // 200 ms and 0 gives 2200 ms.
                        Thread.sleep((100 - speedBar.getProgress() + 10) * 20);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // Only the checked state acts; unchecking needs nothing because the handler already
        // ignores messages when unchecked.
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (progressBar.getProgress() < progressBar.getMax()) {
                        // isAlive guards the single start; a second start on the same Thread would
                        // throw.
                        if (!playThread.isAlive()) {
                            playThread.start();
                        }
                    } else {
                        progressBar.setProgress(0);
                        playCheckBox.setChecked(true);
                        if (!playThread.isAlive()) {
                            playThread.start();
                        }

                        map.clearOverlays();
                        if (showDots) {
                            drawAllPoints();
                        }
                        drawStartEnd();
                        drawStopMarkers();
                    }
                }
            }
        });
        // Everything is redrawn only when the user releases the thumb; onProgressChanged is empty,
        // so the handler's own setProgress calls cause no redraw.
        progressBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        map.clearOverlays();
                        if (showDots) {
                            drawAllPoints();
                        }
                        drawStartEnd();
                        drawStopMarkers();
                        if (drawLine) {
                            // Rebuilds the line from the start up to the new position, as in the
                            // settings dialog.
                            for (int i = 0; i < progressBar.getProgress(); i++) {
                                if (i < points.size() - 1) {

                                    map.addLine(points.get(i)
                                                    .getLat(),
                                            points.get(i)
                                                    .getLng(),
                                            points.get(i + 1)
                                                    .getLat(),
                                            points.get(i + 1)
                                                    .getLng());
                                }
                            }
                        }

                        map.addDeviceMarker(
                                points.get(progressBar.getProgress())
                                        .getLat(),
                                points.get(progressBar.getProgress())
                                        .getLng(),
                                directionIcon(
                                        points.get(progressBar.getProgress())
                                                .getStatus(),
                                        points.get(progressBar.getProgress())
                                                .getCourse()),
                                String.valueOf(deviceId), false);
                        // Stop details stay shown after a stop marker tap instead of switching to
                        // the point.
                        if (!stopInfoMode) {
                            showPointInfo(points.get(progressBar.getProgress()));
                        }
                        if (followTrack) {
                            if (!map.isInView(points.get(progressBar.getProgress()).getLat(),
                                    points.get(progressBar.getProgress()).getLng(), mapLayout)) {
                                map.moveCamera(
                                        points.get(progressBar.getProgress())
                                                .getLat(),
                                        points.get(progressBar.getProgress())
                                                .getLng(), false);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // do nothing
                    }
                });

        // Each location update replaces the phone's marker with one at the new position.
        map.setOnLocationListener(new YWMap.OnLocationListener() {

            @Override
            public void onLocation(double latitude, double longitude) {
                myLatitude = latitude;
                myLongitude = longitude;

                map.removeMyLocationMarker();
                map.addMyLocationMarker(myLatitude, myLongitude, R.drawable.phone_point,
                        getResources().getString(R.string.my_location),false);
            }
        });
        // When the map is ready, the local last-location query places the device marker and
        // camera; without one the camera goes to the phone's coordinates.
        map.setOnMapCreateListener(new YWMap.OnMapCreateListener() {

            public void onCreate() {
                lastLocation = new LastLocationQuery().query(deviceId);
                if (lastLocation != null) {
                    map.addDeviceMarker(lastLocation.getLatitude(), lastLocation.getLongitude(),
                            directionIcon(lastLocation.getCarNowStatus(),
                                    lastLocation.getCourse()), String.valueOf(deviceId),
                            false);
                    map.moveCamera(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), true);
                } else {
                    map.moveCamera(myLatitude, myLongitude, true);
                }
            }
        });

        // Titles starting with "Midd" are stop markers: the index after the prefix selects the
        // stop and stop mode holds. Any other marker shows the current point and leaves stop mode.
        // Without loaded points it returns false and changes nothing but popInfoWindow.
        map.setOnMarkerClickListener(new YWMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(String title, boolean isWindowShown) {
                popInfoWindow = !isWindowShown;
                if (points != null && points.size() > 0) {
                    if (title.contains("Midd")) {
                        stopInfoMode = true;
                        showStopInfo(Integer.valueOf(title.replace("Midd",
                                "")));
                    } else {
                        stopInfoMode = false;
                        showPointInfo(points.get(progressBar.getProgress()));
                    }
                    return !isWindowShown;
                }
                return false;
            }
        });

        // Every marker gets the latest inflated info view, whatever its title.
        map.setInfoWindowAdapter(new YWMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(String title) {
                return infoWindowView;
            }
        });

        applyTheme();

        // Login mode 2 keys the toggles by SelectUserID, others by device id. Follow and draw-line
        // read as 0 when never saved and are stored as 1, so they default on; LBS, WiFi and dots
        // are on only when saved as 1.
        if (AppPreferences.getInstance().getInt("LoginMode") == 2) {
            showLbs = AppPreferences.getInstance().getLoginInt(
                    "IsLBS", AppPreferences.getInstance().getInt("SelectUserID")) == 1;
            showWifi = AppPreferences
                    .getInstance()
                    .getLoginInt(
                            "IsWIFI",
                            AppPreferences.getInstance()
                                    .getInt("SelectUserID")) == 1;

            if (AppPreferences.getInstance().getLoginInt(
                    "IsFollow",
                    AppPreferences.getInstance().getInt("SelectUserID")) == 0) {
                AppPreferences
                        .getInstance()
                        .putLoginInt(
                                "IsFollow",
                                AppPreferences.getInstance().getInt(
                                        "SelectUserID"), 1);
            }
            followTrack = AppPreferences
                    .getInstance()
                    .getLoginInt(
                            "IsFollow",
                            AppPreferences.getInstance()
                                    .getInt("SelectUserID")) == 1;

            if (AppPreferences.getInstance().getLoginInt(
                    "IsDrawLine",
                    AppPreferences.getInstance().getInt("SelectUserID")) == 0) {
                AppPreferences
                        .getInstance()
                        .putLoginInt(
                                "IsDrawLine",
                                AppPreferences.getInstance().getInt(
                                        "SelectUserID"), 1);
            }
            drawLine = AppPreferences
                    .getInstance()
                    .getLoginInt(
                            "IsDrawLine",
                            AppPreferences.getInstance()
                                    .getInt("SelectUserID")) == 1;
            showDots = AppPreferences
                    .getInstance()
                    .getLoginInt(
                            "IsDrawDot",
                            AppPreferences.getInstance()
                                    .getInt("SelectUserID")) == 1;
        } else {
            showLbs = AppPreferences.getInstance().getLoginInt("IsLBS",
                    deviceId) == 1;
            showWifi = AppPreferences.getInstance().getLoginInt("IsWIFI",
                    deviceId) == 1;

            if (AppPreferences.getInstance().getLoginInt("IsFollow",
                    deviceId) == 0) {
                AppPreferences.getInstance().putLoginInt("IsFollow", deviceId,
                        1);
            }
            followTrack = AppPreferences.getInstance().getLoginInt("IsFollow",
                    deviceId) == 1;

            if (AppPreferences.getInstance().getLoginInt("IsDrawLine",
                    deviceId) == 0) {
                AppPreferences.getInstance().putLoginInt("IsDrawLine", deviceId,
                        1);
            }
            drawLine = AppPreferences.getInstance().getLoginInt("IsDrawLine",
                    deviceId) == 1;
            showDots = AppPreferences.getInstance().getLoginInt("IsDrawDot",
                    deviceId) == 1;
        }

        // Runs after the toggles are read, since the request includes the LBS and WiFi mode.
        loadHistory(selectedDate);

        // The share button stays visible only when the default locale's string contains "zh".
        if (!Locale.getDefault().toString().contains("zh")) {
            findViewById(R.id.btn_share).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupt ends the loop of a started thread and has no effect on one never started.
        super.onDestroy();
        if (playThread != null)
            playThread.interrupt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CalendarView returns the picked date under "Date"; it is loaded and labeled, with the
        // "today" suffix when it equals today.
        if (requestCode == REQUEST_PICK_DATE && resultCode == RESULT_OK) {
            selectedDate = data.getStringExtra("Date");
            loadHistory(selectedDate);
            if (!selectedDate.equals(TimeUtils.today())) {
                dateButton.setText(selectedDate);
            } else {
                dateButton.setText(TimeUtils.today()+getResources().getString(R.string.today_kh));
            }
        }
        System.out.println("" + requestCode);
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the title buttons, the day arrows, the date, share and map-type
        // controls.
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                showSettingsDialog();
                break;
            case R.id.btn_date:
                Intent intent = new Intent(activity, CalendarView.class);
                startActivityForResult(intent, REQUEST_PICK_DATE);
                break;
            case R.id.btn_last:
                // One day back, then reload; the controls stay hidden until a successful reply
                // shows them.
                selectedDate = shiftDate(selectedDate, -1);
                loadHistory(selectedDate);
                bottomLayout.setVisibility(View.GONE);
                if (!selectedDate.equals(TimeUtils.today())) {
                    dateButton.setText(selectedDate);
                } else {
                    dateButton.setText(TimeUtils.today()+getResources().getString(R.string.today_kh));
                }
                break;
            case R.id.btn_next:
                // Stops at today by string match, so it holds only while shiftDate's yyyy/MM/dd
                // output has the same form as TimeUtils.today().
                if (selectedDate.equals(TimeUtils.today())) {
                    return;
                }
                selectedDate = shiftDate(selectedDate, +1);
                loadHistory(selectedDate);
                bottomLayout.setVisibility(View.GONE);
                if (!selectedDate.equals(TimeUtils.today())) {
                    dateButton.setText(selectedDate);
                } else {
                    dateButton.setText(TimeUtils.today()+getResources().getString(R.string.today_kh));
                }
                break;

            case R.id.btn_share:
                // Sharing needs a loaded track; otherwise a no-data toast is shown.
                if (points != null && points.size() > 0) {
                    showShareDialog();
                } else {
                    ToastUtils.makeText(
                            R.string.no_data).show();
                }
                break;
            case R.id.cb_map_type:
                // The checkbox state switches the map between satellite and normal display.
                map.setSatelliteMode(mapTypeCheckBox.isChecked());
                break;
        }
    }

}
