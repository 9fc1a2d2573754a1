// Stand-in for Twilio Voice (a native library and an online service): registration always fails.
package com.twilio.voice;

public class Voice {
    public enum RegistrationChannel {FCM}

    public static void register(String accessToken, RegistrationChannel channel, String fcmToken, RegistrationListener listener) {
        listener.onError(new RegistrationException(31000, "Twilio Voice is not available"), accessToken, fcmToken);
    }

    public static void unregister(String accessToken, RegistrationChannel channel, String fcmToken, UnregistrationListener listener) {
        listener.onError(new RegistrationException(31000, "Twilio Voice is not available"), accessToken, fcmToken);
    }
}
