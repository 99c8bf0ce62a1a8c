/*
 * Wraps a pair of native key handles, one public and one private, that this object owns.
 * publicKey() and privateKey() each return a new AsymmetricKeyImpl view over one of the handles
 * and pass this pair along as the owner. close() releases both handles through WCSPCO1.
 */
package cn.com.brineza.wcspsdk.impl.co1;

import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.impl.base.WCSPCO1;

public class KeyPairImpl extends KeyImpl implements KeyPair {
    @Override
    public AsymmetricKeyImpl publicKey() {
        // A new wrapper is built on every call, holding the public handle's current value. Its
        // length is 0x84 (132) bytes for SM2, and any other algorithm throws.
        return new AsymmetricKeyImpl(publicKeyHandle, "PublicKey", this) {
            @Override
            public int length() {
                switch (algorithm()) {
                    case "SM2":
                        return 0x84;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        }
                ;
    }

    @Override
    public AsymmetricKeyImpl privateKey() {
        // Mirrors publicKey(), but for the private handle: SM2 reports 0x44 (68) bytes, and other
        // algorithms throw.
        return new AsymmetricKeyImpl(privateKeyHandle, "PrivateKey", this) {
            @Override
            public int length() {
                switch (algorithm()) {
                    case "SM2":
                        return 0x44;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        };
    }

    @Override
    public String type() {
        return "KeyPair";
    }

    /**
     * Each handle is closed separately, so a failure on the public one still lets the private one
     * close. Errors are swallowed, and the field is zeroed afterwards so a second close() makes no
     * native call.
     */
    @Override
    public void close() {
        if (0 != publicKeyHandle) {
            try {
                WCSPCO1.WCSP_CO1_CloseHandle(publicKeyHandle);
            } catch (Exception ignored) {
            }
            publicKeyHandle = 0;
        }
        if (0 != privateKeyHandle) {
            try {
                WCSPCO1.WCSP_CO1_CloseHandle(privateKeyHandle);
            } catch (Exception ignored) {
            }
            privateKeyHandle = 0;
        }
    }

    /**
     * Handles come from the caller, and this pair takes over releasing them in close().
     */
    KeyPairImpl(long publicKeyHandle, long privateKeyHandle, String name, String algorithm, AlgorithmParameterSpec algorithmParameter, COServiceImpl coService) {
        super(name, algorithm, algorithmParameter, coService);
        this.publicKeyHandle = publicKeyHandle;
        this.privateKeyHandle = privateKeyHandle;
    }

    /**
     * Zero means the handle is not open or is already closed, which is what close() checks.
     */
    private long publicKeyHandle = 0;
    private long privateKeyHandle = 0;
}
