/*
 * Stand-in of the maker's native library libWCSPApi (see README): a key of the CO stand-in,
 * kept by handle (WCSPApi.newHandle) and computed with, never answered from a table.
 */
package wcspapi;

import java.security.KeyPair;

final class COKey {
    /** WCSP algorithm id: WCSP_SGD_SM2, WCSP_ALG_EC, WCSP_SGD_RSA, WCSP_ALG_SM4, WCSP_ALG_AES, WCSP_ALG_3DES, ... */
    final int algorithm;
    /** The key pair, or a public key alone (private part null); null for a secret key. */
    final KeyPair keyPair;
    /** The secret key's bytes; null for an asymmetric key. */
    final byte[] secret;

    COKey(int algorithm, KeyPair keyPair) {
        this.algorithm = algorithm;
        this.keyPair = keyPair;
        this.secret = null;
    }

    COKey(int algorithm, byte[] secret) {
        this.algorithm = algorithm;
        this.keyPair = null;
        this.secret = secret;
    }
}
