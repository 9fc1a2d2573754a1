/*
 * Reports the chosen account type, or the username and password for a password reset.
 */
package au.jallemex.app.interfaces;

public interface OnSelectAccount {
    void selectAccount(String account_type);

    void selectAccountForResetPassword(String email_username, String password);
}
