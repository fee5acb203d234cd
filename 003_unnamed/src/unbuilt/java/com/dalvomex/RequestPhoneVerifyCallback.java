/*
 * Callback base for phone verification requests; done receives only the exception.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

public abstract class RequestPhoneVerifyCallback extends MLCallback<Void> {
    public abstract void done(MLException e);
}
