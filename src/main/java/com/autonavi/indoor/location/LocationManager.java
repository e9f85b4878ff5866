/*
 * Singleton that drives indoor positioning: init sets up DownloadManager and then either hands an
 * InitHandler to OnlineLocator (AUTO mode) or starts the sensors and posts message 203 itself. On
 * 203 the InitHandler starts a "LocationThread" HandlerThread whose LocationHandler receives scan,
 * step, pressure, timer, start/stop and error messages. Scans are checked against downloaded data,
 * fed to JNIWrapper, and updateResult reads the native fix and publishes it to the handlers in
 * mOutterHandlers. Callers must wait for 203 on the handler they passed to init before
 * requestLocationUpdates, because mLocationThreadHandler only exists after that; removeUpdates and
 * destroy then undo the setup.
 */
package com.autonavi.indoor.location;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.download.DownloadManager;
import com.autonavi.indoor.entity.LocationResult;
import com.autonavi.indoor.entity.PedData;
import com.autonavi.indoor.entity.PressData;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.WorldPoint;
import com.autonavi.indoor.onlinelocation.OnlineLocator;
import com.autonavi.indoor.pdr.PedProvider;
import com.autonavi.indoor.provider.BLEProvider;
import com.autonavi.indoor.provider.WifiProvider;
import com.autonavi.indoor.simulator.FileDataProvider;
import com.autonavi.indoor.util.L;
import com.autonavi.indoor.util.MapUtils;
import com.autonavi.indoor.util.MessageHelper;

import java.lang.ref.WeakReference;

/**
 * 
 * 控制单元，控制整体流程，包括内部消息接收、数据接收及反馈给外界
 * 
 * 
 */
public class LocationManager extends ILocationManager {

	/**
	 * Bit flags combined into mDownloadNetwork and tested with bitwise AND in isDownloadNetworkOK;
	 * NETWORK_ALL (15) has all four bits set, and for example NETWORK_2G | NETWORK_3G = 6 allows
	 * only 2G and 3G.
	 */
	public static final short NETWORK_WIFI = 1; // 0b0001;
	public static final short NETWORK_2G = 2; // 0b0010;
	public static final short NETWORK_3G = 4; // 0b0100;
	public static final short NETWORK_4G = 8; // 0b1000;
	public static final short NETWORK_ALL = 15;// 0b1111;

	// 下载时允许使用的网络，默认全部允许
	short mDownloadNetwork = NETWORK_ALL;

	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * partly constructed instance.
	 */
	static volatile LocationManager mInstance;
	Context mContext;

	static Looper mLooper;

	/**
	 * mAlgoScene defaults to LOC_SCENE_MALL and in this code is only read back through
	 * getAlgoScene.
	 */
	public enum AlgoScene {
		LOC_SCENE_MALL(0x01), LOC_SCENE_OFFICE(0x02), LOC_SCENE_CAR(0x03);

		public final int sceneCode;

		AlgoScene(int scene) {
			this.sceneCode = scene;
		}
	}

	enum LocationStatus {
		IDLE, PREPARE, LOCATING, STOPING, DESTROYED
	};

	/**
	 * In this code mStatus is only ever set to LOCATING, at the end of onStart.
	 */
	LocationStatus mStatus = LocationStatus.IDLE;

	long mLastLocatingTime = 0;
	int mLocatingFailTime = 10 * 1000;
	int mLocatingInteval = 1 * 1000;


	/**
	 * Time of the last published offline result; updateResult uses it to throttle publishing to
	 * mConfiguration.mReportInterval.
	 */
	long mLastUpdateTime = 0;
	long mStartDownloadTime = 0;
	/**
	 * Reset by onStart and set by the first successful updateResult, so the time to first fix is
	 * logged once per start.
	 */
	boolean mIsFirstLocateCompleted = false;
	/**
	 * Copied from PedProvider in onStart and zeroed in stopJNI; nonzero means results are driven
	 * by step reports, zero means the 100 ms timer (message 1218) drives them.
	 */
	private int mSensorType = 0;
	/**
	 * Together with mPEDCheckInteval, limits the PedProvider error poll in updateResult to about
	 * once every 5000 ms.
	 */
	long mLastPEDCheckTime = 0;
	int mPEDCheckInteval = 5000;

	/**
	 * location 工作线程
	 */
	private LocationHandler mLocationThreadHandler = null;

	/**
	 * 外界线程
	 */
	private Handler mThreadInitHandler = null;
	// 默认为： LOC_SCENE_MALL
	AlgoScene mAlgoScene = AlgoScene.LOC_SCENE_MALL;

	protected LocationManager() {
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists yet.
	 */
	public static LocationManager getInstance() {
		if (null == mInstance) {
            synchronized (LocationManager.class) {
                if (null == mInstance) {
                    mInstance = new LocationManager();
                }
            }
		}
		return mInstance;
	}

	/**
	 * 
	 * @param buildingID
	 * @param config  参数配置
	 * @param handler
	 */
	public synchronized void init(final String buildingID,
			final Configuration config, final Handler handler) {
		// Null config or empty building ID is rejected before any state changes.
		if (null == config || TextUtils.isEmpty(buildingID)) {
			throw new IllegalArgumentException(
					"LocationManager Configuration can not be initialized with null");
		}

		// mConfiguration doubles as the "already initialized" marker; destroy clears it so init
		// can run again.
		if (null != mConfiguration) {
			L.d("Try to initialize LocationManager which had already been initialized before. To re-init LocationManager with new mConfiguration call LocationManager.destroy() at first.");
			return;
		}

		// On sensor failure nothing is stored, so init may be retried later.
		if (!checkSensor(config, handler)) {
			L.d("Sensor check failed");
			return;
		}
		// This handler later receives 203 from the location thread; InitHandler drops messages
		// while it is null.
		this.mThreadInitHandler = handler;
		this.mBuildingID = buildingID;
		// InitHandler is built with the default Handler constructor, so init must be called on a
		// thread that has a Looper.
		final InitHandler initHandler = new InitHandler(this, config);
		L.d("going to init DownloadManager");
		// 初始化地图下载类
		DownloadManager.getInstance().init(config);

		// In AUTO mode the sensors are not started here and 203 is not posted on this branch; the
		// InitHandler goes to OnlineLocator instead.
		if (config.mLocationMode == Configuration.LocationMode.AUTO) {
			// 初始化网络定位类
			OnlineLocator.getInstance().init(buildingID, config, initHandler);
		} else {
			L.d("going to init sensors.");
			initSensors(config);
			// 仿真模式
			if (isSimulating(config)) {
				FileDataProvider.getInstance().init(config);// 初始化FileDataProvider模拟
			}
			// 通知初始化完成，启动定位线程
			initHandler.sendEmptyMessage(203);
		}

		// Set before the location thread is ready; mIsInited only becomes true later, in
		// onLooperPrepared.
		this.mConfiguration = config;
	}

	/**
	 * Starts PDR and the scanners that config uses, for offline location and for OnlineLocator.
	 */
	public static void initSensors(Configuration config) {
		// 启动 PDR
		if (PedProvider.getInstance().isInited() == false) {
			// Each isInited check makes repeated calls harmless; PDR always starts, WiFi and BLE
			// only when the config uses them.
			PedProvider.getInstance().init(config);
		}
		// 启动 wifi扫描
		if (config.isUsingWifi() && WifiProvider.getInstance().isInited() == false) {
			WifiProvider.getInstance().init(config);
		}
		// 启动 BLE扫描
		if (config.isUsingBLE() && BLEProvider.getInstance().isInited() == false) {
			BLEProvider.getInstance().init(config);
		}
	}

	/**
	 * 释放内部资源
	 */
	public void destroy() {
		// Nothing to release when neither flag is set, so a second destroy just logs and returns.
		if (this.mIsInited == false && this.mConfiguration == null) {
			L.d("locationManager has been destoried");
			return;
		}
		// Refuses to tear down while listeners remain. Location that the last removeUpdates has
		// only queued to stop is stopped by onStop() below.
		if (isLocating() && !mOutterHandlers.isEmpty()) {
			L.d("isLocating()");
			return;
		}
		// Listeners are cleared first, then onStop runs directly on the calling thread rather than
		// through message 1207.
		this.mOutterHandlers.clear();

		this.onStop();
		// 释放网络定位资源,退出线程
		if (OnlineLocator.getInstance().isInited()) {
			OnlineLocator.getInstance().destroy();
		} else {
			//destroy all sensor listener
			PedProvider.getInstance().destroy();
			if (this.mConfiguration.isUsingWifi()) {
				WifiProvider.getInstance().destroy();
			}
			if (this.mConfiguration.isUsingBLE()) {
				BLEProvider.getInstance().destroy();
			}
		}

		DownloadManager.destroyByLocation();// 资源释放
		// 仿真模式
		if (isSimulating(mConfiguration)) {
			FileDataProvider.getInstance().destroy();
		}

		// Quitting the thread discards any messages still queued for LocationHandler.
		if (mLocationThread != null) {
			mLocationThread.quit();
			mLocationThread = null;
		}

		// Both flags are reset so the next init passes its guard.
		this.mConfiguration = null;
		this.mIsInited = false; // 资源已经释放，初始化标志为false

		L.d("LocationManger destroyed");
	}

	/**
	 * 注册定位listener
	 * 
	 * @param handler
	 */
	public synchronized void requestLocationUpdates(Handler handler) {
		checkInit();
		// Null and already registered handlers are not added twice.
		if (handler != null && mOutterHandlers.indexOf(handler) == -1)
			this.mOutterHandlers.add(handler);
		else {
			L.d("Handler already exist");
		}
		// 第一次注册并未定位，才需要启动定位
		if (false == mOutterHandlers.isEmpty() && false == this.mIsLocating) {	
			mLocationThreadHandler.sendEmptyMessage(1206);
		}
	}

	/**
	 * 删除定位listener,最后一个listener删除后，自动停止位置跟踪
	 * 
	 * @param handler
	 */
	public synchronized void removeUpdates(Handler handler) {
		checkInit();
		this.mOutterHandlers.remove(handler);
		if (mOutterHandlers.isEmpty() && mIsLocating) {
			// Message 1207 runs onStop on the location thread once the last listener is gone.
			mLocationThreadHandler.sendEmptyMessage(1207);
		}
	}

	// 用于添加地图到algo库
	public void recordLocationData(double px, double py, int m) {
		JNIWrapper.jniRecordLocationData(px, py, m);
	}

	// 开启pdr算法需要的pdr模块开关,用户选择
	public void enablePDR(boolean oPDR) {
		PedProvider.getInstance().enablePdr(oPDR);
		L.d("mPEDProvider.mEnablePDR="+PedProvider.getInstance().isPdrEnabled());
	}

	public AlgoScene getAlgoScene() {
		return this.mAlgoScene;
	}

	/**
	 * Reflects the sensor type captured at onStart, not the switch set by enablePDR; it is false
	 * before onStart and after stopJNI.
	 */
	public boolean isPdrEnable() {
		return mSensorType != 0;
	}

	/**
	 * 云地图下载所选择的网络条件, 默认拥有所有权限 NETWORK_SELECTION：下载时允许使用的网络
	 * mDownloadNetwork = (angleMask＆0x##），&：按位与。WiFi OR 2G OR 3G OR
	 * 4G 各对应二进制0x00_0001, 00_0010, 00_0100, 00_1000 当各位为1时标识允许下载,
	 * 参见short NETWORK_*常量 例如： 允许2G:3G 下载，angleMask = NETWORK_2G |
	 * NETWORK_3G允许全部网络， angleMask = NETWORK_ALL
	 * 
	 * @param masK
	 *            位码
	 */
	void setDownloadNetwork(short masK) {
		// Example: setDownloadNetwork((short)(NETWORK_WIFI | NETWORK_4G)) gives 9, allowing WiFi
		// and LTE only.
		this.mDownloadNetwork = masK;
	}

	/**
	 * @return 下载课选择网络
	 */
	short getDownloadNetwork() {
		return this.mDownloadNetwork;
	}

	/**
	 * @return 当前网络是否可用检测, 默认拥有所有权限
	 */
	boolean isDownloadNetworkOK() {
		// NETWORK_ALL always allows downloads, without checking whether any network is connected.
		if (this.mDownloadNetwork == NETWORK_ALL) {
			// With NETWORK_ALL the method answers true without asking the system about
			// connectivity.
			return true;
		}

		if ((this.mDownloadNetwork & LocationManager.NETWORK_WIFI) != 0) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetINfo = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetINfo != null && wifiNetINfo.isConnected()) {
				L.d("检查网络环境,WIFI可用");
				return true;
			}
		}

		// The cellular check runs whether or not WiFi was allowed, and reads only the network
		// type, not whether data is connected.
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
				Context.TELEPHONY_SERVICE);
		int networkType = tm.getNetworkType();
		// Example: mask 6 (2G and 3G) on an LTE network reaches the 4G case, fails the NETWORK_4G
		// test and returns false; unlisted types also fall through to false.
		switch (networkType) {
		// 2G
		case TelephonyManager.NETWORK_TYPE_GPRS:// 1
		case TelephonyManager.NETWORK_TYPE_EDGE:// 2
		case TelephonyManager.NETWORK_TYPE_CDMA:// 4
		case TelephonyManager.NETWORK_TYPE_1xRTT:// 7
		case TelephonyManager.NETWORK_TYPE_IDEN:// 11
		{
			L.d("检查网络环境,2G可用");
			if ((this.mDownloadNetwork & LocationManager.NETWORK_2G) != 0)
				return true;
			break;
		}
		// 3G
		case TelephonyManager.NETWORK_TYPE_EVDO_A:// 6
		case TelephonyManager.NETWORK_TYPE_UMTS:// 3
		case TelephonyManager.NETWORK_TYPE_HSPA: // 10
		case TelephonyManager.NETWORK_TYPE_HSDPA:// 8
		case TelephonyManager.NETWORK_TYPE_HSUPA:// 9
		case TelephonyManager.NETWORK_TYPE_EVDO_0:// 5
		case TelephonyManager.NETWORK_TYPE_EVDO_B:// 12
		case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
		case TelephonyManager.NETWORK_TYPE_EHRPD: {
			L.d("检查网络环境,3G可用");
			if ((this.mDownloadNetwork & LocationManager.NETWORK_3G) != 0)
				return true;
			break;
		}
		// LTE 4G
		case TelephonyManager.NETWORK_TYPE_LTE: {
			L.d("检查网络环境,4G可用");
			if ((this.mDownloadNetwork & LocationManager.NETWORK_4G) != 0)
				return true;
			break;
		}

		default:
			break;
		}

		L.d("检查网络环境, 不满足用户设置的要求:" + this.mDownloadNetwork);
		return false;
	}

	boolean onStart() {
		// Already locating, so listeners are not registered twice.
		if (this.mIsLocating) {
			return true;
		}
		try {
			mSensorType = 0;
			// Simulation replaces all real providers with FileDataProvider, and its mEnablePdr
			// mirrors whether a PDR sensor type exists.
			if (isSimulating(mConfiguration)) {
				L.d("Using FileDataProvider :"  + mConfiguration.mSimulateFile);
				FileDataProvider.getInstance().registerListener(mLocationThreadHandler);
				mSensorType = PedProvider.getInstance().getSensorType();
				FileDataProvider.getInstance().mEnablePdr = 0 != mSensorType;//pdr enabled
				L.d("Simulating mSensorType = "+ mSensorType + ", mEnablePdr="+FileDataProvider.getInstance().mEnablePdr);
			} else {
				if (this.mConfiguration.isUsingWifi()) {
					WifiProvider.getInstance().registerListener(mLocationThreadHandler);
				}
				if (this.mConfiguration.isUsingBLE()) {
					BLEProvider.getInstance().registerListener(mLocationThreadHandler);
				}
				// 启动 PDR
				mSensorType = PedProvider.getInstance().getSensorType();
				// Listeners are told about message 507 but PedProvider is still registered.
				if (mSensorType == 0) {
					L.d("onStart JNI, 传感器缺失，算法中将禁掉PDR");
					MessageHelper.publishMessage(mOutterHandlers, 507);
				}
				PedProvider.getInstance().registerListener(mLocationThreadHandler);
			}
			if (OnlineLocator.getInstance().isInited()) {
				OnlineLocator.getInstance().requestLocationUpdates(mLocationThreadHandler);
			}

			this.mIsLocating = true;
			// Start time for the time-to-first-fix log in updateResult.
			mFirstLocatingTime = System.currentTimeMillis();
			DownloadManager.getInstance().clearCache();
			L.d("onStart");
			// Without PDR the 1218 timer loop produces results instead of step reports.
			if (!isPdrEnable()) {
				// 无PDR时用定时器刷新定位结果
				mLocationThreadHandler.sendEmptyMessage(1218);
			}
		} catch (Throwable e) {
			// Errors are only logged; the JNI start and the LOCATING status below still happen.
			L.d(e);
		}
		startJNI(mBuildingID);
		mIsFirstLocateCompleted = false;
		mStatus = LocationStatus.LOCATING;
		L.d("开始定位服务");
		return true;
	}

	synchronized void onStop() {
		if (this.mIsLocating == false) {
			return;
		}
		L.d("正在停止...");
		try {
			// Removing pending 1218 messages ends the timer loop started by onStart.
			mLocationThreadHandler.removeMessages(1218);
			if (isSimulating(mConfiguration)) {
				FileDataProvider.getInstance().unregisterListener(mLocationThreadHandler);
			} else {
				if (this.mConfiguration.isUsingWifi()) {
					WifiProvider.getInstance().unregisterListener(mLocationThreadHandler);
				}
				if (this.mConfiguration.isUsingBLE()) {
					BLEProvider.getInstance().unregisterListener(mLocationThreadHandler);
				}
				PedProvider.getInstance().unregisterListener(mLocationThreadHandler);
			}

			// Native positioning stops only after every provider listener is removed, so no late
			// scan reaches it.
			stopJNI();
			this.mIsLocating = false;
			L.d("onStop");
			if (OnlineLocator.getInstance().isInited()) {
				OnlineLocator.getInstance().removeUpdates(mLocationThreadHandler);
			}
		} catch (Throwable e) {
			L.d(e);
		}
		L.d("定位已经停止");
	}

	private static class InitHandler extends Handler {
		/**
		 * A WeakReference lets the manager be collected even while messages for this handler are
		 * queued.
		 */
		private final WeakReference<LocationManager> managerRef;
		Configuration configuration;

		public InitHandler(LocationManager manager, Configuration configuration) {
			this.managerRef = new WeakReference<LocationManager>(manager);
			this.configuration = configuration;
		}

		@Override
		public void handleMessage(Message msg) {
			final LocationManager manager = managerRef.get();
			if (manager == null || manager.mThreadInitHandler == null) {
				return;
			}
			if (msg.what == 203) {
				L.d("Initialize LocationManager with Configuration");
				// onLooperPrepared runs on the new thread, so LocationHandler is bound to its
				// looper and all location messages are handled there.
				manager.mLocationThread = new HandlerThread("LocationThread") {
					@Override
					protected void onLooperPrepared() {
						super.onLooperPrepared();
						if (manager.mLocationThread == null) {
							throw new RuntimeException(
									"FATAL ERROR mLocationThread == null");
						}
						Looper looper = manager.mLocationThread.getLooper();
						if (looper == null) {
							throw new RuntimeException(
									"FATAL ERROR looper == null");
						}
						manager.mLocationThreadHandler = new LocationHandler(
								looper, manager);
						manager.mIsInited = true;
						manager.mConfiguration = configuration;
						L.d("location thread prepared");
						// Tells the caller's handler that the location thread is ready and
						// requestLocationUpdates may now be called.
						manager.mThreadInitHandler
								.sendEmptyMessage(203);
					}
				};
				manager.mLocationThread.start();
			}
		}
	}

	private static class LocationHandler extends Handler {
		private final WeakReference<LocationManager> managerRef;

		public LocationHandler(Looper looper, LocationManager manager) {
			super(looper);
			this.managerRef = new WeakReference<LocationManager>(manager);
		}

		@Override
		public void handleMessage(Message msg) {
			final LocationManager manager = managerRef.get();
			if (manager == null) {
				return;
			}
			try {
				// 101 carries step data and 100 pressure; 1206 and 1207 start and stop; 503, 506,
				// 509 and 603 are forwarded unchanged to the listeners.
				switch (msg.what) {
				case 1201:
				case 1202: {
					// 1201: WIFI, 1202: BLE
					manager.onSensorScaned(msg.what == 1201, msg);
					break;
				}
				// With PDR, each step report is what triggers updateResult.
				case 101: {
					manager.onReportPed(msg);
					break;
				}
				case 1605: {
					L.d("msg.what == MSG_ISDOWNLOADED");
					// Carries the result of the DownloadManager.isDownloaded check started in
					// onSensorScaned.
					manager.onIsDownload(msg);
					break;
				}
				case 1218: {
					L.d("InnerMessageCode.MSG_TIMER2");
					// Returning without rescheduling ends the timer loop once locating stops.
					if (manager.mIsLocating == false) {
						return;
					}
					double angle = 0;
					if (manager.isSimulating(manager.mConfiguration)) {
						angle = FileDataProvider.getInstance().mLastAngle;
					} else {
						angle = PedProvider.getInstance().getOrientation();
					}
					manager.updateResult((float) angle);
					// Reschedules itself, so results refresh about every 100 ms without PDR.
					this.sendEmptyMessageDelayed(1218, 100);
					break;
				}
				case 100: {
					// With PDR enabled, pressure instead goes to JNI from onReportPed together
					// with each step.
					if (manager.isPdrEnable() == false) {
						JNIWrapper.jniLocUpdatePress(((PressData) msg.obj).mPress);
					}
					break;
				}
				case 208: {
					manager.onReportOnlineLoction(msg);
					break;
				}
				case 1206: {
					manager.onStart();
					break;
				}
				case 1207: {
					manager.onStop();
					break;
				}
				case 503:
				case 506: {
					L.d("WIFI/BLE Scan Error!"+msg.what);
					MessageHelper.publishMessage(manager.mOutterHandlers, msg.what);
					break;
				}
				case 509: {
					MessageHelper.publishMessage(manager.mOutterHandlers, 509);
					break;
				}
				case 603: {
					MessageHelper.publishMessage(manager.mOutterHandlers, 603);
					break;
				}
				default:{
					break;
				}
				}
			} catch(Throwable e){
			    L.d(e);
            }
		}
	}
	void startJNI(String bid) {
		// The native engine is started even when no building ID is set; only jniLocStart is
		// skipped then.
		JNIWrapper.startJni(mConfiguration.mSqlitePath, true);
		if(MapUtils.isEmpty(mBuildingID)){
			L.d("onStart JNI Failed, no bid assigned");
			return;
		}else{
			L.d("onStart JNI, mBuildingID" + bid + ", SensorType=" + PedProvider.getInstance().getSensorType());
			JNIWrapper.jniLocStart(bid,PedProvider.getInstance().getSensorType(), true);
			L.d("onStart JNI returned, mBuildingID" + mBuildingID);
		}
	}

	void stopJNI() {
		L.d("onStop JNI, mBuildingID" + mBuildingID);
		// Mirrors startJNI in reverse: the location session stops before the engine does.
		JNIWrapper.jniLocStop();
		JNIWrapper.stopJni(true);
		L.d("onStop JNI return");
		// Zeroing the type makes isPdrEnable false until the next onStart.
		mSensorType = 0;
	}
	/**
	 * WIFI and BLE 广播也是通过该接口接收数据
	 * 
	 * @param isWiFi
	 */
	void onSensorScaned(boolean isWiFi, final Message msg) {
		if (this.isLocating() == false) {
			return;
		}
		ScanData infos = (ScanData) msg.obj;
		L.d((isWiFi?"WIFI":"BLE") + " Scaned:" + infos.scans_.size());

		// Empty scans publish 503 for WiFi or 506 for BLE and skip the download check.
		if (infos.scans_.isEmpty()) {
			L.d("infos.isEmpty()");
			MessageHelper.publishMessage(mOutterHandlers, isWiFi ? 503 : 506);
			return;
		}
		
		Configuration.LocationProvider provider = isWiFi ? Configuration.LocationProvider.WIFI : Configuration.LocationProvider.BLE;
		// The answer comes back on the location thread and is handled by onIsDownload.
		DownloadManager.getInstance().isDownloaded(mBuildingID, provider, infos, this.mLocationThreadHandler);
	}

	void onIsDownload(Message msg) {
		// msg.obj must be {ScanData, TaskResult}; arg2 equal to 1 means BLE, any other value WiFi,
		// and arg1 holds the download status.
		if (! (msg.obj instanceof Object[])) {
			L.d("onIsDownload msg.obj 无效!!!");
			return;
		}
		Object[] obj_array = (Object[]) msg.obj;
		ScanData infos = (ScanData) obj_array[0];
		boolean isWiFi = (msg.arg2 != 1);
		DownloadManager.TaskResult down = (DownloadManager.TaskResult) obj_array[1];

		// NOTHING, CANCEL and PARTIAL publish 204, 205 and 217; OK publishes nothing.
		if (down == DownloadManager.TaskResult.NOTHING) {
			L.d("onIsDownload : no_match_mac");
			MessageHelper.publishMessage(mOutterHandlers, 204);
		} else if (down == DownloadManager.TaskResult.CANCEL) {
			L.d("onIsDownload : few_match_mac");
			MessageHelper.publishMessage(mOutterHandlers, 205);
		} else if (down == DownloadManager.TaskResult.PARTIAL) {
			L.d("onIsDownload : insufficient_match_mac");
			MessageHelper.publishMessage(mOutterHandlers, 217);
		}

		// OFFLINE mode always locates offline, whatever the download result.
		if (mConfiguration.mLocationMode == Configuration.LocationMode.OFFLINE) {//没判断是否不全
			onOfflineLocate(isWiFi, infos);
		} else {
			// In other modes only a full match (OK) switches to offline by pausing OnlineLocator;
			// any other result resumes online location.
			if (down == DownloadManager.TaskResult.OK) {
				L.d("扫描到的AP的离线定位数据满足用户设定的百分比%%了, 使用离线定位");
				OnlineLocator.getInstance().pause();
				onOfflineLocate(isWiFi, infos);
			} else {
				L.d("离线定位数据不全, 在线定位, down:" + down);
				OnlineLocator.getInstance().resume();
			}
		}

		// Network, network-type and server errors map to 212, 510 and 213; other statuses publish
		// nothing.
		int status = msg.arg1;
		if (status == DownloadManager.ERROR_NETWORK) {
			L.d("MSG_NETWORK_ERROR");
			MessageHelper.publishMessage(mOutterHandlers,
					212);
		} else if (status == DownloadManager.ERROR_NETWORK_TYPE) {
			L.d("MSG_NETWORK_NOT_SATISFY");
			MessageHelper.publishMessage(mOutterHandlers, 510);
		} else if (status == DownloadManager.ERROR_SERVER) {
			L.d("MSG_SERVER_ERROR");
			MessageHelper.publishMessage(mOutterHandlers,
					213);
		}
		return;
	}

	void onOfflineLocate(boolean isWiFi, ScanData infos) {
		L.d("室内离线定位...: JniScanData size = " + infos.size());
		if (isWiFi) {
			onWiFiScaned(infos);
		} else {
			onBLEScaned(infos);
		}
	}

	void onWiFiScaned(ScanData infos) {
		// Builds "id#rssi" pairs joined by "$"; e.g. scans (A, -50) and (B, -70) give
		// "A#-50$B#-70".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < infos.size(); i++) {
			if (i > 0) {
				buf.append("$");
			}
			buf.append(infos.scans_.get(i).mID + "#"
					+ infos.scans_.get(i).mRSSI);
		}
		L.d("onWiFiScaned and jniLocUpdateScan:" + infos.size()+ ", " +buf.toString());
		JNIWrapper.jniLocUpdateScan(buf.toString());
	}

	void onBLEScaned(ScanData infos) {
		L.d("onBLEScaned and jniLocUpdateScan:" + infos.size());
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < infos.size(); i++) {
			if (i > 0) {
				buf.append("$");
			}

			buf.append(infos.scans_.get(i).mID + "#"
					+ infos.scans_.get(i).mRSSI);
		}
		L.d(buf.toString());
		JNIWrapper.jniLocUpdateScan(buf.toString());
	}

	void onReportPed(final Message msg) {
		if (this.isLocating() == false) {
			return;
		}
		// In AUTO mode steps are ignored while online location is active, i.e. while OnlineLocator
		// is not paused.
		if (mConfiguration.mLocationMode == Configuration.LocationMode.AUTO
				&& OnlineLocator.getInstance().isPaused() == false) {
			return;
		}
		final PedData pedData = (PedData) msg.obj;
		if (pedData != null) {
			L.d("AddStepAngle, step" + pedData.mStep + " angle:" + pedData.mAngle+" msg.arg2" + msg.arg2);
			// Only non-negative step values reach the native step update.
			if (pedData.mStep >= 0) {
				JNIWrapper.jniLocUpdateStep( pedData.mStep,  pedData.mAngle);
			}
			
			// Pressure is sent with every step report, from the simulator or, when available, from
			// PedProvider.
			if(isSimulating(mConfiguration)) {
				JNIWrapper.jniLocUpdatePress(FileDataProvider.getInstance().mLastPress);
			} else if(PedProvider.getInstance().isPressureAvailable()) {
				L.d("LastPressure:"+PedProvider.getInstance().getLastPressure());
				JNIWrapper.jniLocUpdatePress(PedProvider.getInstance().getLastPressure());
			}
		}
		this.updateResult((float) pedData.mAngle);
	}

	void onReportOnlineLoction(final Message msg) {
		if (this.isLocating() == false) {
			return;
		}
		// A paused OnlineLocator means offline location is in use, so its results are dropped.
		if (OnlineLocator.getInstance().isPaused()) {
			return;
		}
		LocationResult wp = (LocationResult) msg.obj;
		// (0, 0, -99) is treated as "no fix" and not published.
		if (wp.x == 0 && wp.y == 0 && wp.z == -99) {
			L.d("无法定位");
			return;
		}

		String str = "online location";
		str = str + "\n" + MessageHelper.getMessageString(msg);
		// The true flag marks this result as online; updateResult publishes offline results with
		// false.
		MessageHelper.publishLocationResult(mOutterHandlers, true, wp, str);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	long mFirstLocatingTime = 0;
	void updateResult(float angle) {
		if (isLocating() == false) {
			return;
		}
		// Reads whatever fix the native engine currently holds; steps, scans and the timer all
		// land here.
		WorldPoint p = JNIWrapper.jniLocGetLocationResult();
		// layerId 大于 -100 时视为离线定位成功
		if (p.layerId > -100) {
			LocationResult result = new LocationResult();
			result.x = p.x;
			result.y = p.y;
			result.z = p.layerId;
			result.r = 3.0f;
			result.a = angle;
			result.o = 1;
			L.d("offline success: WP : x = " + p.x + ",p.y = " + p.y + ",layer = " + p.layerId + ", angle:"+angle);
			// 初次定位耗时统计
			if (false == mIsFirstLocateCompleted) {
				// Whole seconds by integer division, e.g. 2500 ms logs 2.
				String perform = String.format("初次定位耗时:%d",(System.currentTimeMillis() - mFirstLocatingTime) / 1000);
				L.d(perform);
				mIsFirstLocateCompleted = true;
			}

			mLastLocatingTime = System.currentTimeMillis();
			// Throttle example: with mReportInterval 1000 and the last publish at 5000 ms, a fix
			// at 5800 is dropped and one at 6100 is published.
			if (mLastLocatingTime - mLastUpdateTime >= this.mConfiguration.mReportInterval) {
				mLastUpdateTime = mLastLocatingTime;
				String str = "ped = " + PedProvider.getInstance().getErrorCode() + "\n";
				str = str + String.format("%.4f, %.4f, %d, %.4f\n", result.x, result.y, result.z, result.a);
				str = str + JNIWrapper.jniLocGetDebugString();
				MessageHelper.publishLocationResult(mOutterHandlers, false, result, str);
			}
		}else {
			L.d("offline failed: WP : x = " + p.x + ",p.y = " + p.y + ",layer = " + p.layerId + ", LocationProvider"+ this.mConfiguration.mLocationProvider);
		}

		// 检查PedProvider运行时是否出错
		long time = System.currentTimeMillis();
		// The first call only records the time; later calls poll PedProvider's error code once
		// more than 5000 ms have passed, whether or not the fix succeeded.
		if (0 == this.mLastPEDCheckTime) {
			this.mLastPEDCheckTime = time;
		} else if (time - this.mLastPEDCheckTime > this.mPEDCheckInteval) {
			this.mLastPEDCheckTime = time;
			long code = PedProvider.getInstance().getErrorCode();
			// A nonzero code reaches listeners as message 1109 with the code under "errno".
			if (code != 0L) {
				Bundle b = new Bundle();
				b.putLong("errno", code);
				MessageHelper.publishMessage(mOutterHandlers,
						1109, b);
			}
		}
	}
}
