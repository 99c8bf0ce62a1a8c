/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/base/JNIWCSPCO2, each with the same name and arguments. Those of session
 * keys, digests, MACs and symmetric ciphers are inherited from COCrypto; the asymmetric ciphers and
 * signatures are done by COAsym,
 * format-preserving encryption by COFPE, the file stream contexts by COFile,
 * the CMS messages by COMessage. The arguments are taken in the order impl/base/WCSPCO passes them.
 */
package wcspapi;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final class JNIWCSPCO2 extends COCrypto {

    static int WCSP_CO2_GetDevInfo(long context, String[] manufacturer, String[] issuer, String[] label,
            String[] serialNumber) {
        CODevice device = CODevice.of(context);
        if (null == device)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        // The manufacturer is fixed text in this stub, whereas the native library reports that of
        // the device.
        manufacturer[0] = "WCSP stand-in";
        issuer[0] = device.issuer;
        label[0] = device.kind;
        serialNumber[0] = device.serialNumber;
        return WCSPApi.WCSP_RC_OK;
    }

    static int WCSP_CO2_GenerateRandom(long context, byte[] random) {
        if (null == CODevice.of(context))
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        System.arraycopy(COKey.random(random.length), 0, random, 0, random.length);
        return WCSPApi.WCSP_RC_OK;
    }

    /** SM2 temporary key pairs; EC and RSA ones come through the functions below. */
    static int WCSP_CO2_GenerateTempKeyPair(long context, int algorithm, int usage, long[] keyHandle) {
        if (COKey.WCSP_SGD_SM2 != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(context, null, usage, () -> COKey.generate(algorithm, COKey.CURVES[0]), h -> keyHandle[0] = h);
    }

    static int WCSP_CO2_GenerateTempKeyPairEC(long context, int usage, int ecNameId, long[] keyHandle) {
        return CODevice.make(context, null, usage, () -> COKey.generate(COKey.WCSP_ALG_EC, COKey.CURVES[ecNameId]),
                h -> keyHandle[0] = h);
    }

    static int WCSP_CO2_GenerateTempKeyPairRSA(long context, int usage, int modulusBits, long publicExponent,
            long[] keyHandle) {
        return CODevice.make(context, null, usage, () -> COKey.generateRSA(modulusBits, publicExponent),
                h -> keyHandle[0] = h);
    }

    static int WCSP_CO2_GetKeyPairHandle(long context, String name, int algorithm, int usage, long[] keyHandle) {
        CODevice device = CODevice.of(context);
        if (null == device)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        COKey key;
        try {
            key = device.keyPair(context, name, algorithm, usage);
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
        if (null == key)
            return WCSPApi.WCSP_RC_KEY_NOTFOUND;
        keyHandle[0] = WCSPApi.newHandle(key);
        return WCSPApi.WCSP_RC_OK;
    }

    /** A key pair or secret key of the KM service of the same platform (KMStore), by the KM name type and name. */
    static int WCSP_CO2_GetKeyPairHandleFromKM(long context, int nameType, String name, int version, long[] keyHandle) {
        return KMStore.handleFromKM(context, nameType, name, version, true, keyHandle);
    }

    static int WCSP_CO2_GetSecretKeyHandleFromKM(long context, int nameType, String name, int version, long[] keyHandle) {
        return KMStore.handleFromKM(context, nameType, name, version, false, keyHandle);
    }

    static int WCSP_CO2_GetKMKeyVersion(long context, int[] version) {
        return KMStore.versionOf(context, version);
    }

    static int WCSP_CO2_GetPublicKeyHandleFromData(long context, int algorithm, byte[] publicKeyData, long[] keyHandle) {
        if (COKey.WCSP_SGD_SM2 != algorithm && COKey.WCSP_ALG_EC != algorithm && COKey.WCSP_SGD_RSA != algorithm)
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        return CODevice.make(context, null, 0, () -> COKey.fromPublicKeyData(algorithm, publicKeyData), h -> keyHandle[0] = h);
    }

    static int WCSP_CO2_GetPublicKeyHandleFromCert(long context, byte[] certData, long[] keyHandle) {
        return CODevice.make(context, null, 0, () -> COKey.fromCertificate(certData), h -> keyHandle[0] = h);
    }

    static int WCSP_CO2_GetPublicKeyData(long context, byte[][] publicKeyData) {
        COKey key = WCSPApi.handle(context, COKey.class);
        if (null == key || null == key.keyPair)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        try {
            publicKeyData[0] = key.publicKeyData();
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
        return WCSPApi.WCSP_RC_OK;
    }

    static int WCSP_CO2_CloseHandle(long context) {
        if (null == WCSPApi.handle(context, COKey.class))
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        WCSPApi.closeHandle(context);
        return WCSPApi.WCSP_RC_OK;
    }

    /**
     * Status 1 when the certificate is in its validity period and signed by a trusted certificate:
     * the platform's CA certificate (WCSP_SetHttpsCert) or one kept on the device; 0 otherwise.
     */
    static int WCSP_CO2_ValidateCert(long context, byte[] cert, int[] status) {
        CODevice device = CODevice.of(context);
        if (null == device)
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        X509Certificate certificate;
        try {
            certificate = COKey.certificate(cert);
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        }
        List<byte[]> trusted = new ArrayList<>(device.certificates.values());
        trusted.add(WCSPApi.handle(context, WCSPApi.Service.class).platform.httpsCert);
        status[0] = 0;
        for (byte[] data : trusted) {
            try {
                X509Certificate issuer = COKey.certificate(data);
                if (issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    certificate.checkValidity();
                    certificate.verify(issuer.getPublicKey(), COKey.BC);
                    status[0] = 1;
                    break;
                }
            } catch (Exception notThisOne) {
            }
        }
        return WCSPApi.WCSP_RC_OK;
    }

    /* ---- asymmetric ciphers and signatures (COAsym) ---- */

    static int WCSP_CO2_Encrypt(long hPublicKey, int algorithm, byte[] data, byte[][] pEncData) {
        return call(() -> pEncData[0] = COAsym.encrypt(key(hPublicKey), algorithm, bytes(data)));
    }

    static int WCSP_CO2_Decrypt(long hPrivateKey, int algorithm, byte[] encData, byte[][] pData) {
        return call(() -> pData[0] = COAsym.decrypt(key(hPrivateKey), algorithm, bytes(encData)));
    }

    static int WCSP_CO2_Sign(long hPrivateKey, int algorithm, byte[] data, byte[][] pSignatureData) {
        return call(() -> pSignatureData[0] = COAsym.sign(key(hPrivateKey), algorithm, bytes(data)));
    }

    /** A signature that does not verify answers WCSP_RC_VERIFY_FAILED. */
    static int WCSP_CO2_Verify(long hPublicKey, int algorithm, byte[] data, byte[] signatureData) {
        return call(() -> {
            if (!COAsym.verify(key(hPublicKey), algorithm, bytes(data), bytes(signatureData)))
                throw new Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        });
    }

    static int WCSP_CO2_SignInit(long hPrivateKey, int algorithm, long[] phContext) {
        return call(() -> phContext[0] = WCSPApi.newHandle(new COAsym.Signing(key(hPrivateKey), algorithm)));
    }

    static int WCSP_CO2_SignUpdate(long hContext, byte[] input, int offset, int length) {
        return call(() -> handle(hContext, COAsym.Signing.class).update(input, offset, length));
    }

    static int WCSP_CO2_SignFinal(long hContext, byte[] input, int offset, int length, byte[][] pSignatureData) {
        return call(() -> {
            try {
                COAsym.Signing signing = handle(hContext, COAsym.Signing.class);
                signing.update(bytes(input), offset, length);
                pSignatureData[0] = COAsym.sign(signing.key, signing.algorithm, signing.data.toByteArray());
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    static int WCSP_CO2_VerifyInit(long hPublicKey, int algorithm, long[] phContext) {
        return WCSP_CO2_SignInit(hPublicKey, algorithm, phContext);
    }

    static int WCSP_CO2_VerifyUpdate(long hContext, byte[] input, int offset, int length) {
        return WCSP_CO2_SignUpdate(hContext, input, offset, length);
    }

    static int WCSP_CO2_VerifyFinal(long hContext, byte[] input, int offset, int length, byte[] signatureData) {
        return call(() -> {
            try {
                COAsym.Signing signing = handle(hContext, COAsym.Signing.class);
                signing.update(bytes(input), offset, length);
                if (!COAsym.verify(signing.key, signing.algorithm, signing.data.toByteArray(), bytes(signatureData)))
                    throw new Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    /* ---- key agreement (COAsym.Agreement) ---- */

    private static COKey optionalKey(long hKey) {
        return 0 == hKey ? null : key(hKey);
    }

    /** Starts an agreement as its initiator; the context and the self agreement data come back. */
    static int WCSP_CO2_AgreeSessionKeyInit(long hService, int algorithm, int keyBits, int agreementAlgorithm,
            long hSelfKeyPair, byte[] selfId, long[] phContext, byte[][] pSelfAgreementData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            keyLength(algorithm, keyBits);
            COAsym.Agreement agreement = new COAsym.Agreement(agreementAlgorithm, optionalKey(hSelfKeyPair), bytes(selfId));
            agreement.keyAlgorithm = algorithm;
            agreement.keyBits = keyBits;
            pSelfAgreementData[0] = agreement.selfAgreementData;
            phContext[0] = WCSPApi.newHandle(agreement);
        });
    }

    static int WCSP_CO2_AgreeSessionKeyFinal(long hContext, long hPeerPublicKey, byte[] peerAgreementData, byte[] peerId,
            long[] phSessionKey) {
        return call(() -> {
            try {
                COAsym.Agreement agreement = handle(hContext, COAsym.Agreement.class);
                phSessionKey[0] = newKey(agreement.keyAlgorithm, agreement.agree(agreement.keyBits, optionalKey(hPeerPublicKey),
                        bytes(peerAgreementData), bytes(peerId), true));
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    /** One step, as the responder: the session key and the self agreement data come back. */
    static int WCSP_CO2_AgreeSessionKey(long hService, int algorithm, int keyBits, int agreementAlgorithm, long hSelfKeyPair,
            byte[] selfId, long hPeerPublicKey, byte[] peerAgreementData, byte[] peerId, long[] phSessionKey,
            byte[][] pSelfAgreementData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            keyLength(algorithm, keyBits);
            COAsym.Agreement agreement = new COAsym.Agreement(agreementAlgorithm, optionalKey(hSelfKeyPair), bytes(selfId));
            phSessionKey[0] = newKey(algorithm, agreement.agree(keyBits, optionalKey(hPeerPublicKey), bytes(peerAgreementData),
                    bytes(peerId), false));
            pSelfAgreementData[0] = agreement.selfAgreementData;
        });
    }

    /* ---- transformed short data: decrypted under one key, encrypted under another ---- */

    /** Encrypts or decrypts under a key pair (COAsym) or a secret key (tag 128 bits, no AAD for GCM). */
    static byte[] transform(long hKey, int algorithm, int paddingType, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        COKey key = key(hKey);
        if (null == key.secret)
            return encrypt ? COAsym.encrypt(key, algorithm, data) : COAsym.decrypt(key, algorithm, data);
        return cipher(algorithm, paddingType, key.secret, iv, 128, bytes(null), encrypt).doFinal(data);
    }

    static int WCSP_CO2_TransformEncrypt(long hPublicKey, int algorithm, long hDecKey, int decAlgorithm, byte[] encData,
            byte[][] pEncData) {
        return call(() -> pEncData[0] = transform(hPublicKey, algorithm, 0, null,
                transform(hDecKey, decAlgorithm, 0, null, bytes(encData), false), true));
    }

    static int WCSP_CO2_SymmTransformEncrypt(long hSecretKey, int algorithm, int paddingType, byte[] iv, long hDecKey,
            int decAlgorithm, int decPaddingType, byte[] decIV, byte[] encData, byte[][] pEncData) {
        return call(() -> pEncData[0] = transform(hSecretKey, algorithm, paddingType, iv,
                transform(hDecKey, decAlgorithm, decPaddingType, decIV, bytes(encData), false), true));
    }

    /* ---- format-preserving encryption (COFPE) ---- */

    static int WCSP_CO2_FPE_PhoneEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.phone(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_PhoneDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.phone(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_IdCardEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.idCard(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_IdCardDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.idCard(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_BankCardEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.bankCard(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_BankCardDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.bankCard(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_IPEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.ip(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_IPDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.ip(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_EmailEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.email(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_EmailDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.email(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_StringEncrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.string(key(hSecretKey), style, input, true));
    }

    static int WCSP_CO2_FPE_StringDecrypt(long hSecretKey, int style, String input, String[] pOutput) {
        return call(() -> pOutput[0] = COFPE.string(key(hSecretKey), style, input, false));
    }

    static int WCSP_CO2_FPE_IntegerEncrypt(long hSecretKey, int input, int[] pOutput) {
        return call(() -> pOutput[0] = COFPE.integer(key(hSecretKey), input, true));
    }

    static int WCSP_CO2_FPE_IntegerDecrypt(long hSecretKey, int input, int[] pOutput) {
        return call(() -> pOutput[0] = COFPE.integer(key(hSecretKey), input, false));
    }

    static int WCSP_CO2_FPE_DoubleEncrypt(long hSecretKey, double input, double[] pOutput) {
        return call(() -> pOutput[0] = COFPE.real(key(hSecretKey), input, true));
    }

    static int WCSP_CO2_FPE_DoubleDecrypt(long hSecretKey, double input, double[] pOutput) {
        return call(() -> pOutput[0] = COFPE.real(key(hSecretKey), input, false));
    }

    /* ---- file streams (COFile) ---- */

    static int WCSP_CO2_Stream_EncryptInit(long hKey, int protectionAlgorithm, int keyBits, int workingAlgorithm, long[] phContext) {
        return call(() -> phContext[0] = WCSPApi.newHandle(COFile.encryptor(hKey, protectionAlgorithm, keyBits, workingAlgorithm)));
    }

    /** hKey is the deprotection key, or the service handle: the decryptor takes the key the file names. */
    static int WCSP_CO2_Stream_DecryptInit(long hKey, int deprotectionAlgorithm, int workingAlgorithm, long[] phContext) {
        return call(() -> phContext[0] = WCSPApi.newHandle(COFile.decryptor(hKey)));
    }

    /** hDecKey is the deprotection key, or the service handle: the key the file names. */
    static int WCSP_CO2_Stream_TransformEncryptInit(long hKey, int protectionAlgorithm, long hDecKey, int deprotectionAlgorithm,
            long[] phContext) {
        return call(() -> phContext[0] = WCSPApi.newHandle(COFile.transformer(hKey, protectionAlgorithm, hDecKey, deprotectionAlgorithm)));
    }

    static int WCSP_CO2_Stream_EncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return call(() -> pOutput[0] = handle(hContext, COFile.class).update(input, offset, length));
    }

    static int WCSP_CO2_Stream_EncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return call(() -> {
            try {
                pOutput[0] = handle(hContext, COFile.class).doFinal(bytes(input), offset, length);
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    static int WCSP_CO2_Stream_DecryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_Stream_EncryptUpdate(hContext, input, offset, length, pOutput);
    }

    static int WCSP_CO2_Stream_DecryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_Stream_EncryptFinal(hContext, input, offset, length, pOutput);
    }

    static int WCSP_CO2_Stream_TransformEncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_Stream_EncryptUpdate(hContext, input, offset, length, pOutput);
    }

    static int WCSP_CO2_Stream_TransformEncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_Stream_EncryptFinal(hContext, input, offset, length, pOutput);
    }

    /* ---- CMS messages (COMessage) ---- */

    static int WCSP_CO2_SignMessage(long hPrivateKey, int algorithm, int encapsulated, byte[] message, byte[][] pSignedMessage) {
        return call(() -> pSignedMessage[0] = COMessage.sign(key(hPrivateKey), algorithm, 0 != encapsulated, bytes(message)));
    }

    /** A signature that does not verify answers WCSP_RC_VERIFY_FAILED; an empty message verifies the encapsulated content. */
    static int WCSP_CO2_VerifyMessage(long hService, byte[] message, byte[] signedMessage) {
        return call(() -> {
            CODevice device = CODevice.of(hService);
            if (null == device)
                throw new Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
            if (!COMessage.verify(device, bytes(message), bytes(signedMessage)))
                throw new Fault(WCSPApi.WCSP_RC_VERIFY_FAILED);
        });
    }

    static int WCSP_CO2_EncryptMessage(long hPublicKey, int protectionAlgorithm, int keyBits, int workingAlgorithm, byte[] message,
            byte[][] pEncryptedMessage) {
        return call(() -> pEncryptedMessage[0] = COMessage.encrypt(key(hPublicKey), protectionAlgorithm, keyBits, workingAlgorithm,
                bytes(message)));
    }

    static int WCSP_CO2_DecryptMessage(long hPrivateKey, int deprotectionAlgorithm, int workingAlgorithm, byte[] encryptedMessage,
            byte[][] pMessage) {
        return call(() -> pMessage[0] = COMessage.decrypt(key(hPrivateKey), bytes(encryptedMessage)));
    }
}
