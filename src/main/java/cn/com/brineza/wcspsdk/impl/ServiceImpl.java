/*
 * Base for the crypto services that run on a PlatformImpl. Each service fetches its native service
 * handle lazily from the platform handle via WCSP_GetService and caches it. Both the fetch and
 * StateKeeper hold the platform's shared state lock in read mode. A subclass wraps an operation in
 * try (StateKeeper k = keepState()) so the platform state stays fixed until the block ends.
 */
package cn.com.brineza.wcspsdk.impl;

import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.impl.base.WCSP;

public abstract class ServiceImpl implements CryptoService {
    /**
     * 在声明了 {@code StateKeeper} 的范围内，对象的状态不会发生变化。
     */
    public class StateKeeper implements AutoCloseable {
        /**
         * True while this keeper holds the read lock, so the unlock in close runs at most once.
         */
        private boolean locked;

        /**
        * <B>方法名称：</B>hasFinalized <BR>
        * <B>概要说明：</B>是否已结束 <BR>
        * @return 返回是否已结束
        */
        public boolean hasFinalized() {
            // Checks the platform handle, not this service's cached handle; zero means the
            // platform has no live native session.
            return 0 == ServiceImpl.this.platform.handle();
        }

        /**
         * Private, so keepState is the only way to get one, and the lock is taken before the
         * keeper is returned.
         */
        private StateKeeper() {
            ServiceImpl.this.platform.stateLock().readLock().lock();
            locked = true;
        }

        /**
         * 释放状态锁
         */
        @Override
        public void close() {
            // The guard lets close run from both an explicit close and finalize without a second
            // unlock.
            if (locked) {
                locked = false;
                ServiceImpl.this.platform.stateLock().readLock().unlock();
            }
        }

        /**
         * Releases the lock if the keeper is collected without close having been called.
         */
        @Override
        protected void finalize() {
            close();
        }
    }

    /**
     * Passed to WCSP_GetService as the type ID that picks which native service to fetch.
     */
    private final int serviceId;
    private final String type;
    private final PlatformImpl platform;
    /**
     * Zero means not yet fetched; handle() fills it once and reuses it afterwards.
     */
    private long handle;

    @Override
    public String type() {
        return type;
    }

    @Override
    public PlatformImpl platform() {
        return platform;
    }

    protected ServiceImpl(int serviceId, String type, PlatformImpl platform) {
        this.serviceId = serviceId;
        this.type = type;
        this.platform = platform;
    }

    /**
     * 通过 {@link AutoCloseable} 的语义保持状态，
     * 在声明了  {@code StateKeeper} 的范围内对象的状态不会发生变化
     */
    protected StateKeeper keepState() {
        return new StateKeeper();
    }

    protected long handle() throws WCSPException {
        // The unsynchronized check skips locking once a handle is cached.
        if (0 == handle) {
            synchronized (this) {
                // Rechecked under the monitor so two threads that both saw zero fetch the handle
                // only once.
                if (0 == handle) {
                    // Holding the read lock keeps the platform handle from changing between the
                    // zero check and the native call.
                    platform.stateLock().readLock().lock();
                    try {
                        if (0 == platform.handle()) {
                            throw new IllegalStateException("CryptoServicePlatform object has not been initialized");
                        }
                        // A one-element array serves as the out-parameter; if the call leaves it
                        // zero, nothing is cached and the next call tries again.
                        final long[] phHandle = {0};
                        WCSP.WCSP_GetService(platform.handle(), serviceId, phHandle);
                        handle = phHandle[0];
                    }
                    finally {
                        // In finally so the lock is released even when the uninitialized-platform
                        // exception is thrown.
                        platform.stateLock().readLock().unlock();
                    }
                }
            }
        }
        return handle;
    }
}
