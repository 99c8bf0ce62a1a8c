/*
 * Base for crypto services that fetches a native service handle from a PlatformImpl and keeps work
 * consistent with the platform's lifetime. The constructor and each StateKeeper hold the
 * platform's read lock, and construction throws IllegalStateException when the platform handle is
 * 0. keepState() returns a StateKeeper that holds the lock until close(), so it fits
 * try-with-resources.
 */
package cn.com.brineza.wcspsdk.impl;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.WCSP;

public abstract class ServiceImpl implements CryptoService {
    private final long handle;
    private final String type;
    private final PlatformImpl platform;

    /**
     * Clearing locked before unlocking means close() releases the read lock at most once, so
     * finalize() after an explicit close does nothing.
     */
    public class StateKeeper implements AutoCloseable {
        private boolean locked;

        // 平台句柄为0时表示平台已经结束
        public boolean hasFinalized() {
            return 0 == platform.handle();
        }

        // 释放读访问锁
        @Override
        public void close() {
            if (locked) {
                locked = false;
                platform.stateLock().readLock().unlock();
            }
        }

        @Override
        protected void finalize() {
            close();
        }

        private StateKeeper() {
            platform.stateLock().readLock().lock();
            locked = true;
        }
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public PlatformImpl platform() {
        return platform;
    }

    protected ServiceImpl(int serviceId, String type, PlatformImpl platform) throws WCSPException {
        platform.stateLock().readLock().lock();
        try {
            if (0 == platform.handle()) {
                throw new IllegalStateException("CryptoServicePlatform object has been finished");
            } else {
                // One-element array used as an out-parameter and read at index 0. The lock stays
                // held from the handle check through this call, and the finally releases it even
                // when an exception escapes.
                long[] phHandle = {0};
                WCSP.WCSP_GetService(platform.handle(), serviceId, phHandle);
                this.handle = phHandle[0];
                this.type = type;
                this.platform = platform;
            }
        } finally {
            platform.stateLock().readLock().unlock();
        }
    }

    protected StateKeeper keepState() {
        return new StateKeeper();
    }

    protected long handle() {
        return handle;
    }
}
