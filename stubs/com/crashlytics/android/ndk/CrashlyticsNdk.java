// Stand-in for Crashlytics' native-crash kit: only a kit handed to Fabric.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
