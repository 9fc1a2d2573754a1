// Stand-in for androidx.credentials' CredentialManagerCallback (sign-in through Play services, not available here).
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
