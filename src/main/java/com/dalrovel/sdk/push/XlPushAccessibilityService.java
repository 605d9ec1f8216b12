package com.dalrovel.sdk.push;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/**
 * Tracks which package owns the foreground window and starts the push service on connect and on
 * every accessibility event.
 */
public class XlPushAccessibilityService extends AccessibilityService {
    static final String TAG = "XlPushAccessibilityService"; 

    static String m_kForegroundPackageName = "";

    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");

        XlPushMgr.startPushService(getApplicationContext(), "xlPushMgr_intent_action_SHOWEVENTS"); 
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        processAccessibilityEnvent(event);
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Returns START_STICKY_COMPATIBILITY from onStartCommand without calling the superclass.
        return START_STICKY_COMPATIBILITY;
    }

    private void processAccessibilityEnvent(final AccessibilityEvent _event) {
        int nEventType = _event.getEventType();

        final String eventText = AccessibilityEvent.eventTypeToString(nEventType);
        Log.d(TAG, eventText);

        // Runs on every event type, not only on window changes.
        XlPushMgr.startPushService(getApplicationContext()); 

        switch (nEventType) {
            // remember which package currently owns the foreground window
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if(_event.getPackageName() != null)
                {
                    m_kForegroundPackageName = _event.getPackageName().toString();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares against the last package seen in a window-state change. It is empty until the first
     * such event, and a null argument throws.
     */
    public static boolean isForeground(String _packageName) {
        return _packageName.equals(m_kForegroundPackageName);
    }

    public static boolean isAccessibilitySettingsOn(Context _context) {
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    _context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        // A missing setting leaves the value at 0, which is treated as off.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    _context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                // The setting lists "package/class" names split by ':'; this is a case-insensitive
                // match on the package part of each entry.
                return (":" + settingValue.toLowerCase()).contains(":" + _context.getPackageName().toLowerCase() + "/");
            }
        }

        return false;
    }

    /**
     * Opens the system accessibility settings unless this app's service is already enabled.
     */
    public static void openAccessibilitySettings(Context _context) {
        if(isAccessibilitySettingsOn(_context) == false) {
            _context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); 
        } else {
            Log.d(TAG, "Accessibility Setting is ON!"); 
        }
    }
}
