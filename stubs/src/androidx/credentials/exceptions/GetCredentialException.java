// Stand-in for androidx.credentials' GetCredentialException (sign-in through Play services, not available here).
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String type, CharSequence errorMessage) {
        super(type + ": " + errorMessage);
    }
}
