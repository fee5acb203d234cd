package com.dalvomex;

import com.dalvomex.external.social.common.AnonymousProvider;

/**
 * Gives access to the anonymous login provider, which becomes known to MLUser when this class
 * loads.
 */
public final class MLAnonymousUtils {

    private static AnonymousProvider provider;

    static {
        // Runs once at class load, when provider is still null, so exactly one provider is
        // created. It is registered before any login can use its auth type.
        if (provider == null) {
            provider = new AnonymousProvider();
        }
        MLUser.registerAuthenticationProvider(provider);
    }

    private MLAnonymousUtils() {
        // do nothing.
    }

    /**
     * Creates a user of the given subclass with the anonymous auth data.
     * 
     * @param subClass
     *            MLUser
     */
    static <T extends MLUser> void lazyLogIn(Class<T> subClass) {
        MLUser.logInLazyUser(subClass, provider.getAuthType(), provider.getAuthData());
    }

    /**
     * Creates an anonymous user and logs in.
     * 
     * @param loginCallback
     *            A callback which will be called when the works of logging in is finished.
     */
    public static void loginInBackground(LogInCallback loginCallback) {
        MLUserManager.logInWithProviderInBackground(provider.getAuthType(), loginCallback);
    }

    /**
     * Dose this MLUser Authorized By Anonymous.
     * 
     * @param user
     *            MLUser.
     * @return
     *         Boolean.
     */
    public static boolean isLinked(MLUser user) {
        // A user counts as anonymous when its auth data keys include the anonymous provider's auth
        // type.
        return user.getLinkedServiceNames().contains(provider.getAuthType());
    }

}
