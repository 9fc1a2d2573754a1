// Stand-in for androidx.credentials' GetCredentialCancellationException (sign-in through Play services, not available here): the user cancelled.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage);
    }
}
