/*
 * Base for keys backed by a native handle, holding that handle together with the usage, name,
 * algorithm and owning service given at construction. close and remove each release the handle
 * once and set it to 0. close swallows native errors, while remove lets them reach the caller.
 */
package cn.com.brineza.wcspsdk.impl.co;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO;

public abstract class KeyImpl implements Key {

    @Override
    public String usage() {
        return usage;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String algorithm() {
        return algorithm;
    }

    @Override
    public COServiceImpl service() {
        return coService;
    }

    @Override
    public void close() {
        // Zero marks a released handle, so repeated calls do nothing.
        if (0 != handle) {
            try {
                WCSPCO.WCSP_CO_CloseHandle(handle);
            } catch (Exception e) {
                // ignored
            }
            handle = 0;
        }
    }

    @Override
    protected void finalize() {
        // Skips closing when the owning service's StateKeeper reports that the service has already
        // been finalized.
        try (ServiceImpl.StateKeeper keeper = coService.keepState()) {
            if (keeper.hasFinalized())
                return;
            close();
        }
    }

    KeyImpl(long handle, String usage, String name, String algorithm, COServiceImpl coService) {
        this.handle = handle;
        this.usage = usage;
        this.name = name;
        this.algorithm = algorithm;
        this.coService = coService;
    }

    long handle() {
        return handle;
    }

    void remove() throws WCSPException {
        if (0 != handle) {
            try {
                WCSPCO.WCSP_CO_CloseHandle(handle);
            } finally {
                // Cleared even when the native close fails, so the handle is never released twice.
                handle = 0;
            }
        }
    }

    /**
     * Not final because close and remove set it to 0.
     */
    private long handle;
    private final String usage;
    private final String name;
    private final String algorithm;
    private final COServiceImpl coService;
}
