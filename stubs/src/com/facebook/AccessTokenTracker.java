// Stand-in for the Facebook SDK's AccessTokenTracker (Facebook login, not available here): no token ever changes, so it never fires.
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
