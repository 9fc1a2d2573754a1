// Stand-in for Twilio Voice's registration error.
package com.twilio.voice;

/**
 * In this stub it extends Exception directly; Twilio's RegistrationException extends its
 * VoiceException.
 */
public class RegistrationException extends Exception {
    private final int errorCode;

    public RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
