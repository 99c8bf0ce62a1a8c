/*
 * Checks session key agreement through COService: two parties that exchange agreement data must
 * hold keys that work together, and a third party must not. sameKey judges this by encrypting the
 * fixed DATA with SM4_ECB under one key and decrypting under the other. The tests cover ephemeral
 * DHE and ECDHE, static ECDH with temporary EC pairs, and the two-step SM2 exchange with
 * identities.
 */
package cn.com.brineza.wcspsdk.impl.co;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.brineza.wcspsdk.baseservice.co.BlockPaddingParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyAgreementParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKeyAgreement;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Session key agreement through COService: both sides reach the same key. */
class COKeyAgreementTest extends COServiceTestBase {
    /**
     * 48 bytes is three SM4 blocks, so ECB with NoPadding takes it unchanged.
     */
    private static final byte[] DATA = COSessionKeysTest.random(48);

    /** Data encrypted under a decrypts under b to the same data. */
    private boolean sameKey(SessionKey a, SessionKey b) throws Exception {
        BlockPaddingParameterSpec noPadding = new BlockPaddingParameterSpec("NoPadding");
        return Arrays.equals(DATA, co.decryptShortData(b, "SM4_ECB", noPadding, co.encryptShortData(a, "SM4_ECB", noPadding, DATA)));
    }

    private SessionKeyAgreement agreement(String algorithm, KeyAgreementParameterSpec parameter) throws Exception {
        // Every agreement here yields an SM4 session key.
        return co.getSessionKeyAgreement("SM4", null, algorithm, parameter);
    }

    @ParameterizedTest
    @ValueSource(strings = {"DHE", "ECDHE"})
    void agreesOnEphemeralKeys(String algorithm) throws Exception {
        SessionKeyAgreement a = agreement(algorithm, null), b = agreement(algorithm, null), c = agreement(algorithm, null);
        // Each side combines its own fresh secret with the other side's agreement data.
        SessionKey keyA = a.agreeSessionKey(b.selfAgreementData()), keyB = b.agreeSessionKey(a.selfAgreementData());
        assertTrue(sameKey(keyA, keyB));
        // c uses b's data but its own secret, so its key must differ from A's.
        assertFalse(sameKey(keyA, c.agreeSessionKey(b.selfAgreementData())));
    }

    @Test
    void agreesOnECDHKeys() throws Exception {
        KeyPair pairA = co.generateTempKeyPair("EC", COAsymmetricTest.parameter("EC"), "ENC"),
                pairB = co.generateTempKeyPair("EC", COAsymmetricTest.parameter("EC"), "ENC"),
                pairC = co.generateTempKeyPair("EC", COAsymmetricTest.parameter("EC"), "ENC");
        // A gets B's public key when agreeing; B gets A's public key in the parameter spec, so its
        // agreeSessionKey takes no arguments.
        SessionKey keyA = agreement("ECDH", new KeyAgreementParameterSpec(pairA)).agreeSessionKey(pairB.publicKey());
        SessionKey keyB = agreement("ECDH", new KeyAgreementParameterSpec(pairB, null, pairA.publicKey(), null, null)).agreeSessionKey();
        assertTrue(sameKey(keyA, keyB));
        assertFalse(sameKey(keyA, agreement("ECDH", new KeyAgreementParameterSpec(pairC)).agreeSessionKey(pairB.publicKey())));
    }

    @Test
    void agreesOnSM2Keys() throws Exception {
        KeyPair pairA = co.generateTempKeyPair("SM2", null, "ENC"), pairB = co.generateTempKeyPair("SM2", null, "ENC");
        byte[] idA = "alice@example".getBytes(StandardCharsets.UTF_8), idB = "bob@example".getBytes(StandardCharsets.UTF_8);
        // A starts (initiator); B answers in one step with A's data (responder); A finishes with B's
        SessionKeyAgreement a = agreement("SM2_2", new KeyAgreementParameterSpec(pairA, idA));
        // The responder's spec holds A's public key, agreement data and ID, so b agrees with no
        // arguments; A then finishes with B's public key, agreement data and ID.
        SessionKeyAgreement b = agreement("SM2_2", new KeyAgreementParameterSpec(pairB, idB, pairA.publicKey(), a.selfAgreementData(), idA));
        SessionKey keyB = b.agreeSessionKey();
        assertTrue(sameKey(a.agreeSessionKey(pairB.publicKey(), b.selfAgreementData(), idB), keyB));

        // Negative case: A finishes with its own ID idA where B's ID is expected, so the two keys
        // must not match.
        SessionKeyAgreement wrongId = agreement("SM2_2", new KeyAgreementParameterSpec(pairA, idA));
        SessionKeyAgreement b2 = agreement("SM2_2", new KeyAgreementParameterSpec(pairB, idB, pairA.publicKey(), wrongId.selfAgreementData(), idA));
        assertFalse(sameKey(wrongId.agreeSessionKey(pairB.publicKey(), b2.selfAgreementData(), idA), b2.agreeSessionKey()));
    }
}
