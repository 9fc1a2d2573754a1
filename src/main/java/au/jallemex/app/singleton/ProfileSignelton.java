package au.jallemex.app.singleton;

import au.jallemex.app.api.respone.profile.ProfileResponse;

/**
 * Holds the contractor's profile as last loaded, shared by the profile screens, which edit it in
 * place after each change the server accepts.
 */
public enum ProfileSignelton {
    INSTANCE;

    private ProfileResponse profileResponse;

    public ProfileResponse getProfileResponse() {
        return profileResponse;
    }

    public void setProfileResponse(ProfileResponse profileResponse) {
        this.profileResponse = profileResponse;
    }
}
