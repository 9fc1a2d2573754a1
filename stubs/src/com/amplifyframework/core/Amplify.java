// Stand-in for Amplify: keeps the plugins it is given; Auth answers that nobody is signed in.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;

import java.util.ArrayList;
import java.util.List;

public final class Amplify {
    private static final List<Object> plugins = new ArrayList<>();
    private static boolean configured;

    public static final AuthCategory Auth = new AuthCategory();

    public static void addPlugin(Object plugin) throws AmplifyException {
        if (configured) {
            throw new AmplifyException("Plugins must be added before configure.", "Add plugins first.");
        }
        plugins.add(plugin);
    }

    public static void configure(Context context) throws AmplifyException {
        if (configured) {
            throw new AmplifyException("Amplify has already been configured.", "Configure it once.");
        }
        // Unlike Amplify, no configuration is read here.
        configured = true;
    }

    public static final class AuthCategory {
        public void fetchAuthSession(Object options, Consumer<AuthSession> onSuccess, Consumer<Exception> onError) {
            // Unlike Amplify, which asks its auth plugin, options are ignored and every session is
            // signed out.
            onSuccess.accept(new AuthSession(false));
        }
    }

    public static final class AuthSession {
        private final boolean signedIn;

        AuthSession(boolean signedIn) {
            this.signedIn = signedIn;
        }

        public boolean isSignedIn() {
            return signedIn;
        }

        @Override
        public String toString() {
            return "AuthSession{isSignedIn=" + signedIn + "}";
        }
    }
}
