/*
 * Reports the picked company account by its id and the user's role.
 */
package au.jallemex.app.interfaces;

public interface OnSelectedCompany {
    void onSelectedCompany(int accountID, String role);
}
