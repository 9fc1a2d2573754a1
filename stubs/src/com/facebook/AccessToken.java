// Stand-in for the Facebook SDK's AccessToken (Facebook login, not available here): none is ever issued.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }
}
