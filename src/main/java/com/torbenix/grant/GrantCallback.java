/*
 * Receives the outcome for one permission name: granted, denied, or denied with never-ask.
 */
package com.torbenix.grant;

public interface GrantCallback {
    void onGranted(String name);

    void onDeny(String name);

    void onDenyNeverAsk(String name);
}
