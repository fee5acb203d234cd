package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * internalDone is a no-op hook. Subclasses override it to receive either a result or an
 * MLException. It is package-private: the SDK calls it, the subclasses in package com.dalvomex
 * override it (final void internalDone) and hand the result on to their done(...).
 */
public abstract class MLCallback<T> {
    // Do nothing. For internal use only.
    void internalDone(T t, MLException e) {
        // do nothing
    }
}
