// Stand-in for AppsFlyer's properties class: only the email hashing type.
package com.appsflyer;

public class AppsFlyerProperties {
    public enum EmailsCryptType {
        MD5
    }
}
