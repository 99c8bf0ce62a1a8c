/*
 * Declares package-private SM2 encryption entry points keyed by a PublicKey, in four overloads
 * that take text or bytes and return either hex text or raw bytes; the class cannot be
 * instantiated.
 */
package cn.com.brineza.wcspsdk.util;

import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;

public final class CipherUtils {

    static String sm2EncryptHex(PublicKey pubEncKey, String data) {
        throw new UnsupportedOperationException();
    }

    static String sm2EncryptHex(PublicKey pubEncKey, byte[] date) {
        throw new UnsupportedOperationException();
    }

    static byte[] sm2Encrypt(PublicKey pubEncKey, String data) {
        throw new UnsupportedOperationException();
    }

    static byte[] sm2Encrypt(PublicKey pubEncKey, byte[] date) {
        throw new UnsupportedOperationException();
    }

    private CipherUtils() {
    }
}
