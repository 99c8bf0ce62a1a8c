/*
 * Wraps a native asymmetric key handle that belongs to a key pair and serves as both public and
 * private key. Naming, algorithm, parameter and service queries are answered by the owning
 * KeyPairImpl, while key data is exported from the handle.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

/**
 * Definition of class AsymmetricKeyImpl
 */
abstract class AsymmetricKeyImpl implements PublicKey, PrivateKey {

    /**
     * Exports public key data through the handle even when the object is used as a PrivateKey.
     */
    @Override
    public byte[] getKeyData() throws WCSPException {

        // 输出缓冲区
        byte[][] pPublicKeyData = new byte[][]{null};

        // CO服务 - 导出公钥数据
        WCSPCO1.WCSP_CO1_ExportPublicKey(handle, pPublicKeyData);

        // 返回
        return pPublicKeyData[0];
    }

    @Override
    public String name() {
        return keyPair.name();
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public String algorithm() {
        return keyPair.algorithm();
    }

    @Override
    public AlgorithmParameterSpec algorithmParameter() {
        return keyPair.algorithmParameter();
    }

    @Override
    public COServiceImpl service() {
        return keyPair.service();
    }

    /**
     * Does nothing; the handle field is final and is not cleared here.
     */
    @Override
    public void close() {}

    //----------------------------------------------------------------

    AsymmetricKeyImpl(long handle, String type, KeyPairImpl keyPair) {
        this.handle = handle;
        this.type = type;
        this.keyPair = keyPair;
    }

    //----------------------------------------------------------------

    long handle() throws WCSPException {
        // Returns the stored handle unchanged; CipherImpl borrows it as its cipher key handle and
        // leaves it open in its own close().
        return this.handle;
    }

    //----------------------------------------------------------------

    private final long handle;

    private final String type;

    private final KeyPairImpl keyPair;
}
