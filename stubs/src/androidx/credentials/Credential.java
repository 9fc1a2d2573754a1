// Stand-in for androidx.credentials' Credential (sign-in through Play services, not available here).
package androidx.credentials;

public abstract class Credential {
}
