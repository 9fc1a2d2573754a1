// Stand-in for Amplify (AWS Cognito sign-in and S3 storage are services that can't be had here).
package com.amplifyframework;

public class AmplifyException extends Exception {
    public AmplifyException(String message, String recoverySuggestion) {
        super(message + " " + recoverySuggestion);
    }
}
