/*
 * Static helpers for an Android app's activities: runtime permissions, device identity, memory,
 * storage and network queries, emulator detection, input filters, dialogs and resource lookup by
 * name. Almost every helper is a stateless query on the passed Activity or on the system. A few
 * static fields carry state between calls: the cached device ID, the activity that last asked for
 * permissions, the reflected system-property getter and the last detected emulator marker.
 * checkPermissionGranted must run before onRequestPermissionsResult so that the denial dialog has
 * an activity to show on. isEmulator must run before getEmulator returns anything but an empty
 * string.
 */
package com.dalrovel.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class XlUtil {
	static final String TAG = "XlUtil";
	
	static boolean DEBUG_LOG = false;
	
	/**
	 * Cache for getDeviceID; once non-empty it is returned without recomputing for the life of the
	 * process.
	 */
	static String m_kDeviceID = "";
	
	/**
	 * Tags the request sent by checkPermissionGranted so onRequestPermissionsResult only reacts to
	 * its own results.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 888;
	/**
	 * Set by checkPermissionGranted and read by onRequestPermissionsResult to show the denial
	 * dialog; it keeps the last caller's Activity referenced.
	 */
	static Activity m_CheckPermissionAC;
	
	/**
	 * Values returned by GetNetworkType; mobile subtypes it does not recognise come back as raw
	 * telephony values instead.
	 */
	public static final int NETWORK_UNKNOW = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	
	/**
	 * A null activity yields false. Any result other than SUCCESS, including an out-of-date or
	 * disabled service, also counts as unavailable.
	 */
	public static boolean hasGooglePlayServices(Activity _ac) {
	    boolean result = false;
        if (_ac != null) {
    	    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    	    int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(_ac);
            if (resultCode != ConnectionResult.SUCCESS){
                Log.d(TAG, "No Google Play Service!");
            } else {
                result = true;
            } 
	    }
	    return result;
    }
	
	/**
	 * Below API 23 permissions are granted at install time, so the check short-circuits to true
	 * without asking ContextCompat.
	 */
	public static boolean check_permission(Activity _ac, String _permission) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || 
        				   ContextCompat.checkSelfPermission( _ac, _permission ) == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Stops at the first denied permission and asks again for the whole list, not just the denied
	 * one. The result arrives later through the activity's callback, which must forward it to
	 * onRequestPermissionsResult.
	 */
	public static void checkPermissionGranted(Activity _ac, String... permissions) {
        m_CheckPermissionAC = _ac;
        
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		for (String permission : permissions) {
    			if (ContextCompat.checkSelfPermission(_ac, permission) == PackageManager.PERMISSION_DENIED) {
    				String msg = permission + " Denied! Need User grant permission.";
    				Log.e(TAG, msg);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(_ac, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                    } else {
                        onPermissionErrorDialog(_ac);
                    }
    				
    				return;
    			}
            }
    		Log.d(TAG, _ac.getLocalClassName() + " All permission granted!");
    	}
    }
	
    /**
     * Meant to be called from the activity's own onRequestPermissionsResult, and acts only on
     * REQUEST_CODE_ASK_PERMISSIONS. After the loop, i is the index of the first refused
     * permission; for grants {0, -1} the loop breaks at i = 1 and permissions[1] is logged. An
     * empty grant array, as when the request is interrupted, leaves bAllPass true and shows
     * nothing.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
            	boolean bAllPass = true;
            	int i = 0;
            	
                for (i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        bAllPass = false;
                        break;
                    }
                }
                
                if (!bAllPass) {
                	String msg = permissions[i] + " Denied by User! ";
                	Log.e(TAG, msg);
                	
                	if (m_CheckPermissionAC != null) {
                		onPermissionErrorDialog(m_CheckPermissionAC);
                	}
                }
        }
    }
    
    /**
     * The app can override the message with a string resource named x_permission_msg; if it is
     * absent the id is 0 and the English default stays. The empty title makes GetDialog skip the
     * title, and pressing OK finishes the activity, so the user cannot go on without granting.
     */
    static void onPermissionErrorDialog(final Activity _ac) {
		String msg = "Please agree permissions to continue!";
		
		int nResID = GetResourseIdByName(_ac, "string", "x_permission_msg");
		
		if (nResID != 0) {
			msg = _ac.getResources().getString(nResID);
		}
		
		GetDialog(_ac, "", msg)
		      .setPositiveButton("OK", new DialogInterface.OnClickListener(){  
				@Override  
				public void onClick(DialogInterface dialog, int id) {  
					_ac.finish();  
				}  
				})
			  .show();
	}
    
    /**
     * The string resource must hold an integer orientation constant, for example "1" for portrait
     * or "0" for landscape. If the resource is missing nothing changes, and non-numeric text is
     * ignored silently.
     */
    public static void configRequestedOrientation(Activity _kActivity) {
    	int id = GetResourseIdByName(_kActivity, "string", "screen_orientation");

		if (id != 0) {
			String string = _kActivity.getResources().getString(id);
			try {
				int screen_type = Integer.parseInt(string);
				_kActivity.setRequestedOrientation(screen_type);
			} catch (NumberFormatException e) {}
		}
    }
    
    /**
     * Replaces the locale in the activity's shared Resources configuration, so later resource
     * lookups resolve for the given language code, such as "fr".
     */
    public static void setLanguage(Activity _ac, String _localCode) {
		if (_ac != null) {
			Resources res = _ac.getResources();

			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(_localCode);
			res.updateConfiguration(conf, dm);
		}
	}
    
    /**
     * Reads the hardware address of the interface named wlan0. Bytes are written in hex without
     * zero padding, so bytes 0x0A,0x1B give "a:1b". The loop adds a trailing colon after every
     * byte, and the last character is deleted. If the interface has no address the result is "".
     * If no wlan0 exists or enumeration throws, the fixed fallback at the end is returned.
     */
    public static String getMacAddr() {
    	try {
    		List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
    		for (NetworkInterface nif : all) {
    			if (nif.getName().equalsIgnoreCase("wlan0")) {
    				byte[] macBytes = nif.getHardwareAddress();
    				
    				if (macBytes == null) {
    					return "";
    				}

    				StringBuilder macAddr = new StringBuilder();
    				for (byte b : macBytes) {
    					macAddr.append(Integer.toHexString(b & 0xFF) + ":");
    				}

    				if (macAddr.length() > 0) {
    					macAddr.deleteCharAt(macAddr.length() - 1);
    				}

    				return macAddr.toString();
    			}
    		}

    	} catch (Exception ex) {
    	}
    	return "02:00:00:00:00:00";
    }
    
    /**
     * Built once and cached in m_kDeviceID. It is the build serial, or ANDROID_ID when the serial
     * is "UNKNOWN" and an activity is given, or the MAC address before API 9. "+" and the device
     * model are appended, then every whitespace character becomes an underscore: serial ABC123
     * with model "X 1" gives "ABC123+X_1".
     */
    public static String getDeviceID(Activity _ac) {
    	if (m_kDeviceID == null || m_kDeviceID.isEmpty()) {
    		String uuid = "";
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                uuid = Build.SERIAL;
                
                if (_ac != null && uuid.equalsIgnoreCase("UNKNOWN")) {
                    uuid = Settings.Secure.getString(_ac.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
            } else {
                uuid = XlUtil.getMacAddr();
            }
    		
    		uuid = uuid + "+" + Build.MODEL;
            uuid = uuid.replaceAll("\\s", "_");
            
            m_kDeviceID = uuid;
    	}
		
    	return m_kDeviceID;
    }
    
    /**
     * Seconds since the epoch; integer division drops the milliseconds, so 1700000000999 ms
     * becomes "1700000000".
     */
    public static String getTimeStamp() {
        Long ts = System.currentTimeMillis()/1000;
        return ts.toString();
    }
    
    public static long getTimeStampLong() {
        return System.currentTimeMillis()/1000;
    }
    
    /**
     * Hashes the string's bytes in the platform default charset. Returns 32 lowercase hex digits,
     * or "" if MD5 is unavailable.
     */
    public final static String getMD5(String s) {
    	try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
             
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit bytes, so 0x0A becomes "0a" and every byte contributes exactly
                // two characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
             
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
	}
    
    /**
     * Returns total device RAM in MiB, or 0 for a null activity.
     */
    public static long getMemoryTotal(Activity _ac) {
    	if (_ac == null) {
    		return 0;
    	}
    	
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    
	    long totalMemory = 0l;
	    // MemoryInfo.totalMem exists only from API 16, so older devices report 0. Dividing by
	    // 0x100000 (1048576) turns 3221225472 bytes into 3072.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	        totalMemory = mi.totalMem / 0x100000L;
	    }
	    
	    return totalMemory;
    }
    
    public static long getMemoryAvailable(Activity _ac) {
    	if (_ac == null) {
    		return 0;
    	}
    	
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);

	    // Free system memory in MiB, by the same divisor as getMemoryTotal.
	    long availableMegs = mi.availMem / 0x100000L;
	    return availableMegs;
    }
    
    /**
     * Total PSS of the calling process, reported in kB and divided to MiB, so 204800 kB becomes
     * 200.
     */
    public static long getMemoryUsed() {
	    Debug.MemoryInfo dmi = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(dmi);
	    
	    long total = dmi.getTotalPss();
	    total /= 1024;
	    return total;
    }
    
    /**
     * Total size of the primary external storage volume in MiB. From API 18 the byte count comes
     * directly from StatFs.
     */
    public static long getExternalStorage() {
		 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		 long mega = 0;
         
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		     mega = stat.getTotalBytes()/(1024*1024);
		 } else {
			 // The cast makes the multiplication run in long; with int, 4,000,000 blocks of 4096
			 // bytes would overflow before the division.
			 mega = (long) stat.getBlockCount()*stat.getBlockSize()/(1024*1024);
		 }
		 
		 return mega;
    }
    
    /**
     * Same computation as getExternalStorage but for free space. An IllegalArgumentException from
     * StatFs is logged and 0 is returned.
     */
    public static long getExternalStorageAvailable() {
		 long megaAvailable = 0;
		 
		 try {
			 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			 
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			     megaAvailable = stat.getAvailableBytes()/(1024*1024);
			 } else {
				 megaAvailable = (long) stat.getAvailableBlocks()*stat.getBlockSize()/(1024*1024);
			 }
		 } catch(IllegalArgumentException e) {
			 Log.e(TAG, e.getLocalizedMessage());
		 }
		 
		 return megaAvailable;
    }
    
    /**
     * Looks for an ImageButton with resource name x_back inside the given view and makes it finish
     * the activity; if none is found the view is left unchanged.
     */
    public static void configBackButton(final Activity _kActivity, View _kView) {
    	ImageButton x_back = (ImageButton)_kView.findViewById(GetResourseIdByName(_kActivity, "id", "x_back"));
    	if (x_back != null) {
    		x_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_kActivity.finish();
				}
			});
    	}
    }
    
    /**
     * Hides logo and title and shows an up arrow, using the drawable named x_back_img as its
     * image. If setting the indicator throws, a visible "Back" title is shown instead.
     */
    public static void configActionBar(final Activity _kActivity) {
    	ActionBar actionBar = _kActivity.getActionBar();
    	
    	if (actionBar != null) {
			actionBar.setLogo(null);
			actionBar.setIcon(null);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			try {
				int backImgID = _kActivity.getResources().getIdentifier("x_back_img", 
						  "drawable", _kActivity.getPackageName());
				actionBar.setHomeAsUpIndicator(backImgID);
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
				actionBar.setTitle("Back");
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}
	}
    
    /**
     * Clears the bar's decorations before hiding it. Activities without an action bar are skipped.
     */
    public static void hideActionBar(final Activity _kActivity) {
    	ActionBar actionBar = _kActivity.getActionBar();
    	if (actionBar != null) {
			actionBar.setLogo(null);
			actionBar.setIcon(null);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.hide();
		}
    }
    
    /**
     * Limits account names to 15 characters. The second filter rejects the whole inserted chunk,
     * by returning "", if any character is a control or space, is outside printable ASCII, or is
     * not a letter or digit. Returning null keeps the input as typed, so pasting "ab_c" inserts
     * nothing.
     */
    public static InputFilter[] GetAccountInputFilter() {
		InputFilter[] accountfilters = new InputFilter[2];
		accountfilters[0] = new InputFilter.LengthFilter(15);
		accountfilters[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String s = null;
				for (int i = start; i < end; i++) {
					if ((int) source.charAt(i) <= 32 || (int) source.charAt(i) >= 127  ) {
						return s = "";
					}
					if (!Character.isLetterOrDigit(source.charAt(i))) {
						return s = "";
					}
				}
				return s;
			}
		};
		
		return accountfilters;
	}
    
    /**
     * Limits passwords to 15 characters of printable ASCII other than space (33 to 126). One bad
     * character rejects the whole inserted chunk.
     */
    public static InputFilter[] GetPasswordInputFilter() {
		InputFilter[] passwordfilters = new InputFilter[2];
		passwordfilters[0] = new InputFilter.LengthFilter(15);
		passwordfilters[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String s = null;
				for (int i = start; i < end; i++) {
					if ((int) source.charAt(i) < 33 || (int) source.charAt(i) > 126) {
						return s = "";
					}
				}
				return s;
			}
		};
		
		return passwordfilters;
	}
    
    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the activity's
     * package; callers test for 0 before using the id.
     */
    public static int GetResourseIdByName(Activity _ac, String _group, String _name) {
         return _ac.getResources().getIdentifier(_name, _group, _ac.getPackageName());
    }
    
    /**
     * Resolves against the activity's own package by type and name, the same as the three-argument
     * form.
     */
    public static int GetResourseIdByName(Activity _ac, String _kPackageName, String _kClassName, String _kName) {
         return GetResourseIdByName(_ac, _kClassName, _kName);
    }
    
    /**
     * Finds the named int array by reflection on the app's generated R$styleable class. Returns
     * null if the class or field is missing or any error occurs.
     */
    public static int[] GetStyleableIntArray(Context context, String name) {
        try {
            Field[] fields = Class.forName(context.getPackageName()
                    + ".R$styleable").getFields();
            for (Field f : fields) {
                if (f.getName().equals(name)) {
                    return (int[]) f.get(null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }
    
    /**
     * The builder is themed with the style resource HoloLightDialogTheme and is not cancelable, so
     * it can only be closed through its buttons. Empty title or message strings are left out.
     * Callers add buttons and call show().
     */
    public static AlertDialog.Builder GetDialog(Activity _ac, String _Title, String _Message) {
		// Create alert dialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(_ac,
				GetResourseIdByName(_ac, "style", "HoloLightDialogTheme")));
		alertDialog.setCancelable(false);
		
		if (!_Title.isEmpty()) {
			alertDialog.setTitle(_Title);
		}
		
		if (!_Message.isEmpty()) {
			alertDialog.setMessage(_Message);
		}
		
		return alertDialog;
	}
    
    /**
     * Blocks the calling thread. On interruption it logs and returns early; Thread.sleep clears
     * the interrupt flag when it throws.
     */
    public static void sleep(final long _nMilliseconds) {
    	try {
    		Thread.sleep(_nMilliseconds);
		} catch (InterruptedException e) {
			Log.d(TAG, e.getMessage());
		}
    }
    
    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no launcher
     * activity; in that case only a log line is written. The request code comes back in the
     * caller's onActivityResult.
     */
    public static void openApk(final Activity _kAc, final String _kApkBundleID, final int _nRequestCode) {
        PackageManager manager = _kAc.getPackageManager();
        Intent openActivity = manager.getLaunchIntentForPackage(_kApkBundleID);
        if (openActivity != null) {
            Log.d(TAG, "LaunchIntentForPackage: " + _kApkBundleID);
            _kAc.startActivityForResult(openActivity, _nRequestCode);
        } else {
            Log.d(TAG, "Can't found app: " + _kApkBundleID);
        }
     }
    
    /**
     * Returns NETWORK_WIFI for Wi-Fi and maps mobile subtypes to 2G, 3G or 4G. No activity, no
     * active network, no connection, or another transport such as Ethernet all give
     * NETWORK_UNKNOW.
     */
    public static int GetNetworkType(Activity _ac) {
    	int networkType = NETWORK_UNKNOW;
    	if (_ac != null) {
    		ConnectivityManager cm = (ConnectivityManager)_ac.getSystemService(Context.CONNECTIVITY_SERVICE); 
    		if (cm != null) {
        		NetworkInfo ni = cm.getActiveNetworkInfo();
        		if (ni != null && ni.isConnected()) {
        			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
        				networkType = NETWORK_WIFI;
        			} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
        				// The raw subtype is stored first. Subtypes the switch does not list fall
        				// to default and are returned as that raw TelephonyManager value, not as
        				// one of this class's constants.
        				networkType = ni.getSubtype();
        				
        				switch (networkType) {
					    case TelephonyManager.NETWORK_TYPE_GPRS:
					    case TelephonyManager.NETWORK_TYPE_EDGE:
					    case TelephonyManager.NETWORK_TYPE_CDMA:
					    case TelephonyManager.NETWORK_TYPE_1xRTT:
					    case TelephonyManager.NETWORK_TYPE_IDEN:
					    	networkType = NETWORK_2G;
						    break;
					    case TelephonyManager.NETWORK_TYPE_UMTS:
					    case TelephonyManager.NETWORK_TYPE_EVDO_0:
					    case TelephonyManager.NETWORK_TYPE_EVDO_A:
					    case TelephonyManager.NETWORK_TYPE_HSDPA:
					    case TelephonyManager.NETWORK_TYPE_HSPA:
					    case TelephonyManager.NETWORK_TYPE_HSUPA:
					    case TelephonyManager.NETWORK_TYPE_EVDO_B:
					    case TelephonyManager.NETWORK_TYPE_EHRPD:
					    case TelephonyManager.NETWORK_TYPE_HSPAP:
					    	networkType = NETWORK_3G;
					        break;
					    case TelephonyManager.NETWORK_TYPE_LTE:
					    	networkType = NETWORK_4G;
					    	break;
						default:
							break;
        				}
        			}
        		}
        	}
    	}
    	return networkType;
    }
    
    /**
     * Buckets the current connection's RSSI into levels 0 to 4 (five levels). It stays 0 when
     * there is no activity or Wi-Fi service.
     */
    public static int GetWifiSignalLevel(Activity _ac) {
    	int level = 0;
    	
    	if (_ac != null) {
    		WifiManager wm = (WifiManager)_ac.getSystemService(Context.WIFI_SERVICE);
    		
    		if (wm != null) {
    			WifiInfo wi = wm.getConnectionInfo();  
    			level = WifiManager.calculateSignalLevel(wi.getRssi(), 5);
    		}
    	}
    	
    	return level;
    }
    
    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection and returns the default on
     * any failure. The Method is looked up once with double-checked locking; mSysPropGet is
     * volatile, so a thread that sees it non-null also sees a fully set Method.
     */
    public static String getSysProp(String _kProp, String _kDefValue) {
    	String value = _kDefValue;
        try {
            if (mSysPropGet == null) {
            	synchronized( XlUtil.class ) {
            		if (mSysPropGet == null) {
            			Class<?> cls = Class.forName( "android.os.SystemProperties" );
                        mSysPropGet = cls.getDeclaredMethod(  "get", new Class<?>[] { String.class, String.class } );
                    }
            	}
            }
            value = (String)mSysPropGet.invoke( null, new Object[] {_kProp, _kDefValue } );
        } catch( Throwable e ) {   
        	e.printStackTrace();
        }
        return value;
    }
    
    private static volatile Method mSysPropGet = null;
    
    /**
     * Paths checked by isEmulator. The file name after the last slash becomes the emulator marker
     * reported by getEmulator.
     */
    private static final String[] mEmulatorList = {
    	"/system/bin/nox",
    	"/system/bin/nox-prop",
    	"/system/bin/nox-vbox-sf",
    	
    	"/data/.bluestacks.prop",
    	"/system/bin/bstcmd_shim",
    	"/system/bin/bstfolderd",
    	"/system/bin/bstsyncfs",
    	
    	"/system/bin/microvirtd",
    	"/system/bin/microvirt-prop",
    	
    	"/system/bin/ttVM-prop",
    	"/system/bin/ttVM-vbox-sf",
    	"/system/bin/windroyed",
    	
    	"/system/bin/droid4x",
    	"/system/bin/droid4x-prop",
    	"/system/bin/droid4x-vbox-sf",
    	
    	"/system/bin/androVM-prop",
    	"/system/bin/androVM-vbox-sf",
    	
    	"/system/bin/qemu_props",
    	"/system/lib/libhoudini.so"
    };
    
    /**
     * Empty until isEmulator finds a marker; it holds either the matched file name or "arm".
     */
    private static String m_kEmulator = "";
    
    public static String getEmulator() {
    	return m_kEmulator;
    }
    
    /**
     * Probes each path in order by trying to open it. A successful open, or an IOException whose
     * message contains "(Operation not permitted)", counts as present, since the file exists but
     * cannot be read. The first hit stops the search.
     */
    public static boolean isEmulator() {
    	boolean bRes = false;
    	
    	List<String> elist = new ArrayList<String>(Arrays.asList(mEmulatorList));
    	String efile = "";
    	
    	for (String f : elist) {
    		efile = f;
    		
    	    try {
    	        FileReader file = new FileReader(f);
    	        if(file != null) {
    	            file.close();
    	            bRes = true;
    	            break;
    	        }
    	    } catch (IOException e) {
    	        //open file failed
    	        String cause = e.getMessage();

    	        if(cause != null && cause.contains("(Operation not permitted)"))
    	        {
    	            bRes = true;
    	            break;
    	        }
    	    }
    	    
    	    // Reset at the end of every iteration, so efile keeps a path only when the loop exits
    	    // through a break.
    	    efile = "";
    	}
    	
    	if (bRes) {
    		// Keeps only the file name: "/system/bin/qemu_props" becomes "qemu_props".
    		int nLastIdx = efile.lastIndexOf("/");
    		m_kEmulator = efile.substring(nLastIdx + 1);
    		Log.d(TAG, "Is emulator: "+ m_kEmulator);
    	} else {
            // Fallback check used only when no listed path matched. A /system/lib/arm directory
            // also marks an emulator, with "arm" as the marker.
            final File arm_dir = new File("/system/lib/arm");
            if (arm_dir.isDirectory()) {
                m_kEmulator = "arm";
                Log.d(TAG, "Is emulator: "+ m_kEmulator);
                bRes = true;
            } else {
            	Log.d(TAG, "Is not emulator");
            }
    	}

        return bRes;
    }
    
    /**
     * A null path makes the File constructor throw NullPointerException, which is logged and
     * reported as false.
     */
    public static boolean isFileExist(String _kAbsolutePath) {
    	boolean bExist = false;
    	
	    try {
	        File dir = new File(_kAbsolutePath);
	        bExist = dir.exists();
	        Log.d(TAG, String.format("isFileExist: %s path: %s ", Boolean.toString(bExist), _kAbsolutePath));
	    } catch (NullPointerException e) {
	    	Log.e(TAG, e.getLocalizedMessage());
	    }
	    
	    return bExist;
    }
    
    /**
     * Streams the asset to the destination path in 1 KiB chunks; FileOutputStream creates or
     * truncates the target. Any exception, including a missing asset or an unwritable path, is
     * logged and gives false.
     */
    public static boolean copyAssetsToSDCard (Activity _ac, String _kAssetFile, String _kSDCardPath) {
    	Log.d(TAG, String.format("copyAssets : %s ToSDCard: %s", _kAssetFile, _kSDCardPath));
        boolean bCopied = false;
        
        if (_ac != null) {
            try {
    	        InputStream in = _ac.getAssets().open(_kAssetFile);
    	        OutputStream out = new FileOutputStream(_kSDCardPath);
    			byte[] buffer = new byte[1024];
    			
    			int read;
    			while((read = in.read(buffer)) != -1) {
    				out.write(buffer, 0, read);
    			}
    			
    			in.close();
    			in = null;
    			
    			out.flush();
    			out.close();
    			out = null;
    			
    			bCopied = true;
            }catch(Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        
        return bCopied;
    }
    
    /**
     * The default zone ID such as "UTC", as currently set for this JVM.
     */
    public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}
    
    /**
     * Concatenates the string resources RSA1 to RSA4 in that order, so all four must exist. A null
     * activity gives "".
     */
    public static String getGoogleStoreRSA(Activity _ac) {
    	String RSA = "";
    	
    	if (_ac == null) {
    		return RSA;
    	}
    	
		StringBuilder sbRSA = new StringBuilder();
    	sbRSA.append(_ac.getString(GetResourseIdByName(_ac, "string", "RSA1")));
		sbRSA.append(_ac.getString(GetResourseIdByName(_ac, "string", "RSA2")));
		sbRSA.append(_ac.getString(GetResourseIdByName(_ac, "string", "RSA3")));
		sbRSA.append(_ac.getString(GetResourseIdByName(_ac, "string", "RSA4")));
    	
		return sbRSA.toString();
    }
    
    /**
     * Reads one string entry from the <meta-data> of this app's manifest application element.
     */
    public static String getMetaDataFromApplication(Activity _ac, String _key) {
    	String data = "";
    	
    	ApplicationInfo appInfo= null;
		try {
			appInfo = _ac.getPackageManager().getApplicationInfo(_ac.getPackageName(), PackageManager.GET_META_DATA);
			// Returns null when the key is absent or the manifest declares no metadata, and ""
			// when the package is not found.
			data = appInfo.metaData != null ? appInfo.metaData.getString(_key) : null;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return data;
    }
}
