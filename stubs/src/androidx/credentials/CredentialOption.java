// Stand-in for androidx.credentials' CredentialOption (sign-in through Play services, not available here): a kind of credential asked for.
package androidx.credentials;

public abstract class CredentialOption {
}
