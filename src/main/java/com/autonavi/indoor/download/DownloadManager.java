/*
 * Keeps per-building fingerprint data for BLE and WiFi in step with a server, and runs the work on
 * two HandlerThreads: a manager thread that runs each task's steps and a download thread that only
 * performs HTTP POSTs. Public calls build a DownloadTask and queue it on the manager handler. A
 * download task moves from CHECKVERSION through the download thread to DECODEVERSION, then to
 * DOWNLOADFINGER and back through the download thread to DECODEFINGER, repeating batch by batch.
 * Per-building state lives in mBuildingFingers and is loaded from and saved to a native SQLite
 * store through JNIWrapper, and outcomes reach the caller's Handler as message codes. init must
 * run before download, and teardown through destroyNow blocks until the manager thread has quit
 * both loopers.
 */
package com.autonavi.indoor.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.constant.Configuration.DownloadSegment;
import com.autonavi.indoor.constant.Configuration.LocationProvider;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;
import com.autonavi.indoor.location.JNIWrapper;
import com.autonavi.indoor.util.L;
import com.autonavi.indoor.util.MapUtils;
import com.autonavi.indoor.util.NetworkHelper;
import com.autonavi.indoor.util.ProtocolHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

/**
 * Process-wide singleton. Its cache and task lists are changed on the manager thread, while the
 * download thread owns only its own queue and the task it is sending.
 */
public class DownloadManager {

	/**
	 * ERROR is a sentinel for sendTaskResult(task, code, extraInfo), which replaces it with one of
	 * the three network or server reasons below before sending it as arg1.
	 */
	public static final int ERROR = -100;
	public static final int ERROR_NETWORK = -101;
	public static final int ERROR_NETWORK_TYPE = -102;
	public static final int ERROR_SERVER = -103;
	/**
	 * CODE_NOTHING goes out with 602 when a building has no MACs; CODE_PROGRESS goes out with 1604
	 * after each saved batch.
	 */
	public static final int CODE_NOTHING = 100;
	public static final int CODE_PROGRESS = 101;

	/**
	 * The first short of every server reply: check replies must carry the MACLIST code and
	 * fingerprint replies the FINGERPRINT code for the task's provider, or the decoder fails the
	 * step.
	 */
	static final short ACTIONGCODE_FINGERPRINT_WIFI = 0;
	static final short ACTIONGCODE_FINGERPRINT_BLE = 256;
	static final short ACTIONGCODE_MACLIST_BLE = 257;
	static final short ACTIONGCODE_MACLIST_WIFI = 1;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile DownloadManager mInstance = null;

	/**
	 * Creates the instance lazily under the class lock. After destroyReally sets mInstance to
	 * null, the next call returns a fresh manager that must be init'ed again.
	 */
	public static DownloadManager getInstance() {

		if (mInstance == null) {

			synchronized (DownloadManager.class) {
				if (mInstance == null) {
					mInstance = new DownloadManager();

				}
			}
		}
		return mInstance;
	}

	/**
	 * Does no setup; lists, cache and threads are created only by init.
	 */
	DownloadManager() {
		L.d("DownloadManager ctor");
	}

	/**
	 * Non-null exactly when init has run, which is what isInited reports.
	 */
	Configuration mConfiguration;

	public boolean isInited() {
		return mConfiguration != null;
	}

	/**
	 * Throws IllegalStateException before init, or once either HandlerThread has stopped, for
	 * example after destroyReally quit them.
	 */
	private void checkConfiguration() {

		if (mConfiguration == null) {
			throw new IllegalStateException(
					"DownloadManager must be init with Configuration before using");
		}

		if (mManagerThread.isAlive() == false
				|| mDownloadThread.isAlive() == false) {
			throw new IllegalStateException("DownloadManager threads are not alive!");
		}

	}

	/**
	 * Starts the native store, then builds fresh task lists, an empty cache and two new
	 * HandlerThreads with their handlers. The handlers must exist before any public call queues a
	 * task.
	 */
	public synchronized void init(Configuration configuration) {
		if (configuration == null) {
			throw new IllegalArgumentException(
					"DownloadManager Configuration can not be initialized with null");
		}

		L.d("Initialize DownloadManager..." + configuration.getServerAdd());

		mConfiguration = configuration;
		// The same startJni call is repeated before each native load or save further down.
		JNIWrapper.startJni(mConfiguration.mSqlitePath, false);

		mManagerTaskList = new ArrayList<DownloadTask>();
		mDownloadTaskList = new ArrayList<DownloadTask>();
		mBuildingFingers = new HashMap<String, HashMap<LocationProvider, BuildingFinger>>();

		mManagerThread = new HandlerThread("DownloadManager");
		mManagerThread.start();
		// Every step of the task state machine runs on this thread, so mBuildingFingers and
		// mManagerTaskList are changed only here.
		mManagerHandler = new Handler(mManagerThread.getLooper(),
				mManagerCallback);

		mDownloadThread = new HandlerThread("DownloadHttp");
		mDownloadThread.start();
		// This thread runs httpDownload only and hands each task back to the manager handler when
		// it finishes.
		mDownloadHandler = new Handler(mDownloadThread.getLooper(),
				mDownloadCallback);

		L.d(" DownloadManager was Initialized");
	}

	/**
	 * Each flag marks one side as ready for teardown. destroy() sets the first and
	 * destroyByLocation() the second, and download() clears the first while work is pending.
	 */
	static boolean mDestroyByDownload = true;
	static boolean mDestroyByLocation = true;
	/**
	 * destroyNow closes it and waits on it; destroyReally opens it once both threads have been
	 * told to quit.
	 */
	static ConditionVariable mDestoryCondition = new ConditionVariable();

	/**
	 * The download side's teardown request. It tears down at once when destroyByLocation() has set
	 * its flag; with both flags starting true, that is the case unless the location side has not
	 * yet been marked.
	 */
	public static void destroy() {

		try {
			synchronized (DownloadManager.class) {

				mDestroyByDownload = true;
				L.d("mDestroyByDownload:" + mDestroyByDownload + ", mDestroyByLocation:" + mDestroyByLocation);
				if (mDestroyByLocation) {
					destroyNow();
				}
			}
		} catch (Throwable e) {
			L.d(e);
		}
	}

	/**
	 * The teardown itself, for whichever of destroy() and destroyByLocation() comes second: it
	 * waits for destroyReally() and then releases the store's download side.
	 */
	static void destroyNow() {
		// With no instance only the native store is stopped.
		if (mInstance != null ) {
			// Setting the cancel flag first makes addTask drop any low-priority stage that is
			// requeued before MSG_DESTROY runs.
			mInstance.cancelDownload();

			//立即销毁
			mDestoryCondition.close();
			// Removing the earlier MSG_DESTROY keeps only one queued, so one destroyReally opens
			// the condition this call waits on.
			mInstance.mManagerHandler.removeMessages(MSG_DESTROY);
			mInstance.mManagerHandler.sendEmptyMessage(MSG_DESTROY);
			// Blocks the caller until the manager thread has run destroyReally. Callers must not
			// be on the manager thread, because that thread has to process MSG_DESTROY to open the
			// condition.
			mDestoryCondition.block();
		}
		// Runs after the threads were told to quit, so no later step started by this manager
		// touches the native store.
		JNIWrapper.stopJni(false);
	}

	/**
	 * Returns true when teardown ran during this call and false when it was put off because a
	 * download() had cleared mDestroyByDownload; in that case a later destroy() finishes it.
	 */
	public static boolean destroyByLocation() {

		try {
			synchronized (DownloadManager.class) {
				mDestroyByLocation = true;
				L.d("mDestroyByDownload:" + mDestroyByDownload + ", mDestroyByLocation:" + mDestroyByLocation);
				if (mDestroyByDownload == false) {
					//等待下载结束销毁
				}
				else {
					destroyNow();
				}
			}
		} catch (Throwable e) {
			L.d(e);
		}

		return mDestroyByDownload;
	}

	/**
	 * Queues a LOW task whose goal is DOWNLOADFINGER while its first step stays at the default
	 * CHECKVERSION, so every download starts with a version check. checkConfiguration throws
	 * before the try block. Only a missing instance or an empty bid return ERROR; an exception
	 * caught later still returns OK.
	 */
	public TaskResult download(String bid,
			LocationProvider provider, int downloadNetwork,
			Handler handler) {

		checkConfiguration();

		try {
			if (mInstance == null) {
				L.d("mInstance == null");
				return TaskResult.ERROR;
			}
			// Marks the download side busy so destroyByLocation() puts teardown off.
			mDestroyByDownload = false;

			if (TextUtils.isEmpty(bid)) {
				L.d("bid is empty");
				return TaskResult.ERROR;
			}

			// Clears an earlier cancelDownload() so this download's stages pass addTask.
			mCancelDownload = false;
			DownloadTask task = new DownloadTask();
			task.taskType = TaskType.DOWNLOADFINGER;
			task.bid = bid;
			task.provider = provider;
			task.downloadNetwork = downloadNetwork;
			task.callbackHandler = handler;
			addTask(mManagerHandler, task);
		} catch (Throwable e) {
			L.d(e);
		}

		return TaskResult.OK;
	}

	/**
	 * Queues a HIGH clear-cache task, which goes to the head of the queue, then BLE and WiFi
	 * downloads. Only the WiFi call's result is returned.
	 */
	public TaskResult download(String bid, int downloadNetwork,
			Handler handler) {

		L.d("download building data:" + bid);

		checkConfiguration();

		clearCache();
		download(bid, LocationProvider.BLE, downloadNetwork, handler);
		return download(bid, LocationProvider.WIFI, downloadNetwork, handler);
	}
	/**
	 * Skips checkConfiguration. The task's first step is ISDOWNLOADED, but its goal is
	 * DOWNLOADFINGER, so after answering it is requeued as a version check and goes on into
	 * downloading.
	 */
	public TaskResult isDownloaded(String bid,
			LocationProvider provider, ScanData scanData,
			Handler handler) {

		try {
			if (mInstance == null) {
				L.d("mInstance == null");
				return TaskResult.ERROR;
			}

			if (MapUtils.isEmpty(bid)) {
				L.d("bid is empty:" + bid);
				return TaskResult.ERROR;
			}

			DownloadTask task = new DownloadTask();
			// HIGH puts the task at the head of the manager queue, keeps addTask from dropping it
			// after a cancel, and makes checkVersion set the native locating scene.
			task.priority = Priority.HIGH;
			task.taskType = TaskType.DOWNLOADFINGER;
			task.workType = TaskType.ISDOWNLOADED;

			task.bid = bid;
			task.provider = provider;
			task.scanData = scanData;
			task.callbackHandler = handler;
			addTask(mManagerHandler, task);
		} catch (Throwable e) {
			L.d(e);
		}

		return TaskResult.OK;
	}

	/**
	 * The queued task resets loaded and empties every cached status map, so the next check or
	 * ISDOWNLOADED step for each building reloads from SQLite.
	 */
	public TaskResult clearCache() {

		try {
			if (mInstance == null) {
				L.d("mInstance == null");
				return TaskResult.ERROR;
			}

			DownloadTask task = new DownloadTask();
			task.taskType = TaskType.CLEARCACHE;
			task.workType = task.taskType;
			task.priority = Priority.HIGH;
			L.d(task.toString());
			addTask(mManagerHandler, task);
		} catch (Throwable e) {
			L.d(e);
		}

		return TaskResult.OK;
	}



	boolean mCancelDownload = false;

	/**
	 * Only sets the flag. A request already in flight finishes, and the effect shows when addTask
	 * is next asked to queue a LOW check or download stage.
	 */
	public TaskResult cancelDownload() {
		mCancelDownload = true;
		L.d("mCancelDownload=" + mCancelDownload);
		return TaskResult.OK;
	}

	/**
	 * The same three codes are used on both handlers; MSG_DESTROY is only ever sent to the manager
	 * handler.
	 */
	static final int MSG_ADDTASK = 100;
	static final int MSG_NEXTTASK = 101;
	static final int MSG_DESTROY = 104;


	/**
	 * Queues with no delay; only the retry paths pass a delay.
	 */
	TaskResult addTask(Handler handler, DownloadTask task) {
		return addTask(handler, task, 0);
	}

	/**
	 * @param handler
	 * @param task
	 * @param delayMills delay before the task is queued, in milliseconds
	 * @return
	 */
	TaskResult addTask(Handler handler, DownloadTask task, int delayMills) {
		// While cancelled, a LOW task whose next step is CHECKVERSION or DOWNLOADFINGER is dropped
		// instead of queued, and OK is still returned. HIGH tasks and the decode steps are queued
		// as usual.
		if (mInstance == null ) {
			L.d("mInstance == null");
			return TaskResult.ERROR;
		}

		// 用户取消下载时，低优先级的任务不予执行
		if (mCancelDownload && task.priority == Priority.LOW && (task.workType==TaskType.CHECKVERSION || task.workType==TaskType.DOWNLOADFINGER)) {
			L.d("mCancelDownload=" + mCancelDownload + ", mPriority=" + task.priority + ", mWorkType=" + task.workType);
			// A stage bound for HTTP has marked its building as downloading: it is left as a
			// failed stage leaves it, so the next download() or isDownloaded runs it again.
			if (handler == mDownloadHandler) {
				if (task.workType == TaskType.CHECKVERSION) {
					task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				}
				else {
					task.buildingFinger.downloadStatus = DownloadStatus.DownloadError;
					// task.scanData here is the batch downloadBuildingFinger just built, so
					// exactly the MACs of that batch go back to NotDownload.
					for (ScanPair pair : task.scanData.scans_) {
						task.buildingFinger.downloadStatusMap.put(pair.mID, DownloadStatus.NotDownload);
					}
				}
			}
		}
		else {
			// The task object travels as msg.obj. The retry paths pass 1000 or 2000 ms.
			handler.sendMessageDelayed(Message.obtain(handler,
					MSG_ADDTASK, task), delayMills);

		}
		return TaskResult.OK;
	}

	/**
	 * Removing pending MSG_NEXTTASK before posting one keeps at most one wake-up queued per
	 * handler. Each wake-up processes one task and posts the next while the list is non-empty.
	 */
	TaskResult nextTask(Handler handler) {
		if (mInstance == null ) {
			L.d("mInstance == null");
			return TaskResult.ERROR;
		}

		handler.removeMessages(MSG_NEXTTASK);
		handler.obtainMessage(MSG_NEXTTASK).sendToTarget();
		return TaskResult.OK;
	}

	/**
	 * The queue position: HIGH tasks are inserted at index 0 and LOW tasks appended.
	 */
	enum Priority {
		/**
		 * low priority, default
		 */
		LOW,

		/**
		 * hight priority, only 1 in task list
		 */
		HIGH
	}

	/**
	 * Serves both as the public return value and as the outcome of each internal step.
	 */
	public enum TaskResult {
		/**
		 * success
		 */
		OK,

		/**
		 * error
		 */
		ERROR,

		/**
		 * only partial items data downloaded
		 */
		PARTIAL,

		/**
		 * user cancel current downob
		 */
		CANCEL,

		/**
		 * your downso should do nothing, because it is in downing...
		 */
		PROGRESS,

		/**
		 * is downing...
		 */
		EXIST,

		NOTHING
	}

	/**
	 * Set by httpDownload. The version decoder accepts only RESPONSE_ALL, while the fingerprint
	 * decoder parses any non-empty body.
	 */
	static enum ResponseStatus {
		/**
		 * no response buffer or error
		 */
		RESPONSE_NONE,

		/**
		 * only partial buffer response
		 */
		RESPONSE_PARTIAL,

		/**
		 * full response buffer
		 */
		RESPONSE_ALL
	}

	/**
	 * Used for a building's checkStatus and downloadStatus, and for each MAC in downloadStatusMap.
	 */
	static enum DownloadStatus {
		NotDownload,
		Downloading,

		/**
		 * downloaded or up to date
		 */
		Downloaded,

		/**
		 * error, downso retry
		 */
		DownloadError
	}

	/**
	 * taskType holds the goal of a task and workType the step it runs next; processManagerTask
	 * dispatches on workType.
	 */
	static enum TaskType {

		/**
		 * request server to check
		 */
		CHECKVERSION,

		/**
		 * request server to download
		 */
		DOWNLOADFINGER,

		/**
		 * decode response data and save to cached buffer and database
		 */
		DECODEVERSION,

		/**
		 * decode response data and save to cached buffer and database
		 */
		DECODEFINGER,

		/**
		 * send uploading data to server
		 */
		UPLOADRECORD,

		/**
		 * decode response data and save to cache
		 */
		DECODEUPLOAD,

		/**
		 * clear the cache buffer
		 */
		CLEARCACHE,

		/**
		 * if the bid is downloaded
		 */
		ISDOWNLOADED,
	}

	/**
	 * One object carries a request through every step and across both threads; the same instance
	 * is requeued rather than copied.
	 */
	static class DownloadTask {
		@Override
		public String toString() {
			return "" + bid + ","
			+ "FingerType:" + provider + ","
			+ "TaskType:" + taskType + ","
			+ "WorkType:" + workType + ","
			+ priority + ","
			+ "Infos:" + (scanData == null ? "NULL" : scanData.size()) + ","
			+ "RequestLen:" + MapUtils.length(requestBody) + ","
			+ "ResponseLen:" + MapUtils.length(responseBody) + ","
			+ buildingFinger + "," + "" + "Url:" + url;
		}

		DownloadTask() {

		}

		Priority priority = Priority.LOW;

		String bid = "";

		LocationProvider provider = LocationProvider.WIFI;

		/**
		 * The goal. Only DOWNLOADFINGER goals move on from a successful check into batch
		 * downloads.
		 */
		TaskType taskType = TaskType.CHECKVERSION;

		/**
		 * The download thread turns CHECKVERSION into DECODEVERSION and DOWNLOADFINGER into
		 * DECODEFINGER after the HTTP call.
		 */
		TaskType workType = TaskType.CHECKVERSION;

		/**
		 * Read from NetworkHelper when the task is built; download() overrides it with the
		 * caller's value.
		 */
		int downloadNetwork = NetworkHelper.mNetworkType;

		/**
		 * Shared by check and download failures of the same task. After each increment a HIGH task
		 * is retried while it is below 3 and a LOW task while it is below 10.
		 */
		int retryTimes = 0;

		/**
		 * Temp data manage, never use by http thread
		 */
		ScanData scanData = null;

		String url = "";

		/**
		 * Built by ScanPacketEncoder before the HTTP step. responseBody holds the raw reply and is
		 * then cut by the decoders to the slice that is saved.
		 */
		byte[] requestBody;

		byte[] responseBody;

		ResponseStatus responseStatus = ResponseStatus.RESPONSE_NONE;

		/**
		 * The same object that sits in mBuildingFingers, so status changes are seen by every task
		 * for this bid and provider.
		 */
		BuildingFinger buildingFinger = null;// 楼宇信息

		/**
		 * Receives result messages with arg2 set to 1 for BLE and 2 for WiFi.
		 */
		Handler callbackHandler = null;

	}

	/**
	 * Cached state for one bid and provider: version check status, batch status, versions and the
	 * status of each listed MAC.
	 */
	static class BuildingFinger {

		/**
		 * if the buildingFinger data is loaded from DB to memory
		 */
		boolean loaded = false;

		/**
		 * 客户端检查服务器获取更新状态
		 * If last check version request
		 * is success and server response with no updates for the mac, then set
		 * check status is Downloaded!
		 */
		DownloadStatus checkStatus = DownloadStatus.NotDownload;

		/**
		 * if the downso has donload the mac list(get all fingerprints)
		 *
		 * If last download request is success,
		 * the response return all code and fingerprint data, then set this value to Downloaded.
		 */
		DownloadStatus downloadStatus = DownloadStatus.NotDownload;

		/**
		 * The version held locally. It is set from serverVersion on load and after a new version
		 * blob is saved.
		 */
		int clientVersion = 0;

		/**
		 * return by check version response
		 */
		int serverVersion = 0;

		/**
		 * return by check version response
		 */
		int algo = 0;

		@Override
		public String toString() {
			return "CheckStatus:" + checkStatus + ","
			+ "DownloadStatus:" + downloadStatus + ","
			+ "mServerVersion:" + serverVersion + ", "
			+ "mClientVersion:" + clientVersion + ","
			+ "Algo:" + algo + ","
			+ "Count:" + MapUtils.length(downloadStatusMap);
		}

		/**
		 * mac地址下载状态表
		 */
		HashMap<String, DownloadStatus> downloadStatusMap = new HashMap<String, DownloadStatus>();
	}

	/**
	 * For one bid, into <LocationProvider, BuildingFinger> map for BLE and WiFi
	 */
	HashMap<String/*bid*/, HashMap<LocationProvider, BuildingFinger>> mBuildingFingers;

	/**
	 * Returns CANCEL when the task already holds an entry, so a requeued task keeps its object.
	 * Otherwise it looks up bid then provider and, with create set, adds the missing map or entry.
	 * The return value is ignored by both callers.
	 */
	TaskResult getBuildingFingerFromCache(DownloadTask task, boolean create) {

		if (task.buildingFinger != null) {
			L.d("mBuildingFinger had been loaded, task.mBuildingFinger != null");
			return TaskResult.CANCEL;
		}

		HashMap<LocationProvider, BuildingFinger> mapFingerTypes = mBuildingFingers.get(task.bid);
		if (mapFingerTypes != null) {
			task.buildingFinger = mapFingerTypes.get(task.provider);
			if (task.buildingFinger != null) {
				L.d(task.buildingFinger.toString());
			}
		}
		else if (create) {
			L.d("create ");
			mapFingerTypes = new HashMap<LocationProvider, BuildingFinger>();
			mBuildingFingers.put(task.bid, mapFingerTypes);
		}

		if (task.buildingFinger == null && create) {
			L.d("task.mBuildingFinger == null && create");
			task.buildingFinger = new BuildingFinger();
			mapFingerTypes.put(task.provider, task.buildingFinger);
		}

		return TaskResult.OK;
	}

	/**
	 * Fills the entry from the stored version blob: int serverVersion, int algo, one int skipped,
	 * int count, then count records of a MAC string and a status byte. Returns CANCEL when already
	 * loaded, ERROR when nothing usable is stored, and OK otherwise.
	 */
	TaskResult loadBuildingFingerFromSqlite(DownloadTask task) {

		// 如果用户调用了clearCache()，则重新加载
		if (task.buildingFinger.loaded) {
			return TaskResult.CANCEL;
		}

		if (task.buildingFinger.downloadStatusMap == null) {
			task.buildingFinger.downloadStatusMap = new HashMap<String, DownloadStatus>();
		}
		// Set before reading, so an empty or failed load is not retried until clearCache.
		task.buildingFinger.loaded = true;
		// Cleared so the map holds only what the store lists.
		task.buildingFinger.downloadStatusMap.clear();
		L.d("loadBuildingFingerFromSqlite, cleared:" + task.toString());

		JNIWrapper.startJni(mConfiguration.mSqlitePath, false);
		// The native store takes 1 for BLE and 2 for WiFi, unlike the 1 and 0 used for ScanData in
		// downloadBuildingFinger.
		int fingerType = (task.provider == LocationProvider.BLE ? 1 : 2);
		byte[] buffer = JNIWrapper.jniLoadFingerVersion(fingerType, task.bid);
		if (buffer.length > 0) {
			ByteBuffer verBuffer = ByteBuffer.wrap(buffer);
			task.buildingFinger.serverVersion = verBuffer.getInt();
			task.buildingFinger.algo = verBuffer.getInt();
			// A stored version counts as the version held locally, so a check reply with the same
			// version keeps the map.
			task.buildingFinger.clientVersion = task.buildingFinger.serverVersion;
			// saveBuildingFingerVersion writes the constant 1 into this field.
			verBuffer.getInt();
			int count = verBuffer.getInt();
			for (int i = 0; i < count; i++) {
				String mac = MapUtils.getString(verBuffer);
				byte status = verBuffer.get();
				task.buildingFinger.downloadStatusMap.put(mac, status > 0 ? DownloadStatus.Downloaded : DownloadStatus.NotDownload);
			}

			L.d("Load maclist from sqlite. count:" + count + ", mFingerType:"
				+ (task.provider == LocationProvider.BLE ? "ble" : "wifi"));
			L.d(task.buildingFinger.toString());
		}

		// A blob with version 0 and no MACs counts as empty. Downloaded statuses are then dropped
		// to NotDownload so a fresh check and download run.
		if (buffer.length == 0 ||
			(MapUtils.isEmpty(task.buildingFinger.downloadStatusMap)
            && task.buildingFinger.serverVersion == 0)) {

			if (task.buildingFinger.checkStatus == DownloadStatus.Downloaded) {
				task.buildingFinger.checkStatus = DownloadStatus.NotDownload;
			}
			if (task.buildingFinger.downloadStatus == DownloadStatus.Downloaded) {
				task.buildingFinger.downloadStatus = DownloadStatus.NotDownload;
			}

			L.d("buffer.length:" + buffer.length);
			return TaskResult.ERROR;
		}

		return TaskResult.OK;
	}

	/**
	 * Decides whether to ask the server. It returns OK when the check already succeeded and EXIST
	 * while one is in flight. It returns CANCEL when no version was ever stored and the network
	 * type is not allowed. Otherwise it prepares the request and returns PROGRESS.
	 */
	TaskResult checkBuildingVersion(DownloadTask task) {

		L.d("mCheckStatus=" + task.buildingFinger.checkStatus);
		//当前缓存数据没过期，直接返回成功，异步失败再更改状态
		if (task.buildingFinger.checkStatus == DownloadStatus.Downloaded) {
			return TaskResult.OK;
		}
		else if (task.buildingFinger.checkStatus == DownloadStatus.Downloading) {
			return TaskResult.EXIST;
		}
		else if (task.buildingFinger.checkStatus != DownloadStatus.NotDownload
                 && task.buildingFinger.checkStatus != DownloadStatus.DownloadError) {
			return TaskResult.CANCEL;
		}
		//以前没下载过，无网络退出
		else if (task.buildingFinger.serverVersion == 0
				&& !NetworkHelper.isDownloadNetworkOK(task.downloadNetwork)) {
			L.d("mServerVersion=" + task.buildingFinger.serverVersion +
				", mDownloadNetwork=" + task.downloadNetwork +
				", " + NetworkHelper.isDownloadNetworkOK(task.downloadNetwork) +
				", " + NetworkHelper.getNetworkType());
			return TaskResult.CANCEL;
		}

		// Marking Downloading makes other tasks for the same building get EXIST and stop.
		task.buildingFinger.checkStatus = DownloadStatus.Downloading;
		task.url = this.getURL(task);
		// The check request carries the bid, the WiFi flag and the stored server version.
		task.requestBody = ScanPacketEncoder.encodeDeviceInfo(task.bid,
				task.provider == LocationProvider.WIFI,
				task.buildingFinger.serverVersion);

		L.d("checkBuildingFinger" + task.toString());
		return TaskResult.PROGRESS;
	}

	/**
	 * Every request uses the one configured URL, whatever the task.
	 */
	String getURL(DownloadTask task) {
		return mConfiguration.getUrl();
	}

	/**
	 * Builds the next batch of MACs to fetch. It returns ERROR until a check has succeeded and
	 * PROGRESS while another batch is in flight. Otherwise it marks the batch MACs Downloading and
	 * queues the batch on the download thread.
	 */
	TaskResult downloadBuildingFinger(DownloadTask task) {
		if (task.buildingFinger.checkStatus != DownloadStatus.Downloaded) {
			return TaskResult.ERROR;
		}
		else if(task.buildingFinger.downloadStatus == DownloadStatus.Downloading) {
			return TaskResult.PROGRESS;
		}
		L.d(task.toString());

		task.url = this.getURL(task);

		int count = 0;
		// Segment size: LARGE_SEGMENT allows 1024 MACs and any other setting 64. With 10 scanned
		// MACs picked first, 54 of 64 slots remain for the map loop.
		int maxCount = (mConfiguration.mDownloadSegment == DownloadSegment.LARGE_SEGMENT ? 1024
			: 64);
		ArrayList<ScanPair> newScans = new ArrayList<ScanPair>();
		if (task.scanData != null && !MapUtils.isEmpty(task.scanData.scans_)) {
			for (ScanPair pair : task.scanData.scans_) {

				// Scanned MACs missing from the building's list are skipped, and scanned MACs are
				// not capped by the segment size.
				if (task.buildingFinger.downloadStatusMap.containsKey(pair.mID)) {

				    // 在未下载的集合中
				    if(task.buildingFinger.downloadStatusMap.get(pair.mID) == DownloadStatus.NotDownload
                       || task.buildingFinger.downloadStatusMap.get(pair.mID) == DownloadStatus.DownloadError) {
				        newScans.add(pair);
				        task.buildingFinger.downloadStatusMap.put(pair.mID, DownloadStatus.Downloading);
				    }
				}
		    }

			count = newScans.size();
			maxCount -= count;
		}

		/* First,download the maclist from mDownloadStatusMap from scanner. DownloadSegment will decides the amount*/
		boolean downloaded = true;
		// ScanData uses 1 for BLE and 0 for WiFi.
		int fingerType = (task.provider == LocationProvider.BLE ? 1 : 0);
		for (Entry<String, DownloadStatus> entry : task.buildingFinger.downloadStatusMap.entrySet()) {
			if (entry.getValue() != DownloadStatus.Downloaded) {
				downloaded = false;
			}

			// 该mac已经下载完成或正在下载,未下载以及下载失败的mac才进行下载
			if (entry.getValue() == DownloadStatus.Downloaded
				|| entry.getValue() == DownloadStatus.Downloading) {
				continue;
			}
			if (maxCount <= 0) {
				break;
			}

			newScans.add(new ScanPair(entry.getKey(),0));
			task.buildingFinger.downloadStatusMap.put(entry.getKey(), DownloadStatus.Downloading);
			--maxCount;
		}

		// 没有需要下载的mac: 全部下载完毕则成功,否则仍在下载中
		if (newScans.size() == 0) {
			L.d("Nothing to download. Count=" + task.buildingFinger.downloadStatusMap.size() +
					", All=" + downloaded);
			if (!downloaded) {
				return TaskResult.PROGRESS;
			}
			else if (task.buildingFinger.downloadStatusMap.size() > 0) {
				return TaskResult.OK;
			}
			return TaskResult.NOTHING;
		}


		if (NetworkHelper.isDownloadNetworkOK(task.downloadNetwork)) {
			// The batch replaces scanData so the decode step and a cancel in addTask know which
			// MACs were asked for.
			task.scanData = new ScanData(System.currentTimeMillis(), fingerType, newScans);
			task.buildingFinger.downloadStatus = DownloadStatus.Downloading;
			task.requestBody = ScanPacketEncoder.encodeScanData(task.bid,
					task.provider == LocationProvider.WIFI, task.scanData);
			addTask(mDownloadHandler, task);
			return TaskResult.PROGRESS;
		}
		else {
			//全都没有下载,要改变状态
			for (ScanPair pair : newScans) {
				task.buildingFinger.downloadStatusMap.put(pair.mID, DownloadStatus.NotDownload);
			}
			return TaskResult.ERROR;
		}

	}

	/**
	 * Parses the check reply: short action, int skipped, int status with 0 for success, int
	 * skipped, byte online flag, bid string, int version, byte algo, int MAC count. When the count
	 * is non-zero it continues with int skipped, byte MAC length and that many records of a MAC
	 * and one byte. On success checkStatus becomes Downloaded; on any failure, including an
	 * exception, it becomes DownloadError.
	 */
	TaskResult checkBuildingFingerDecode(DownloadTask task) {

		try {
			if (task.buildingFinger.checkStatus != DownloadStatus.Downloading) {
				L.d("" + task.buildingFinger.checkStatus);
			}

			// RESPONSE_PARTIAL and RESPONSE_NONE both fail the check.
			if (task.responseStatus != ResponseStatus.RESPONSE_ALL) {
				task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}

			ByteBuffer recBuffer = ByteBuffer.wrap(task.responseBody);
			short action = recBuffer.getShort();
			if (!((task.provider == LocationProvider.WIFI && action == ACTIONGCODE_MACLIST_WIFI) || (task.provider == LocationProvider.BLE && action == ACTIONGCODE_MACLIST_BLE))) {
				L.d("action:" + action);
				task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}

			recBuffer.getInt();// 功能码,未使用

			int status = recBuffer.getInt();// 0为成功,其它为失败

			if (status != 0) {
				L.d("status:" + status);
				task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}

			recBuffer.getInt();// 协议包长度,未使用
			byte onlineStatus = recBuffer.get();// 0为离线,1为在线
			// Online flag 0 means the server holds nothing for the building: the check succeeds
			// with an empty map and version 0, and a later download returns NOTHING.
			if (onlineStatus == 0) {
				L.d("There is no versioninfos. online:" + onlineStatus);
				task.buildingFinger.checkStatus = DownloadStatus.Downloaded;
				task.buildingFinger.downloadStatusMap.clear();
				task.buildingFinger.serverVersion = 0;
				return TaskResult.OK;
			}
			else if (onlineStatus != 1) {
				L.d("online:" + onlineStatus);
				task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}

			String bid = MapUtils.getString(recBuffer);
			if (bid.equals(task.bid) == false) {
				L.d("bid:" + bid + ", mBuildingId:" + task.bid);
				task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}
			// Marks where the version field starts; responseBody is later cut to this offset
			// through the end of the MAC list.
			int startPos = recBuffer.position();
			int mainVeision = recBuffer.getInt();// 主版本号
			task.buildingFinger.serverVersion = mainVeision;
			task.buildingFinger.checkStatus = DownloadStatus.Downloaded;

			// A changed version discards every earlier per-MAC status.
			if (task.buildingFinger.serverVersion != task.buildingFinger.clientVersion) {
				L.d("mClientVersion:" + task.buildingFinger.clientVersion + ", mServerVersion:"
					+ task.buildingFinger.serverVersion);
				task.buildingFinger.downloadStatusMap.clear();
			}


			byte algo = recBuffer.get();// 定位算法
			task.buildingFinger.algo = algo;
			int macCnt = recBuffer.getInt();// maclist计数

			if (macCnt == 0) {
				return TaskResult.OK;
			}
			int allLen = recBuffer.getInt();// 所有指纹数据的包长度,包括该字段
			byte macLen = recBuffer.get();// 一个mac地址的长度
			for (int i = 0; i < macCnt; ++i) {
				// Each listed MAC is put as NotDownload, replacing any earlier status even when
				// the versions match. Keys are upper-cased, as the fingerprint decoder also does.
				String tmp = MapUtils.getString(recBuffer, macLen).toUpperCase();
				// Read only to advance past the byte that follows each MAC.
				byte msequence = recBuffer.get(); // mac地址的排列方式,0表示相连,1表示相离
				task.buildingFinger.downloadStatusMap.put(tmp, DownloadStatus.NotDownload);
			}

			int currPos = recBuffer.position();
			task.responseBody = MapUtils.copyOf(task.responseBody, startPos, currPos);


			return TaskResult.OK;
		}
		catch (Throwable e) {
			L.d(e);
		}

		task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
		return TaskResult.ERROR;
	}

	/**
	 * Parses a fingerprint reply: short action, int skipped, int status, int skipped, int version,
	 * int record count, then records of MAC string, int data length and data bytes. Each complete
	 * record marks its MAC Downloaded, and parsing stops at the first record that does not fit.
	 * responseBody is then cut to the parsed records for saveBuildingFinger.
	 */
	TaskResult downloadBuildingFingerDecode(DownloadTask task) {

		L.d("downloadBuildingFingerDecode" + task.toString());

		try {
			if (task.buildingFinger.checkStatus != DownloadStatus.Downloaded
					|| task.buildingFinger.downloadStatus != DownloadStatus.Downloading) {
				L.d("" + task.buildingFinger.checkStatus + ","
					+ task.buildingFinger.downloadStatus);
			}

			// A null or empty body covers RESPONSE_NONE. A RESPONSE_PARTIAL body is still parsed,
			// and only the records cut off are lost.
			if (MapUtils.isEmpty(task.responseBody)) {
				task.buildingFinger.downloadStatus = DownloadStatus.DownloadError;
				L.d("DownloadCode.ERROR");
				return TaskResult.ERROR;
			}

			ByteBuffer recBuffer = ByteBuffer.wrap(task.responseBody);

            short action = recBuffer.getShort();

            if (!((task.provider == LocationProvider.WIFI && action == ACTIONGCODE_FINGERPRINT_WIFI) || (task.provider == LocationProvider.BLE && action == ACTIONGCODE_FINGERPRINT_BLE))) {
                L.d("action:" + action);
                task.buildingFinger.downloadStatus = DownloadStatus.DownloadError;
                return TaskResult.ERROR;
            }

			recBuffer.getInt();// 功能码

			int status = recBuffer.getInt();// 0为下载成功1 为下载失败

			if (status != 0) {
				L.d("status:" + status);
				task.buildingFinger.downloadStatus = DownloadStatus.DownloadError;
				return TaskResult.ERROR;
			}

			recBuffer.getInt();// 协议包长度,未使用
			int mainVeision = recBuffer.getInt();// 主版本号
			// A version that differs from the checked one is only logged.
			if (mainVeision != task.buildingFinger.serverVersion) {
				L.d("version:" + mainVeision + ",task.mBuildingFinger.mServerVersion:"
						+ task.buildingFinger.serverVersion);
			}
			// Set once the header passes, even if later records are truncated; decodeFinger resets
			// any batch MAC not reached back to NotDownload.
			task.buildingFinger.downloadStatus = DownloadStatus.Downloaded;

			int allLen = recBuffer.getInt();// 指纹数据条数,为0时表示不需更新
			if (allLen == 0) {
				L.d("count=" + allLen);
				// The batch's MACs need no update: they count as downloaded and are not asked for again.
				for (ScanPair pair : task.scanData.scans_) {
					task.buildingFinger.downloadStatusMap.put(pair.mID, DownloadStatus.Downloaded);
				}
				return TaskResult.OK;
			}
			int startPos = recBuffer.position();
			int currPos = 0;
			String tmp = "";
			int macLen = 0;// 上一个mac地址的长度

			for (int i = 0; i < allLen; i++) {
				// Stops early when fewer bytes remain than the header of the next record is
				// expected to take, based on the previous MAC's length.
				if (recBuffer.remaining() < 5 + macLen) {
					L.d("remainging:" + recBuffer.remaining());
					break;
				}

				tmp = MapUtils.getString(recBuffer);
				macLen = tmp.length();
				String mac = tmp.toUpperCase();
				int fData = recBuffer.getInt();

				if (recBuffer.remaining() < fData) {
					L.d("remainging:" + recBuffer.remaining());
					break;
				}

				// The data bytes are skipped here; they are kept in the responseBody slice that is
				// saved.
				recBuffer.get(new byte[fData]);
				task.buildingFinger.downloadStatusMap.put(mac, DownloadStatus.Downloaded);
				currPos = recBuffer.position();
			}

			// currPos stays 0 when no complete record was read, and responseBody then keeps the
			// whole reply.
			if (currPos > 0) {
				task.responseBody = MapUtils.copyOf(task.responseBody, startPos, currPos);
			}
			else {
				L.d("to=" + currPos);
			}

			return TaskResult.OK;
		}
		catch (Throwable e) {
			L.d(e);
		}

		task.buildingFinger.downloadStatus = DownloadStatus.DownloadError;
		return TaskResult.ERROR;
	}

	/**
	 * Passes the cut record slice to the native store with type 1 for BLE and 2 for WiFi; a native
	 * return of 0 maps to OK and anything else to ERROR.
	 */
	TaskResult saveBuildingFinger(DownloadTask task) {
		L.d(task.toString());

		JNIWrapper.startJni(mConfiguration.mSqlitePath, false);
		int fingerType = (task.provider == LocationProvider.BLE ? 1 : 2);
		int ret = JNIWrapper.jniSaveFinger(fingerType, task.bid, "", task.responseBody);

		// Just log the error,do nothing
		L.d("jniSaveFinger:" + ret);

		return ret == 0 ? TaskResult.OK : TaskResult.ERROR;
	}

	/**
	 * Writes the version blob in the layout loadBuildingFingerFromSqlite reads. It returns ERROR
	 * without saving when the server version is negative or equal to the client version.
	 */
	TaskResult saveBuildingFingerVersion(DownloadTask task) {

		L.d(task.toString());

		if (task.buildingFinger.serverVersion < 0
				|| task.buildingFinger.serverVersion == task.buildingFinger.clientVersion) {
			L.d("Version:" + task.buildingFinger.serverVersion +
					", Ver:" + task.buildingFinger.clientVersion);
			return TaskResult.ERROR;
		}

		// Sized as 1024 bytes plus 64 per MAC, so 100 MACs give 7424 bytes; each record takes one
		// length byte, the key bytes and one status byte.
		final int approximateSize = 1024 + task.buildingFinger.downloadStatusMap.size() * 64;
		ByteBuffer verBuffer = ByteBuffer.allocate(approximateSize);
		verBuffer.putInt(task.buildingFinger.serverVersion);
		verBuffer.putInt(task.buildingFinger.algo);
		verBuffer.putInt(1);
		verBuffer.putInt(task.buildingFinger.downloadStatusMap.size());
		// An empty MAC list sends 509 to the caller, and the blob is still saved with a count of
		// 0.
		if (task.buildingFinger.downloadStatusMap.isEmpty())
		{
			L.d("InnerMessageCode.MSG_BUILDING_NOT_SUPPORTED");
			sendTaskResult(task, 509);
		}

		for (Entry<String, DownloadStatus> entry : task.buildingFinger.downloadStatusMap.entrySet())
		{
			// The length byte holds the key's char count, followed by the key bytes in the default
			// charset.
			verBuffer.put((byte) entry.getKey().length());
			verBuffer.put(entry.getKey().getBytes());
			verBuffer.put((byte) (entry.getValue() == DownloadStatus.Downloaded ? 1 : 0));
		}

		JNIWrapper.startJni(mConfiguration.mSqlitePath, false);
		L.d(String.format("正在保存%s MacList到底层Sqlite数据库, size:%d",
				task.provider == LocationProvider.BLE ? "BLE" : "WIFI",
				task.buildingFinger.downloadStatusMap.size()));
		int fingerType = (task.provider == LocationProvider.BLE ? 1 : 2);
		int ret = JNIWrapper.jniSaveFingerVersion(fingerType, task.bid,
				MapUtils.copyOf(verBuffer.array(), verBuffer.position()));
		// Just log the error,do nothing
		L.d("jniSaveFingerVersion:" + ret);

		return ret == 0 ? TaskResult.OK : TaskResult.ERROR;
	}

	/**
	 * ADDTASK inserts the task by priority and wakes the queue; NEXTTASK takes the head and runs
	 * its step; DESTROY quits both threads. Exceptions are logged so the looper keeps running.
	 */
	Handler.Callback mManagerCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try {
				if (mInstance == null ) {
					L.d("mInstance == null");
					return false;
				}

				if (msg.what == MSG_ADDTASK) {
					DownloadTask task = (DownloadTask) msg.obj;
					int index = 0;
					if (task.priority == Priority.LOW) {
						index = mManagerTaskList.size();
					}

					mManagerTaskList.add(index, task);
					// Each add posts a wake-up, and nextTask folds repeated wake-ups into one.
					nextTask(mManagerHandler);
				}
				else if (msg.what == MSG_NEXTTASK) {
					if (mManagerTaskList.size() > 0) {
						DownloadTask task = mManagerTaskList.remove(0);
						processManagerTask(task);

						// One task per wake-up, so tasks added meanwhile, such as HIGH ones placed
						// at the head, are seen before the next step runs.
						nextTask(mManagerHandler);
					}

				}
				else if (msg.what == MSG_DESTROY) {
					destroyReally();
				}
				else {
					L.d(msg.toString());
				}
			} catch (Throwable e) {
				L.d(e);
			}
			return false;
		}
	};

	/**
	 * Runs on the manager thread. Quitting the loopers drops their pending messages, and opening
	 * the condition releases destroyNow.
	 */
	static void destroyReally() {
		L.d("mInstance:" + mInstance + ", mDestroyByDownload:" + mDestroyByDownload + ", mDestroyByLocation:"
				+ mDestroyByLocation);
		if (mInstance != null) {
			mInstance.cancelDownload();
			mInstance.mDownloadThread.quit();
			mInstance.mManagerThread.quit();
		}
		mInstance = null;
		mDestoryCondition.open();
	}

	/**
	 * Dispatches on workType. UPLOADRECORD throws, and the handler callback catches it;
	 * DECODEUPLOAD does nothing.
	 */
	TaskResult processManagerTask(DownloadTask task) {

		if (task == null) {
			L.d("task is null,mCancelDownload=" + mCancelDownload);
			return TaskResult.ERROR;
		}

		L.d(task.toString());

		if (task.workType == TaskType.DOWNLOADFINGER) {
			downloadFinger(task);
		}
		else if (task.workType == TaskType.CHECKVERSION) {
			checkVersion(task);
		}
		else if (task.workType == TaskType.DECODEVERSION) {
			decodeVersion(task);
		}
		else if (task.workType == TaskType.DECODEFINGER) {
			decodeFinger(task);
		}
		else if (task.workType == TaskType.UPLOADRECORD) {
			throw new UnsupportedOperationException("upload(task) not implemented");
		}
		else if (task.workType == TaskType.DECODEUPLOAD) {

		    // upload
		}
		else if (task.workType == TaskType.CLEARCACHE) {
			clearCache(task);
		}
		else if (task.workType == TaskType.ISDOWNLOADED) {
			isDownloaded(task);
		}
		else {
			L.d(task.toString());
		}

		return TaskResult.OK;
	}

	/**
	 * Sends what = code, arg1 = 0, arg2 = 1 for BLE or 2 for WiFi, and obj = bid. Exceptions,
	 * including one from a null callback handler, are caught and logged.
	 */
	TaskResult sendTaskResult(DownloadTask task, int code) {
		try {
			task.callbackHandler.obtainMessage(code, 0,
					task.provider == LocationProvider.BLE ? 1 : 2,
					task.bid).sendToTarget();
			L.d(task.toString() + ",result:" + code);
		}
		catch (Throwable e) {
			L.d(e);
		}
		return TaskResult.OK;
	}

	/**
	 * With ERROR as extraInfo the reason is picked: no network type gives ERROR_NETWORK, a type
	 * not allowed gives ERROR_NETWORK_TYPE, and otherwise ERROR_SERVER. Other values, such as
	 * retry counts or CODE_ constants, go out as arg1 unchanged.
	 */
	TaskResult sendTaskResult(DownloadTask task, int code, int extraInfo) {

		if (extraInfo == ERROR) {

			if (NetworkHelper.getNetworkType() == 0) {
				extraInfo = ERROR_NETWORK;
			}
			else if (!NetworkHelper.isDownloadNetworkOK(task.downloadNetwork)) {
				extraInfo = ERROR_NETWORK_TYPE;
			}
			else {
				extraInfo = ERROR_SERVER;
			}
		}

		try {
			task.callbackHandler.obtainMessage(code, extraInfo,
					task.provider == LocationProvider.BLE ? 1 : 2,
					task.bid).sendToTarget();
			L.d(task.toString() + ",result:" + code + ",reason:" + extraInfo);
		}
		catch (Throwable e) {
			L.d(e);
		}
		return TaskResult.OK;
	}

	/**
	 * Only checkBuildingVersion's result picks the path.
	 */
	TaskResult checkVersion(DownloadTask task) {

		// Both return values are ignored. On later passes load returns CANCEL and the in-memory
		// state stands.
		getBuildingFingerFromCache(task, true);

		loadBuildingFingerFromSqlite(task);

		TaskResult ret = checkBuildingVersion(task);

		L.d(task.toString());

		if (ret == TaskResult.PROGRESS) {
			// PROGRESS hands the task to the download thread, and its reply returns as
			// DECODEVERSION. EXIST means another task's check is in flight, and this task then
			// ends without any callback.
			addTask(mDownloadHandler, task);
			return TaskResult.PROGRESS;
		}
		else if (ret == TaskResult.EXIST) {
			//do nothing
			return TaskResult.PROGRESS;
		}
		//已经最新
		if (task.buildingFinger.checkStatus == DownloadStatus.Downloaded) {
		    // Only HIGH tasks, which come from isDownloaded or clearCache, set the native locating
		    // scene from the building's algo.
		    if (task.priority == Priority.HIGH) {
		        JNIWrapper.jniLocSetScene(task.buildingFinger.algo);
		    }
			// Tasks aiming at DOWNLOADFINGER go straight on to batching; any other goal is
			// answered with 600.
			if (task.taskType == TaskType.DOWNLOADFINGER) {
				task.workType = TaskType.DOWNLOADFINGER;
				addTask(mManagerHandler, task);
			}
			else {
				sendTaskResult(task, 600);
			}
		}
		else if (task.buildingFinger.checkStatus != DownloadStatus.Downloading) {
			// Reached when the check was refused, for example with no version stored and no
			// allowed network. The caller gets 601 with the mapped network reason.
			L.d("task.mBuildingFinger.mCheckStatus != DownloadStatus.Downloading :  " + task.buildingFinger.checkStatus);
			sendTaskResult(task, 601, ERROR);
		}

		return TaskResult.OK;
	}

	/**
	 * Maps the batch outcome: OK sends 602, NOTHING sends 602 with CODE_NOTHING, PROGRESS sends
	 * nothing because a batch is queued or others are pending, and anything else sends 603 with
	 * the mapped reason.
	 */
	TaskResult downloadFinger(DownloadTask task) {

		TaskResult ret = downloadBuildingFinger(task);
		if (ret == TaskResult.OK) {
			sendTaskResult(task, 602);
		}
		else if (ret == TaskResult.NOTHING) {
			sendTaskResult(task, 602, CODE_NOTHING);
		}
		else if (ret != TaskResult.PROGRESS) {
			sendTaskResult(task, 603, ERROR);
		}

		L.d(task.toString());
		return ret;
	}

	TaskResult decodeVersion(DownloadTask task) {

		// The decoder sets checkStatus, and that status alone picks the branch below.
		checkBuildingFingerDecode(task);

		if (task.buildingFinger.checkStatus == DownloadStatus.Downloaded) {
			if (task.buildingFinger.clientVersion != task.buildingFinger.serverVersion) {

				// A client version above the server's is treated as inconsistent. For example,
				// client 5 and server 3 both become 0, and DownloadError makes
				// checkBuildingVersion accept the new check.
				if (task.buildingFinger.clientVersion > task.buildingFinger.serverVersion) {

					L.d("Finger version confused. Client Version:"
							+ task.buildingFinger.clientVersion
							+ ", Server Version:" + task.buildingFinger.serverVersion);

					// reset the versions and check the server version again
					task.workType = TaskType.CHECKVERSION;
					task.buildingFinger.serverVersion = 0;
					task.buildingFinger.clientVersion = 0;
					task.buildingFinger.checkStatus = DownloadStatus.DownloadError;
					addTask(mManagerHandler, task);
					return TaskResult.OK;
				}
				else {
					// The saved blob lists the newly announced MACs, all NotDownload at this
					// point, and the client then adopts the server version.
					saveBuildingFingerVersion(task);
					task.buildingFinger.clientVersion = task.buildingFinger.serverVersion;
				}
			}

			// Download goals are queued for batching, and 600 is sent in both cases.
			if (task.taskType == TaskType.DOWNLOADFINGER) {
				task.workType = TaskType.DOWNLOADFINGER;
				addTask(mManagerHandler, task);
			}

			sendTaskResult(task, 600);
		}
		else if (task.buildingFinger.checkStatus == DownloadStatus.DownloadError) {
			// Both priorities start from the same retry counter. HIGH tasks get at most two
			// retries 1 s apart and LOW tasks at most nine 2 s apart, and each failure sends 601
			// with the count. A LOW retry is dropped by addTask after a cancel.
			task.retryTimes++;
			task.workType = TaskType.CHECKVERSION;
			if (task.priority == Priority.HIGH && task.retryTimes < 3) {
				addTask(mManagerHandler, task, 1000);
			}
			else if (task.priority == Priority.LOW && task.retryTimes < 10) {
				addTask(mManagerHandler, task, 2000);
			}
			else {
				L.d("mRetryTimes:" + task.retryTimes);
			}
			L.d("task.mBuildingFinger.mCheckStatus == DownloadStatus.DownloadError"
                    +task.toString());
			sendTaskResult(task, 601, task.retryTimes);
		}
		else {
			L.d("CheckStatus:" + task.buildingFinger.checkStatus);
		}

		return TaskResult.OK;
	}
	TaskResult decodeFinger(DownloadTask task) {

		// Its return value is ignored; downloadStatus carries the outcome.
		downloadBuildingFingerDecode(task);

		L.d(task.toString());

		//Initialize the downso new downloading fingers
		for(ScanPair pair : task.scanData.scans_) {

			if (task.buildingFinger.downloadStatusMap.get(pair.mID) != DownloadStatus.Downloaded) {
				task.buildingFinger.downloadStatusMap.put(pair.mID, DownloadStatus.NotDownload);
			}
		}

		// After saving, downloadStatus goes back to NotDownload so downloadBuildingFinger accepts
		// the next batch. The task returns as LOW, so a cancel stops the loop, and the batch's
		// scanData is cleared before requeueing. The loop ends when downloadFinger gets OK or
		// NOTHING.
		if (task.buildingFinger.downloadStatus == DownloadStatus.Downloaded) {

		    //下载完一批后保存至数据库
		    saveBuildingFinger(task);


			task.buildingFinger.downloadStatus = DownloadStatus.NotDownload;

			//continue to download
			task.workType = TaskType.DOWNLOADFINGER;
			task.priority = Priority.LOW;//表示不需要优先处理
			task.scanData.clear();
			addTask(mManagerHandler, task);

			sendTaskResult(task, 1604, CODE_PROGRESS);
		}
		else if (task.buildingFinger.downloadStatus == DownloadStatus.DownloadError) {
			// Same retry rule as the check step, sending 603 with the count. A retry reruns
			// downloadBuildingFinger with the failed batch already reset to NotDownload.
			task.retryTimes++;
			task.workType = TaskType.DOWNLOADFINGER;
			if (task.priority == Priority.HIGH && task.retryTimes < 3) {
				addTask(mManagerHandler, task, 1000);
			}
			else if (task.priority == Priority.LOW && task.retryTimes < 10) {
				addTask(mManagerHandler, task, 2000);
			}
			else {
				L.d("mRetryTimes:" + task.retryTimes);
			}
			sendTaskResult(task, 603, task.retryTimes);
		}
		else {
			L.d("DownloadStatus:" + task.buildingFinger.downloadStatus);
		}

		return TaskResult.OK;
	}

	/**
	 * Runs on the manager thread. Each cached object stays in place with an empty map, and loaded
	 * = false makes the next check or ISDOWNLOADED step reload it from SQLite.
	 */
	TaskResult clearCache(DownloadTask task) {


		L.d(task.toString());
		for (HashMap<LocationProvider, BuildingFinger> buildingFingerMap : mBuildingFingers.values()) {
			for (BuildingFinger buidingFinger : buildingFingerMap.values()) {
				buidingFinger.loaded = false;
				buidingFinger.downloadStatusMap.clear();
				L.d(buidingFinger.toString());
			}
		}

		return TaskResult.OK;
	}

	/**
	 * Compares the scanned MACs with the building's list and answers with message 1605. The result
	 * is ERROR with no local list, NOTHING when no scanned MAC is known, CANCEL with fewer than 3
	 * known, PARTIAL below the configured share, and OK otherwise.
	 */
	TaskResult isDownloaded(DownloadTask task) {

		TaskResult ret = TaskResult.OK;

		// Compared as findCount * percentage > downloadedCount * 100. With 10 known MACs and 80, 6
		// downloaded gives 800 > 600, which is PARTIAL, while 8 downloaded gives 800 > 800, false,
		// which is OK.
		float downloadPercentageBeforeLocating = mConfiguration.mDownloadPercentageBeforeLocating;

		getBuildingFingerFromCache(task, true);

		loadBuildingFingerFromSqlite(task);

		L.d(task.toString());
		if (MapUtils.isEmpty(task.buildingFinger.downloadStatusMap)) {
			L.d("DownloadCode.ERROR: task.mBuildingFinger.mDownloadStatusMap isEmpty!"
				+ " There is no fingerprints in local");
			ret = TaskResult.ERROR;
		}
		else {
			int invalideCount = 0;
			int downloadedCount = 0;
			int findCount = 0;

			for (ScanPair pair : task.scanData.scans_) {

				if (task.buildingFinger.downloadStatusMap.containsKey(pair.mID)) {
					findCount++;

					if (task.buildingFinger.downloadStatusMap.get(pair.mID) == DownloadStatus.Downloaded) {
						downloadedCount++;
					}
				}
				else {
					invalideCount++;
				}
			}

			// Counted only for the log line.
			int allCount = 0;
			for (Entry<String, DownloadStatus> entry
				: task.buildingFinger.downloadStatusMap.entrySet()) {
				if (entry.getValue() == DownloadStatus.Downloaded) {
					allCount++;
				}
			}

			L.d("download progress :" + task.provider
				+ ", downloadedCount=" + downloadedCount + "/valideCount=" + findCount
				+ ", invalidCount=" + invalideCount
				+ ",buildingDownloaded=" + allCount + "/allCount="
				+ task.buildingFinger.downloadStatusMap.size());

			if (findCount == 0) {
				L.d("findCount == 0");
				ret = TaskResult.NOTHING;
			}
			else if (findCount < 3) {
				L.d("findCount =" + findCount + "< 3");
				ret = TaskResult.CANCEL;
			}
			else if (findCount * downloadPercentageBeforeLocating > downloadedCount * 100) {
				L.d("DownloadCode.PARTIAL: findCount=" + findCount + ", ratio:"
					+ 100 * downloadedCount / findCount + " < " + downloadPercentageBeforeLocating);
				ret = TaskResult.PARTIAL;
			}
			L.d("infosCount:" + task.scanData.size() + ", findCount:" + findCount
				+ ", downloadedCount:" + downloadedCount + ", ret:" + ret);
		}

		//version check
		task.workType = TaskType.CHECKVERSION;
		addTask(mManagerHandler, task);

		try {
			// arg1 is the network status that LocationManager reads: ERROR_NETWORK, ERROR_NETWORK_TYPE,
			// ERROR_SERVER after a failed version check, else 0. arg2 is 1 for BLE, else 2. obj
			// carries the same scanData object the requeued task keeps using.
			int status = NetworkHelper.getNetworkType() == 0 ? ERROR_NETWORK
					: !NetworkHelper.isDownloadNetworkOK(task.downloadNetwork) ? ERROR_NETWORK_TYPE
					: task.buildingFinger.checkStatus == DownloadStatus.DownloadError ? ERROR_SERVER : 0;
			task.callbackHandler.obtainMessage(1605,
					status,
					task.provider == LocationProvider.BLE ? 1 : 2,
					new Object[] { task.scanData, ret }).sendToTarget();
			L.d(task.toString() + ",ret:" + ret);
		}
		catch (Throwable e) {
			L.d(e);
		}

		return TaskResult.OK;
	}

	HandlerThread mManagerThread;

	Handler mManagerHandler;

	HandlerThread mDownloadThread;

	Handler mDownloadHandler;


	/**
	 * Used only on the manager thread, apart from debugInfo.
	 */
	ArrayList<DownloadTask> mManagerTaskList;

	/**
	 * Used only on the download thread, apart from debugInfo.
	 */
	ArrayList<DownloadTask> mDownloadTaskList;

	/**
	 * Runs httpDownload for one task per wake-up, moves its workType to the matching decode step,
	 * and hands it back to the manager whatever the result. The decoders then judge
	 * responseStatus.
	 */
	Handler.Callback mDownloadCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			try {

				if (mInstance == null ) {
					L.d("mInstance == null");
					return false;
				}

				L.d(msg.toString());

				if (msg.what == MSG_ADDTASK) {
					DownloadTask task = (DownloadTask) msg.obj;
					int index = 0;
					if (task.priority == Priority.LOW) {
						index = mDownloadTaskList.size();
					}

					mDownloadTaskList.add(index, task);
					nextTask(mDownloadHandler);
				}
				else if (msg.what == MSG_NEXTTASK) {
					if (mDownloadTaskList.size() > 0) {
						DownloadTask task = mDownloadTaskList.remove(0);
						TaskResult ret = httpDownload(task);
						if (ret != TaskResult.OK) {
							L.d("httpDownload:" + ret);
						}

						if (task.workType == TaskType.CHECKVERSION) {
							task.workType = TaskType.DECODEVERSION;
						}
						else if (task.workType == TaskType.DOWNLOADFINGER) {
							task.workType = TaskType.DECODEFINGER;
						}
						else if (task.workType == TaskType.UPLOADRECORD) {
							task.workType = TaskType.DECODEUPLOAD;
						}
						// Decode steps are never dropped by a cancel, so the statuses set for an
						// in-flight request are always resolved.
						addTask(mManagerHandler, task);

						nextTask(mDownloadHandler);
					}
				}
				else {
					L.d(msg.toString());
				}
			} catch (Throwable e) {
				L.d(e);
			}
			return false;
		}
	};

	/**
	 * POSTs the encoded body to the encoded URL with a 5 s connect and 10 s read timeout. On HTTP
	 * 200 it reads the body up to the content length: a JSON reply ends as ERROR, and any other
	 * reply is OK with RESPONSE_ALL. On a failure, any bytes already read are kept as
	 * RESPONSE_PARTIAL.
	 */
	TaskResult httpDownload(DownloadTask task) {

		L.d(task.toString());

		HttpURLConnection connection = null;
		byte[] buffer = null;
		int len = 0, n = 0, m = 0;

		try {
			String url;
			byte[] requestBody;

			L.d("send request:  " + task);
			L.d(task.requestBody);

			url = MapUtils.amapEncodeUrl(task.url);
			requestBody = MapUtils.amapEncodeBody(task.requestBody);


			L.d(task);

			L.d("开始网络连接..., mWorkType=" + task.workType + ", url:" + url);

			URL mURL = new URL(url);
			connection = (HttpURLConnection) mURL.openConnection();
			if (connection == null) {
				L.d("conn is null");
			}
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("POST");

			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Accept-Language", "zh-CN");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Connection", "Keep-Alive");

			ProtocolHelper.setLBSHead(connection, mConfiguration, url);


			OutputStream out = connection.getOutputStream();
			if (out == null) {
				L.d("conn.getOutputStream is null");
			}
			out.write(requestBody);
			out.close();

			L.d("conn.connect..., mWorkType=" + task.workType);
			connection.connect();

			L.d("conn.getResponseCode..., mWorkType=" + task.workType);
			int responseCode = connection.getResponseCode();
			L.d("conn.getResponseCode is ok, mWorkType=" + task.workType);

			if (responseCode == HttpURLConnection.HTTP_OK) {

				len = connection.getContentLength();

				String contentType = connection.getContentType();
				L.d("getContentLength=" + len + ", getContentType=" + contentType);

				Map<String, List<String>> map = connection.getHeaderFields();
				L.d(map.toString() + ", " + map.size());
				Set<String> keys = map.keySet();
				for(String key:keys){
					List<String> values = map.get(key);
					L.d(values.toString() + ", " + values.size());
					for(String value:values){
						L.d(key + ": " + value);
					}
				}

				// An unknown length is capped at 3 MiB. The buffer starts at min(len, 8192) and
				// doubles up to len, so a length of 20000 grows from 8192 to 16384 to 20000.
				if (len < 0) {
					len = 3 * 1024 * 1024;
				}
				buffer = new byte[Math.min(len, 8192)];


				L.d("开始上传请求..., mWorkType=" + task.workType);

				InputStream in = connection.getInputStream();
				if (in == null) {
					L.d("conn.getInputStream is null");
				}

				L.d("开始下载响应..., mWorkType=" + task.workType);

				// Stops at len bytes or at the end of the stream; an unknown-length body longer
				// than 3 MiB is cut at 3 MiB and still reported OK.
				for (; n < len; n += m) {
					if (n == buffer.length) {
						buffer = Arrays.copyOf(buffer, (int) Math.min(len, 2L * buffer.length));
					}
					m = in.read(buffer, n, buffer.length - n);
					if (m <= 0) {
						L.d("m=" + m + ", n=" + n + ", len=" + len);
						break;
					}
				}
				in.close();
				connection.disconnect();

				// Whatever the status, info or result fields hold, a JSON reply gives ERROR with
				// RESPONSE_NONE; the fields are only read and logged.
				if (contentType.startsWith("application/json")) {

					BufferedReader reader = new BufferedReader(new InputStreamReader(
							new ByteArrayInputStream(buffer, 0, n)));
					StringBuilder builder = new StringBuilder();
					String back = "";
					while ((back = reader.readLine()) != null) {
						builder.append(back + "\n");
					}
					reader.close();
					L.d(builder.toString());
					JSONObject jsondata = new JSONObject(builder.toString());

					if (jsondata.has("status")) {
						String jstatus = jsondata.getString("status");
						L.d("json status:" + jstatus);
						String jinfo = jsondata.getString("info");
						L.d("json info:" + jinfo);
						int mCode = 721;
						if (jinfo.equals("OK")) {
							L.d("正常");
						}
						else if (jinfo.equals("INVALID_USER_KEY")) {
							mCode = 714;
							L.d("用户key非法或过期");
						}
						else if (jinfo.equals("SERVICE_NOT_AVAILBALE")) {
							mCode = 715;
							L.d("请求服务不存在");
						}
						else if (jinfo.equals("SERVICE_RESPONSE_ERROR")) {
							mCode = 716;
							L.d("请求服务响应错误");
						}
						else if (jinfo.equals("INSUFFICIENT_PRIVILEGES")) {
							mCode = 717;
							L.d("无权限访问此服务");
						}
						else if (jinfo.equals("OVER_QUOTA")) {
							mCode = 718;
							L.d("请求超出配额");
						}
						else if (jinfo.equals("INVALID_PARAMS")) {
							mCode = 719;
							L.d("请求参数非法");
						}
						else if (jinfo.equals("UNKNOWN_ERROR")) {
							mCode = 720;
							L.d("未知错误");
						}
					}
					else if(jsondata.has("result")) {
						String jstatus = jsondata.getString("result");
						L.d("json result:" + jstatus);
						if (jstatus.equals("false")) {
							String jinfo = jsondata.getString("message");
						}
					}

					L.d(connection.getContent().toString());

					task.responseStatus = ResponseStatus.RESPONSE_NONE;
					return TaskResult.ERROR;
				}

				// Copies exactly the n bytes read, not the larger buffer.
				task.responseBody = MapUtils.copyOf(buffer, n);

				L.d("ResponseBuffer OK: mWorkType=" + task.workType);
				L.d(buffer);

				task.responseStatus = ResponseStatus.RESPONSE_ALL;
				return TaskResult.OK;
			}
			else {
				L.d("getResponseCode is not OK: " + responseCode + ", mWorkType=" + task.workType);
			}

		} catch (Throwable e) {
			L.d("httpDownload:" + e.toString());
			L.d("httpDownload:" + task);
		}

		try {
			if (connection != null) {
				connection.disconnect();
			}

			// After a non-200 code or an exception, bytes already read become a partial response.
			// The version decoder rejects it, and the fingerprint decoder keeps its complete
			// records.
			if (buffer != null && n > 0) {
				task.responseBody = MapUtils.copyOf(buffer, n);
				task.responseStatus = ResponseStatus.RESPONSE_PARTIAL;
				return TaskResult.PARTIAL;
			}

			task.responseStatus = ResponseStatus.RESPONSE_NONE;
		} catch (Throwable e) {
			//ignore the exception
			task.responseStatus = ResponseStatus.RESPONSE_NONE;
			L.d("Exception:" + e.toString());
		}

		L.d("httpDownload failed: " + task);
		return TaskResult.ERROR;
	}

	//for Debug
	public static String debugInfo(String bid) {

		// Returns an empty string when logging is silent.
		if (L.isSilent()) {
			L.d("DebugString");
			return "";
		}

		L.d("mInstance=" + mInstance);
		StringBuffer info = new StringBuffer();
		if (mInstance == null) {
			info.append("mInstance=" + mInstance);
			return info.toString();
		}

		try {
			int downloaded;
			int downloading;
			int all;

			info.append("Finger infos in memory:");
			for (Entry<String, HashMap<LocationProvider, BuildingFinger>> bidInfo : mInstance.mBuildingFingers.entrySet()) {
					if (!bid.equals(bidInfo.getKey())) {
						continue;
					}
				for (Entry<LocationProvider, BuildingFinger> fingerInfo : bidInfo.getValue().entrySet()) {
					downloaded = 0;
					downloading = 0;
					all = 0;
					if (!MapUtils.isEmpty(fingerInfo.getValue().downloadStatusMap)) {
						for (Entry<String, DownloadStatus> l : fingerInfo.getValue().downloadStatusMap.entrySet()) {
							all++;
							if (l.getValue() == DownloadStatus.Downloaded) {
								downloaded++;
							}
							else if (l.getValue() == DownloadStatus.Downloading) {
								downloading++;
							}
						}
					}

					// One line per provider as downloaded/downloading/all; for example
					// (WIFI):5/2/10 after the bid means 5 Downloaded, 2 Downloading and 10 listed.
					info.append("\n" + bidInfo.getKey() + "(" + fingerInfo.getKey() + "):" + downloaded
						+ "/" + downloading + "/" + all);
				}
            }

			// Both queues are listed after the counts, manager tasks first.
			for (DownloadTask task : mInstance.mManagerTaskList) {
				L.d(task.toString());
				info.append("\n" + task);
			}
			for (DownloadTask task : mInstance.mDownloadTaskList) {
				L.d(task.toString());
				info.append("\n" + task);
			}

		} catch (Throwable e) {
			L.d(e);
			info.append("\n" + e.toString());
		}

		return info.toString();
	}

}
