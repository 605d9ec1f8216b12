/*
 * Runs a queue of first-view pages inside a host activity. AddFirstView reads queued SJsonArgs
 * entries from the head, drops any whose group and id were marked as skipped today, and adds an
 * XlFirstViewFragment for the first entry left. RemoveFirstView detaches the current page and
 * shows the next one. finish returns the group and reopen flag as the activity result, ends the
 * activity and stores the process id for finishProcess. The static fields share the activity,
 * fragment manager, parent view, current fragment and current group, so Init must run first or
 * every entry point returns early.
 */
package com.dalrovel.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class XlFirstViewAPI {

	static final String TAG = "XlFirstViewAPI";
	
	public final static String FIRSTVIEW_JSONKEY_ID = "idx";
	public final static String FIRSTVIEW_JSONKEY_URL = "url";
	public final static String FIRSTVIEW_JSONKEY_GROUP = "group";
	public final static String FIRSTVIEW_JSONKEY_CLOSE = "close";
	public final static String FIRSTVIEW_JSONKEY_SKIP = "skip";
	public final static String FIRSTVIEW_JSONKEY_NAVPOS = "nav_pos";
	public final static String FIRSTVIEW_JSONKEY_NAVSTYLE = "nav_style";
	public final static String FIRSTVIEW_JSONKEY_REOPEN = "reopen";
	public final static String FIRSTVIEW_FINISH_CLOSECMD = "closecmd";
	public final static String FIRSTVIEW_PATCH_BEFORE = "default";
	public final static String FIRSTVIEW_LOGIN_AFTER = "logined";
	public final static String FIRSTVIEW_PATCH_AFTER = "patched";
	
	static final String STORE_NAME = "xlSDK_FirstView_Prefs";
	static final String STORE_PID = "xlSDK_FirstView_Pid_Prefs";
	
	
	/**
	 * Serializable so the queue can arrive as an Intent extra. AddFirstView copies each field into
	 * the fragment's Bundle under the matching FIRSTVIEW_JSONKEY_ key.
	 */
	public static class SJsonArgs implements Serializable{
		private static final long serialVersionUID = 1L;
		int nId;
		String kUrl;
		String kGroup;
		int nClose;
		int nSkip;
		int nNav_pos;
		int nNav_style;
		int nReOpen;
	}
	
	static Activity m_MainAC = null;
	static ViewGroup m_ParentView;
	static FragmentManager m_FragmentManager;
	static XlFirstViewFragment m_FirstViewFragment;
	/**
	 * Pending pages in display order. Elements are cast to SJsonArgs, so any other element type
	 * throws ClassCastException. An entry leaves the queue once it is shown or found skipped.
	 */
	static ArrayList<Object> m_JsonArgsList = new ArrayList<Object>() ;
	
	/**
	 * Group and id of the entry AddFirstView examined last. OnSaveSkipPage builds its preference
	 * key from them.
	 */
	static int m_nNowGroupID;
	static String m_kNowGroup;

	public static void Init(Activity _ac){
		
		m_MainAC = _ac;
		m_FragmentManager = _ac.getFragmentManager();
	}
	
	public static void showFirstView(ViewGroup _rootView){
		
		if(m_MainAC == null)
			return;
		
		m_ParentView = _rootView;
		
		// When nothing can be shown, the activity ends at once with reopen 0. The group reported
		// is whatever AddFirstView left in m_kNowGroup.
		if(!AddFirstView(_rootView)){
			
			finish(m_kNowGroup, 0);
		}
	}
		
	public static boolean AddFirstView(ViewGroup _rootView){

		if(m_MainAC == null)
			return false;
		
		// Only one page is attached at a time.
		if(m_FirstViewFragment != null)
			return false;
		
		
		/* id == -1 -> id = 1*/
		if(_rootView.getId() == View.NO_ID){
			
			_rootView.setId(1);
		}
		
		Log.d(TAG, "JsonArgsList size: " + m_JsonArgsList.size());
		
		SJsonArgs jsonArgs = null;
		// Drops skipped entries from the head. For example, with the queue [A, B] and A skipped
		// today, A is removed and the loop stops at B. If every entry is skipped, jsonArgs ends as
		// null and nothing is added.
		while(m_JsonArgsList.size() > 0){
		
			jsonArgs = (SJsonArgs) m_JsonArgsList.get(0);
			
			m_kNowGroup = jsonArgs.kGroup;
			m_nNowGroupID = jsonArgs.nId;
			if(OnCheckSkiped(m_MainAC, m_kNowGroup, m_nNowGroupID)){
				
				m_JsonArgsList.remove(jsonArgs);
				jsonArgs = null;
			}
			
			else 
				break;
		}
		
		if(jsonArgs != null){
			
			Bundle args = new Bundle();
			args.putInt(FIRSTVIEW_JSONKEY_ID, jsonArgs.nId);
			args.putString(FIRSTVIEW_JSONKEY_URL, jsonArgs.kUrl);
			args.putString(FIRSTVIEW_JSONKEY_GROUP, jsonArgs.kGroup);
			args.putInt(FIRSTVIEW_JSONKEY_CLOSE, jsonArgs.nClose);
			args.putInt(FIRSTVIEW_JSONKEY_SKIP, jsonArgs.nSkip);
			args.putInt(FIRSTVIEW_JSONKEY_NAVPOS, jsonArgs.nNav_pos);
			args.putInt(FIRSTVIEW_JSONKEY_NAVSTYLE, jsonArgs.nNav_style);
			args.putInt(FIRSTVIEW_JSONKEY_REOPEN, jsonArgs.nReOpen);
			
		    m_FirstViewFragment = new XlFirstViewFragment(m_MainAC);
		    m_FirstViewFragment.setArguments(args);
		    // The container is looked up by the root view's id, which is why an id is assigned
		    // above. commit() schedules the transaction rather than running it immediately.
		    m_FragmentManager.beginTransaction().add(_rootView.getId(), m_FirstViewFragment, "firstview").commit();

			// Removal comes only after the add, so the queue keeps just the pages not yet shown.
			m_JsonArgsList.remove(jsonArgs);
			return true;
		}
		
		return false;
	}
	
	public static void RemoveFirstView(String _kGroup, int _nReOpen) {

		if(m_MainAC == null)
			return;
		
		if(m_FirstViewFragment != null) {

			m_FragmentManager.beginTransaction().remove(m_FirstViewFragment).commit();
			m_FirstViewFragment = null;
		}
		
		// AddFirstView shows nothing when every queued entry left is skipped today; then this page's
		// group and reopen flag end the activity too.
		if(m_JsonArgsList.size() == 0 || !AddFirstView(m_ParentView)){
			
			finish(_kGroup, _nReOpen);
		}
	}
	
	/**
	 * Delivers RESULT_OK with the group under "group" and the reopen value under "closecmd", then
	 * closes the activity.
	 */
	public static void finish(String _KGroup, int _nReOpen){
		
		if(m_MainAC != null){
			
			if(m_FirstViewFragment != null) {
				
				m_FragmentManager.beginTransaction().remove(m_FirstViewFragment).commit();
				m_FirstViewFragment = null;
			}
			
			Intent resultIntent = new Intent();
			
			resultIntent.putExtra(XlFirstViewAPI.FIRSTVIEW_JSONKEY_GROUP, _KGroup);
			resultIntent.putExtra(XlFirstViewAPI.FIRSTVIEW_FINISH_CLOSECMD, _nReOpen);
			m_MainAC.setResult(Activity.RESULT_OK, resultIntent);
			m_MainAC.finish();
			
			// finish() only schedules the activity's end, so this line still runs. The saved pid
			// is what finishProcess later compares against.
			SavePID(m_MainAC, android.os.Process.myPid());
		}
	}
	
	public static void onDestroy(Activity _ac){
	
		if(_ac != null){
			
			finishProcess(_ac);
		}
	}
	
	static void SavePID(Activity _ac, int _nPID){
		
		if(_ac != null){
			
			SharedPreferences prefs = _ac.getSharedPreferences(STORE_PID, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putInt("pid", _nPID);
			editor.commit();
		}
	}
	
	static int GetPID(Activity _ac){
		
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_PID, Context.MODE_PRIVATE);
		
		return prefs.getInt("pid", 0);
	}
	
	@SuppressLint("InlinedApi")
	
	public static void finishProcess(Activity _ac){
		
		// Kills a process only if its pid equals the stored pid and its name is the package name
		// plus ":xlFirstView". The stored pid is reset to 0 first.
		int nPID = GetPID(_ac);
		String proName =  _ac.getPackageName() + ":xlFirstView";
		Log.d(TAG, "try kill process: " + proName + " pid:" + nPID);
		
		ActivityManager activityMgr = (android.app.ActivityManager) _ac.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessList = activityMgr.getRunningAppProcesses(); 
        
        for(ActivityManager.RunningAppProcessInfo pi : runningProcessList){
        	
        	if(pi.pid != nPID)
        		continue;
        	
        	String currentProcName = pi.processName;
        	if(!TextUtils.isEmpty(currentProcName) && currentProcName.contentEquals(proName)){
        		
        		Log.d(TAG, "finish process: " + proName + " pid:" + nPID);
        		SavePID(_ac, 0);
        		android.os.Process.killProcess(nPID);
        		break;
        	}
        }
	}
	
	public static void OnSaveSkipPage(){
		
		// The key is the group string joined to the id; for example, group "default" with id 3
		// gives "default3". The value is today's day of the year, e.g. 45.
		String kKey = m_kNowGroup + m_nNowGroupID;
		int nValue = getDayOfYear();
		saveSkipPage(m_MainAC, kKey, nValue);
	}
	
	/**
	 * A stored 0 means no mark. A mark equal to today's day means the page is skipped. Any other
	 * mark erases every skip mark in the store, not just this key. For example, a mark of 45 read
	 * on day 46 clears the store and the method returns false.
	 */
	static boolean OnCheckSkiped(Activity _ac, String _kGroup, int _nGroupId){
	
		boolean bSkiped = false;
		String kKey = _kGroup + _nGroupId;
		
		int nValue = getSkipPage(_ac, kKey);
		if(nValue != 0) {
		
			if(nValue == getDayOfYear()){
				
				bSkiped = true;
			}
			else{
				
				clearSkipPage(_ac);
			}
		}
		
		return bSkiped;
	}
	
	// today's day of the year, used as the skip marker
	static int getDayOfYear(){
		
		// DAY_OF_YEAR starts at 1, so a stored mark is never 0, and 0 can mean "not skipped".
		Calendar calendar = Calendar.getInstance();
		int dayofyear = calendar.get(Calendar.DAY_OF_YEAR);
		Log.i(TAG, "dayofyear: " + dayofyear);
		return dayofyear;
	}

	static void  saveSkipPage(Activity _ac, String _kKey, int _nValue){
		
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, android.content.Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(_kKey, _nValue);
		editor.commit();
	}
	
	static int getSkipPage(Activity _ac, String _kKey){
		
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, android.content.Context.MODE_PRIVATE);
		return prefs.getInt(_kKey, 0);
	}
	
	static void removeSkipPage(Activity _ac, String _kKey){
		
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, android.content.Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove(_kKey);
		editor.commit();
	}
	
	/**
	 * Erases every skip mark. The pid lives in a separate preference file, so it is kept.
	 */
	public static void clearSkipPage(Activity _ac){
		
		SharedPreferences prefs = _ac.getSharedPreferences(STORE_NAME, android.content.Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
