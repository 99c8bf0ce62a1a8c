/*
 * Stand-in of the maker's native library libWCSPApi (see README): the Java side of the JNI
 * functions of impl/base/JNIWCSPCO2, each with the same name and arguments. Those of session
 * keys, digests, MACs and symmetric ciphers are inherited from COCrypto. The arguments are taken
 * in the order impl/base/WCSPCO passes them.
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
    static int WCSP_CO2_GetKeyPairHandleFromKM(long context, int keyType, String keyName, int keyIndex, long[] keyHandle) {
        return KMStore.handleFromKM(context, keyType, keyName, keyIndex, true, keyHandle);
    }

    static int WCSP_CO2_GetSecretKeyHandleFromKM(long context, int keyBits, String keyName, int keyType, long[] keyHandle) {
        return KMStore.handleFromKM(context, keyBits, keyName, keyType, false, keyHandle);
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
}
