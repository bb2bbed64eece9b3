/*
 * Application subclass that holds process-wide state behind a static instance set in onCreate: the
 * activity list, a lazily built user/device tree, the theme and the last known position. Startup
 * initialises the database helper and bootstrap, marks ServerConfig as enabled when the app is
 * debuggable, and sets up the image loader and map SDKs only once the Privacy preference is true.
 * Activities add and remove themselves so finishAllActivities can close them. After login, the
 * cached tree is dropped and the alarm service may be started.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.multidex.MultiDexApplication;

import com.amap.api.location.AMapLocationClient;
import com.baidu.lbsapi.BMapManager;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.acsh.service.MService;
import com.yw.acsh2.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import dao.ConnectionClient;
import dao.UserCache;
import db.DatabaseHelper;

import model.ListItem;

import common.AppBootstrap;
import app.common.AppPreferences;
import app.common.NetworkUtils;
import app.common.ServerConfig;
import app.common.ThemeResources;

/**
 * 应用程序类，保存全局状态
 */
public class App extends MultiDexApplication {

	/**
	 * Assigned in onCreate, so getInstance() returns null before the application has been created.
	 */
	private static App instance; // 自身实例，设置为单例模式
	private Context appContext; // 上下文
	// activity 任务栈
	private List<Activity> activities = new ArrayList<Activity>();
	/**
	 * Static cache of the drawer tree; null means it will be rebuilt on the next getUserList call.
	 */
	private static List<ListItem> userList; // 用户列表
	private boolean inForeground; // 是否在前台
	private static ThemeResources styleConfig; // 样式
	public BMapManager mapManager = null; // 百度地图

	public double latitude; // 纬度
	public double longitude; // 经度
	public String address; // 地址
	private int timeout = 10000; // 等待时长
	/**
	 * Set only inside the Privacy branch of initSdks, so it stays 0 until privacy has been
	 * accepted.
	 */
	public static int networkType;

	/**
	 * 获取用户列表
	 */
	public static List<ListItem> getUserList() {
		// Built lazily once and cached until clearUserList() sets it to null. Order: the selected
		// user item first (marked loaded), then its sub-users, then its devices, all keyed by
		// SelectUserID.
		if (userList == null) {
			userList = new ArrayList<ListItem>();

			UserCache userCache = new UserCache();
			ConnectionClient deviceCache = new ConnectionClient();

			ListItem pListItem = userCache.getUserNode(AppPreferences
					.getInstance().getInt("SelectUserID"));
			pListItem.user.setLoaded(true);
			userList.add(pListItem);
			userList.addAll(userCache.getSubUserNodes(AppPreferences
					.getInstance().getInt("SelectUserID")));
			userList.addAll(deviceCache.getDeviceNodes(AppPreferences
					.getInstance().getInt("SelectUserID")));
		}
		return userList;
	}

	/**
	 * 判断应用是否可调试
	 * 
	 */
	public static boolean isDebuggable(Context context) {
		// Any exception while reading the application info is swallowed, and the result then stays
		// false.
		boolean debuggable = false;
		try {
			ApplicationInfo appinfo = context.getApplicationInfo();
			debuggable = ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (Exception e) {
		}
		return debuggable;
	}

	/**
	 * 将activity加入列表
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		// Activities stay in this list until removeActivity is called, even after they finish.
		activities.add(activity);
	}

	/**
	 * 结束所有activity
	 */
	public void finishAllActivities() {
		// A ConcurrentModificationException restarts the whole loop. Activities already finishing
		// are skipped, so the restart does not finish any of them twice.
		try {
			for (Activity activity : activities) {
				if (!activity.isFinishing()) {
					activity.finish();
				}
			}
		} catch (ConcurrentModificationException e) {
			finishAllActivities();
		}
	}

	public ThemeResources getStyle() {
		// Built lazily from the StyleType preference and kept in a static field until setStyle
		// replaces it.
		if (styleConfig == null) {
			styleConfig = new ThemeResources(AppPreferences.getInstance().getInt("StyleType"));
		}
		return styleConfig;
	}

	/**
	 * 初始化sdk
	 */
	public void initSdks() {
		// With Privacy false nothing below runs: the image loader stays uninitialised and
		// networkType is left unchanged.
		if (AppPreferences.getInstance().getBoolean("Privacy")) {
			// 图片加载器初始化
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.head_empty)
					.showImageOnFail(R.drawable.head_empty)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();

			// The disk cache allows 50 * 1024 * 1024 = 52,428,800 bytes and at most 100 files.
			// Images missing a URI or failing to load show head_empty.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(options)
					.diskCacheSize(50 * 1024 * 1024)
					.diskCacheFileCount(100)
					.writeDebugLogs()
					.build();
			ImageLoader.getInstance().init(config);

			networkType = NetworkUtils.getNetworkType(this);

			// 百度地图sdk初始化 隐私政策设置
			SDKInitializer.setAgreePrivacy(appContext, true);
			// The map SDK's privacy agreement is set just above, before initialize. A
			// BaiduMapSDKException is ignored so that startup continues.
			try {
				SDKInitializer.initialize(appContext);
				SDKInitializer.setCoordType(CoordType.BD09LL);
			} catch (BaiduMapSDKException e) {
			}
			// 高德地图
			AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
			AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// instance and appContext are set first because DatabaseHelper, AppBootstrap and initSdks
		// below all use them.
		instance = this;
		appContext = getApplicationContext();
		DatabaseHelper.init(appContext);

		AppBootstrap.getInstance().init(appContext);

		// ServerConfig.enabled follows the manifest's debuggable flag.
		ServerConfig.enabled = isDebuggable(this);

		initSdks();
	}

	/**
	 * 登录成功后调用: the drawer's tree is built anew from this login's caches, and the alarm
	 * service polls while notifications are on, in either login mode.
	 */
	public void initAfterLogin() {
		clearUserList();
		// The service is started only when isEnabled() is false and the stored IsNoti flag is
		// true.
		if (!AppPreferences.getInstance().isEnabled() && AppPreferences.getInstance().getBoolean("IsNoti")) {
			startService(new Intent(this, MService.class));
		}
	}

	public static void clearUserList() {
		// Clearing forces getUserList to rebuild from the current SelectUserID on its next call.
		userList = null;
	}

	public static App getInstance() {
		return instance;
	}

	public Context getContext() {
		return appContext;
	}

	public boolean isInForeground() {
		return inForeground;
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 设置应用是否在前台
	 * 
	 * @param inForeground
	 */
	public void setInForeground(boolean inForeground) {
		this.inForeground = inForeground;
	}

	/**
	 * 设定样式
	 * 
	 * @param style
	 */
	public void setStyle(ThemeResources style) {
		styleConfig = style;
	}

}
