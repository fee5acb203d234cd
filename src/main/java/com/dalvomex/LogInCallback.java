package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback for when you want to log in a user.
 *
 */

public abstract class LogInCallback<T extends AbstractUser> extends MLCallback<T> {

    public LogInCallback() {

    }

    /**
     * Override this function with the code you want to run after the log in is complete.
     *
     * @param user The user that logged in, or null if it did not succeed.
     * @param e    The exception raised by the log in, or null if it succeeded.
     */
    public abstract void done(T user, MLException e);

    public final void deliverResult(T user, MLException e) {
        done(user, e);
    }

    /**
     * The result is the logged-in user (an MLUser or an MLPassport), or null with the exception.
     */
    @Override
    final void internalDone(T result, MLException e) {
        deliverResult(result, e);
    }
}
