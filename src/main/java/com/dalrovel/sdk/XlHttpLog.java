/*
 * Keeps a queue of JSON event records and posts them one at a time to a log server on a background
 * schedule. Init stores the activity, can set the endpoint and a temp folder, creates a
 * single-thread scheduler that runs Dequeue with a fixed delay, and queues the open-app and
 * start-client events. OnEventLog and the XlEvent helpers build a record, Queue wraps it in an
 * XlLogObject mirrored to a file named by time, and Dequeue sends the head entry through http or
 * httpS. While the scheduler is null, queueing, sending and folder scans do nothing; Shutdown sets
 * it back to null.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class XlHttpLog {

	static final String TAG = "XlHttpLog";

	/**
	 * Used for both the connect and the read timeout, in milliseconds; a server slower than half a
	 * second makes the send return 0 and the entry is requeued.
	 */
	static final int nTimeOut = 500;

	private static Activity m_kMainAc = null;
	/**
	 * The upload task starts at once and then waits 600 ms between the end of one run and the
	 * start of the next; each run sends at most one log.
	 */
	private static long m_nUpload_Schedule_InitialDelay = 0;
	private static long m_nUpload_Schedule_Period = 600;
	private static TimeUnit m_kUpload_Schedule_TimeUnit = TimeUnit.MILLISECONDS;
	/**
	 * Empty means logs stay in memory only: SaveLog, LoadLog and DeleteLog skip all file work
	 * while this is empty.
	 */
	private static String m_kLogTempDir = "";
	/**
	 * The scheme picks the transport: SendLogObject uses httpS when this starts with "https",
	 * otherwise http.
	 */
	private static String m_kUrlString = "http://log.example/test/";
	private static String m_kUrlHost = "log.example";

	private static ScheduledExecutorService m_kScheduledExecutorService = null;
	/**
	 * Millisecond stamp of the last queued log, which is also its file name, so it only grows.
	 */
	private static long m_nLastLogTime = 0;
	/**
	 * Shared by the threads that queue and the scheduler thread that dequeues, hence the
	 * synchronized wrapper; index 0 is the next log to send.
	 */
	private static List<XlLogObject> m_kLogs = Collections.synchronizedList(new ArrayList<XlLogObject>());

	private static class UploadTask implements Runnable {

		public void run() {
			Dequeue();
		}
	}

	/**
	 * Starts logging with the default URL and no log folder, so nothing is written to disk. A
	 * repeat call only replaces the activity, because the scheduler already exists.
	 */
	public static void Init(Activity _ac) {
		m_kMainAc = _ac;
		if (m_kScheduledExecutorService == null) {
			m_kScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			m_kScheduledExecutorService.scheduleWithFixedDelay(new UploadTask(), m_nUpload_Schedule_InitialDelay,
					m_nUpload_Schedule_Period, m_kUpload_Schedule_TimeUnit);

			// The open-app event is queued only while the stored value is 0; the flag is saved
			// before the event, so later Init calls skip it.
			if (XlAccountAPI.GetUserOpenApp() == 0) {
				XlAccountAPI.SaveUserOpenApp();
				OnEventLog(EVENT_OPEN_APP, null);
			}

			XlEvent_StartClient();
		}
	}

	/**
	 * Same start-up as Init(Activity), but can first point uploads at another URL and keep logs in
	 * a folder so they outlive the process. Null or empty arguments keep the current values.
	 */
	public static void Init(Activity _ac, String _kUrlString, String _kLogTempDir) {
		m_kMainAc = _ac;
		if (_kUrlString != null && !_kUrlString.isEmpty()) {
			m_kUrlString = _kUrlString;
			try {
				URL url = new URL(m_kUrlString);
				m_kUrlHost = url.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		if (_kLogTempDir != null && !_kLogTempDir.isEmpty()) {
			m_kLogTempDir = _kLogTempDir;
			File dir = new File(m_kLogTempDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Has an effect only when a scheduler already exists from an earlier Init; on a first
			// call the scheduler is still null here and the scan below does the loading.
			SearchOldLog();
		}

		if (m_kScheduledExecutorService == null) {
			m_kScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			// SearchOldLog reads the log folder only once there is a scheduler: the logs an earlier
			// session left unsent go ahead of this session's.
			SearchOldLog();
			m_kScheduledExecutorService.scheduleWithFixedDelay(new UploadTask(), m_nUpload_Schedule_InitialDelay,
					m_nUpload_Schedule_Period, m_kUpload_Schedule_TimeUnit);

			if (XlAccountAPI.GetUserOpenApp() == 0) {
				XlAccountAPI.SaveUserOpenApp();
				OnEventLog(EVENT_OPEN_APP, null);
			}

			XlEvent_StartClient();
		}
	}

	/**
	 * shutdownNow interrupts a send in progress; queued entries are dropped from memory, but their
	 * files stay in the folder for SearchOldLog on the next Init.
	 */
	public static void Shutdown() {
		if (m_kScheduledExecutorService != null) {
			m_kScheduledExecutorService.shutdownNow();
			m_kScheduledExecutorService = null;
			m_kLogs.clear();
		}
	}

	/**
	 * Synchronized so two callers cannot read the same m_nLastLogTime and produce one file name.
	 */
	public static synchronized void Queue(String kJsonLog) {
		if (m_kScheduledExecutorService != null) {
			// One file per log, even for logs queued in the same millisecond.
			m_nLastLogTime = Math.max(System.currentTimeMillis(), m_nLastLogTime + 1);
			String kFileName = String.valueOf(m_nLastLogTime) + ".log";
			XlLogObject kLog = new XlLogObject();
			// Writes the file at once, so the log is on disk before it enters the queue.
			kLog.initFromJsonLog(kJsonLog, kFileName);
			m_kLogs.add(kLog);
		}
	}

	/**
	 * Runs on the scheduler thread. On HTTP 200 the file and the entry are deleted; any other
	 * code, or 0 when the request threw, moves the entry to the tail.
	 */
	private static void Dequeue() {
		if (m_kScheduledExecutorService == null) {
			return;
		}
		if (m_kLogs.size() == 0) {
			return;
		}
		XlLogObject kLog = m_kLogs.get(0);
		int nRet = SendLogObject(kLog);
		if (nRet == HttpURLConnection.HTTP_OK) {
			kLog.DeleteLog();
			m_kLogs.remove(kLog);
		} else {
			// A log that fails waits behind the others, so it holds none of them back.
			m_kLogs.remove(kLog);
			m_kLogs.add(kLog);
		}
		// Counts every attempt, successful or not.
		kLog.IncExecuteCount();
	}

	/**
	 * Returns the HTTP status, or 0 when logging is stopped or the request threw.
	 */
	private static int SendLogObject(XlLogObject kLog) {
		int nRet = 0;
		if (m_kScheduledExecutorService != null) {
			if (m_kUrlString.startsWith("https")) {
				nRet = httpS(kLog.m_kJsonLog);
			} else {
				nRet = http(kLog.m_kJsonLog);
			}
		}
		return nRet;
	}

	/**
	 * Posts the JSON string as the request body and returns the response code; any exception
	 * leaves nRet at 0.
	 */
	private static int http(String _postData) {
		URL url;
		HttpURLConnection conn = null;
		int nRet = 0;

		try {
			url = new URL(m_kUrlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			OutputStream out = conn.getOutputStream();
			out.write(_postData.getBytes());
			out.flush();
			out.close();

			int httpRsp = conn.getResponseCode();
			if (httpRsp == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "connect success: " + conn.getResponseMessage());
			} else {
				Log.d(TAG, "connect fail: " + httpRsp);
			}
			nRet = httpRsp;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					// Closing the input stream releases the response; when there is none it
					// throws, which is only printed, and disconnect still runs.
					conn.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
		}
		return nRet;
	}

	/**
	 * Same request as http over HttpsURLConnection; the cast holds because SendLogObject calls
	 * this only for URLs starting with "https".
	 */
	private static int httpS(String _postData) {
		URL url;
		HttpsURLConnection conn = null;
		int nRet = 0;
		try {
			url = new URL(m_kUrlString);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setReadTimeout(nTimeOut);
			conn.setConnectTimeout(nTimeOut);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);

			OutputStream out = conn.getOutputStream();
			out.write(_postData.getBytes());
			out.flush();
			out.close();

			int httpRsp = conn.getResponseCode();
			if (httpRsp == HttpURLConnection.HTTP_OK) {

				Log.d(TAG, "connect success: " + conn.getResponseMessage());
			} else {
				Log.d(TAG, "connect fail: " + httpRsp);
			}
			nRet = httpRsp;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				conn.disconnect();
			}
		}
		return nRet;
	}

	/**
	 * Loads each *.log file in the folder into the queue, oldest first. Does nothing while the
	 * scheduler is null or the folder is missing.
	 */
	public static void SearchOldLog() {
		if (m_kScheduledExecutorService != null) {
			File kLogDir = new File(m_kLogTempDir);
			if (kLogDir.exists() == true && kLogDir.isDirectory() == true) {

				File[] files = kLogDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String fileName) {
						return fileName.endsWith(".log");
					}
				});

				// Names are millisecond stamps from Queue, so comparing them as numbers gives
				// queue order: 999.log comes before 1000.log, which a string sort would reverse.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						String kLName = lhs.getName();
						String kRName = rhs.getName();
						if (kLName.endsWith(".log") == true) {
							kLName = kLName.substring(0, kLName.length() - 4);
						}
						if (kRName.endsWith(".log") == true) {
							kRName = kRName.substring(0, kRName.length() - 4);
						}
						long nLTime = Long.valueOf(kLName);
						long nRTime = Long.valueOf(kRName);
						return (nLTime > nRTime) ? 1 : (nLTime < nRTime) ? -1 : 0;
					}
				});

				for (File kFile : files) {
					XlLogObject kLog = new XlLogObject();
					// Passes only the name; FileName puts m_kLogTempDir in front to find the file.
					kLog.initFromFile(kFile.getName());
					m_kLogs.add(kLog);
				}
			}
		}
	}

	/**
	 * One queued log: the JSON body in memory plus the name of its file under m_kLogTempDir.
	 */
	static class XlLogObject {

		public String m_kJsonLog;
		public String m_kLogFile;
		public int m_nExecuteCount = 0;

		/**
		 * Adds a separator only when the folder lacks one: "/tmp/logs" and "1000.log" give
		 * "/tmp/logs/1000.log".
		 */
		private String FileName() {
			String kFileName = m_kLogTempDir;
			if (kFileName.endsWith("/") != true && kFileName.endsWith("\\") != true) {
				kFileName += "/";
			}
			kFileName += m_kLogFile;
			return kFileName;
		}

		public void initFromJsonLog(String kJsonLog, String kLogFile) {
			m_kJsonLog = kJsonLog;
			m_kLogFile = kLogFile;
			SaveLog();
		}

		public void initFromFile(String kLogFile) {
			m_kLogFile = kLogFile;
			LoadLog();
		}

		public void IncExecuteCount() {
			m_nExecuteCount++;
		}

		/**
		 * Reads the whole file as UTF-8 into m_kJsonLog; a missing, empty or unreadable file
		 * leaves m_kJsonLog unset.
		 */
		public void LoadLog() {
			if (m_kLogTempDir.isEmpty() == false) {
				String kFileName = FileName();
				File kFile = new File(kFileName);
				if (kFile.exists() == true) {
					int totalByte = (int) kFile.length();
					if (totalByte > 0) {
						try {
							FileInputStream kInStream = new FileInputStream(kFileName);
							byte[] buffer = new byte[totalByte];
							kInStream.read(buffer, 0, totalByte);
							kInStream.close();
							m_kJsonLog = new String(buffer, "UTF-8");
						} catch (FileNotFoundException e) {
							Log.e(TAG, "XlLogObject LoadLog open " + kFileName + " Fail");
						} catch (IOException e) {
							Log.e(TAG, "XlLogObject LoadLog read " + kFileName + " Fail");
						}
					}
				} else {
					Log.i(TAG, "XlLogObject LoadLog " + kFileName + "file not exists");
				}
			}
		}

		/**
		 * Replaces any file of the same name with the current body.
		 */
		public void SaveLog() {
			if (m_kLogTempDir.isEmpty() == false) {
				String kFileName = FileName();
				File kFile = new File(kFileName);
				if (kFile.exists() == true) {
					kFile.delete();
				}
				try {
					FileOutputStream kOutStream = new FileOutputStream(kFileName);
					kOutStream.write(m_kJsonLog.getBytes());
					kOutStream.close();
				} catch (FileNotFoundException e) {
					Log.e(TAG, "XlLogObject SaveLog open " + kFileName + " Fail");
				} catch (IOException e) {
					Log.e(TAG, "XlLogObject SaveLog write " + kFileName + " Fail");
				}
			}
		}

		/**
		 * Called by Dequeue only after a 200 reply; a failed delete is just logged.
		 */
		public void DeleteLog() {
			if (m_kLogTempDir.isEmpty() == false) {
				String kFileName = FileName();
				File kFile = new File(kFileName);
				if (kFile.exists() == true) {
					boolean bRet = kFile.delete();
					if (bRet == false) {
						Log.e(TAG, "XlLogObject DeleteLog " + kFileName + " Fail");
					}
				}
			}
		}
	}

	// Predefined event defenition
	public static final String kEVENTID = "eventID";
	public static final String kDEVICEID = "deviceid";
	public static final String kACCOUNTID = "accountid";
	public static final String kTIMESTAMP = "timestamp";
	public static final String kAPPID = "appid";
	public static final String kPLATFORM = "platform";
	public static final String kCHANNEL = "channel";
	public static final String kREMARK = "remark";
	public static final String kNULL_REMARK = "{}";

	public static final int EVENT_OPEN_APP = 0;
	public static final int EVENT_START_CLIENT = 1;
	public static final int EVENT_TAP_TO_START = 3;
	public static final int EVENT_SHOW_LOGIN_VIEW = 4; // 显示注册页面
	public static final int EVENT_ACCOUNT_MAKE_TRY = 5; // 账号注册提交
	public static final int EVENT_ACCOUNT_MAKE_OK = 6; // 账号注册完成
	public static final int EVENT_LOGIN_GET_TOKEN = 7; // 成功获取到登录token
	public static final int EVENT_LOGIN_SUCCEEDED_TOGAME = 14; // 登录游戏成功
	public static final int EVENT_SHOW_ANNOUNCE = 15; // 显示公告
	public static final int EVENT_SHOW_SERVER_LIST = 16; // 显示服务器列表
	public static final int EVENT_SELECT_SERVER = 17; // 进入某个服务器
	public static final int EVENT_CLICK_ENTER_WORLD = 18; // 点击进入游戏按钮
	public static final int EVENT_GET_CHARACTER_LIST = 19; // 拿到了角色列表
	public static final int EVENT_CLICK_CREATE_CHARACTER = 20; // 点击创建按钮
	public static final int EVENT_CREATE_CHARACTER_SUCCEEDED = 21; // 新角色创建成功
	public static final int EVENT_ENTER_MAIN_SCENE = 24; // 进入主界面
	public static final int EVENT_PAY_SHOW_LIST = 900; // 显示商店列表
	public static final int EVENT_PAY_CHECKOUT = 901; // 开始购买
	public static final int EVENT_PAY_CALL = 902; // 拉起购买SDK
	public static final int EVENT_PAY_CANCEL = 903; // 购买中断
	public static final int EVENT_PAY_SUCCESS = 904; // 购买成功
	public static final int EVENT_PAY_DONE = 905; // 购买完成
	public static final int EVENT_PATCH_START = 101;
	public static final int EVENT_PATCH_ERROR = 102;
	public static final int EVENT_PATCH_END = 109;
	public static final int EVENT_DEBUG_LOG = -1; // 调试信息

	/**
	 * Builds the common record (event id, device, account, time, app, platform, channel) and
	 * queues it. The remark is stored as a JSON string, not a nested object, and a null or empty
	 * remark becomes "{}". A JSONException is printed and the partly filled record is still
	 * queued.
	 */
	public static void OnEventLog(int eventID, JSONObject remark) {
		if (m_kScheduledExecutorService != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(kEVENTID, eventID);
				json.put(kDEVICEID, XlUtil.getDeviceID(m_kMainAc));
				json.put(kACCOUNTID, XlAccountAPI.GetUserID());
				json.put(kTIMESTAMP, XlUtil.getTimeStamp());
				json.put(kAPPID, XlAccountAPI.m_kAppid);
				json.put(kPLATFORM, "android");
				json.put(kCHANNEL, XlAccountAPI.m_kChannel);
				if (remark == null || remark.length() == 0) {
					json.put(kREMARK, kNULL_REMARK);
				} else {
					json.put(kREMARK, remark.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("XlHttpLog", json.toString());
			Queue(json.toString());
		}
	}

	/**
	 * Same record with a string event id, for events outside the numeric list.
	 */
	public static void OnEventLog(String eventID, JSONObject remark) {
		if (m_kScheduledExecutorService != null) {
			JSONObject json = new JSONObject();
			try {
				json.put(kEVENTID, eventID);
				json.put(kDEVICEID, XlUtil.getDeviceID(m_kMainAc));
				json.put(kACCOUNTID, XlAccountAPI.GetUserID());
				json.put(kTIMESTAMP, XlUtil.getTimeStamp());
				json.put(kAPPID, XlAccountAPI.m_kAppid);
				json.put(kPLATFORM, "android");
				json.put(kCHANNEL, XlAccountAPI.m_kChannel);
				if (remark == null || remark.length() == 0) {
					json.put(kREMARK, kNULL_REMARK);
				} else {
					json.put(kREMARK, remark.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("XlHttpLog", json.toString());
			Queue(json.toString());
		}
	}

	/**
	 * Also needs the activity, which the memory lookup uses; the device details go in as the
	 * start-client remark.
	 */
	public static void XlEvent_StartClient() {
		if (m_kScheduledExecutorService != null && m_kMainAc != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("osversion", Build.VERSION.RELEASE);
				json.put("hardware", Build.DEVICE);
				json.put("memory", String.valueOf(XlUtil.getMemoryAvailable(m_kMainAc)) + "(M)");
				json.put("storage", String.valueOf(XlUtil.getExternalStorageAvailable()) + "(M)");
				json.put("adid", XlAccountAPI.GetADID());
				json.put("emulator", XlUtil.isEmulator() ? "1" : "0");
				json.put("emulatorName", XlUtil.getEmulator());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			OnEventLog(EVENT_START_CLIENT, json);

		}
	}

	public static void XlEvent_AccountMakeTry(String loginMethod) {
		if (m_kScheduledExecutorService != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("method", loginMethod);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OnEventLog(EVENT_ACCOUNT_MAKE_TRY, json);
		}
	}

	/**
	 * Queues both the account-made and the login-token event with the same method remark.
	 */
	public static void XlEvent_AccountMakeOk(String loginMethod) {
		if (m_kScheduledExecutorService != null) {
			JSONObject json = new JSONObject();
			try {
				json.put("method", loginMethod);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			OnEventLog(EVENT_ACCOUNT_MAKE_OK, json);
			OnEventLog(EVENT_LOGIN_GET_TOKEN, json);
		}
	}

	public static void XlEvent_LoginSuccessToGame() {
		if (m_kScheduledExecutorService != null) {
			OnEventLog(EVENT_LOGIN_SUCCEEDED_TOGAME, null);
		}
	}
}
