/*
 * Base for CO objects, holding the algorithm name, the owning COServiceImpl and a parameter that
 * is set later through parameter(...). On finalization it calls close() unless the service's state
 * keeper reports that finalization has already happened, and then closes the keeper.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COObject;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;

/**
 * Definition of class COObjectImpl
 */
abstract class COObjectImpl implements COObject {

    @Override
    public String algorithm() {
        return algorithm;
    }

    @Override
    public AlgorithmParameterSpec parameter() {
        return parameter;
    }

    @Override
    public COServiceImpl service() {
        return coService;
    }

    @Override
    public void close() {}

    //----------------------------------------------------------------

    @Override
    protected void finalize() throws Throwable {

        // The keeper is taken before close() runs and is released in the finally block whether
        // close() succeeds or throws.
        ServiceImpl.StateKeeper keeper = coService.keepState();
        Throwable e = null;
        try {
            if (!keeper.hasFinalized())
                this.close();
        } catch (Throwable e0) {
            // Records the failure so the finally block can attach a keeper close error to it as
            // suppressed instead of replacing it.
            throw e = e0;
        } finally {
            if (null != keeper) {
                if (null != e) {
                    try {
                        keeper.close();
                    } catch (Throwable e0) {
                        e.addSuppressed(e0);
                    }
                } else {
                    keeper.close();
                }
            }
        }
    }

    //----------------------------------------------------------------

    // 判定需要裁剪
    static boolean needTrunc(int totalLength, int needLength) {
        // True when needLength is below half of totalLength: totalLength 100 gives 50, so
        // needLength 49 yields true and 50 yields false.
        return (totalLength >> 1) > needLength;
    }

    //----------------------------------------------------------------

    COObjectImpl(String algorithm, COServiceImpl coService) {
        this.algorithm = algorithm;
        this.coService = coService;
    }

    //----------------------------------------------------------------

    void parameter(AlgorithmParameterSpec parameter) {
        this.parameter = parameter;
    }

    //----------------------------------------------------------------

    private final String algorithm;

    private final COServiceImpl coService;

    /**
     * Not final: it is null until an init path calls parameter(...).
     */
    private AlgorithmParameterSpec parameter;
}
