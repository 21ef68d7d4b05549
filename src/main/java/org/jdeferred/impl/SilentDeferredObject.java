package org.jdeferred.impl;

import org.jdeferred.Deferred;

/**
 * A DeferredObject that ignores a resolve, reject or progress once it is no longer pending, where
 * DeferredObject would throw. The first outcome wins, so several sources may race to finish it.
 */
public class SilentDeferredObject<D, F, P> extends DeferredObject<D, F, P> {
    @Override
    public synchronized Deferred<D, F, P> resolve(D resolve) {
        if (isPending())
            super.resolve(resolve);
        return this;
    }

    @Override
    public synchronized Deferred<D, F, P> reject(F reject) {
        if (isPending())
            super.reject(reject);
        return this;
    }

    @Override
    public synchronized Deferred<D, F, P> notify(P progress) {
        if (isPending())
            super.notify(progress);
        return this;
    }
}
