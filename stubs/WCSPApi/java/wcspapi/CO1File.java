/*
 * Stand-in of the maker's native library libWCSPApi (see README): the file streams of the CO1
 * service (WCSP_CO_Stream_*). A file is a header and the data in SM4_CBC (PKCS#7) under a random
 * session key. The header names the key that protects the session key, so that the device can
 * decrypt with no key given: kind 1, an SM2 public key X|Y[64], the SM2_3 cipher (C1C3C2) of the
 * session key and the IV; kind 2, the check value (SM4_ECB of a zero block, 8 bytes) of an SM4 key,
 * the session key under it in SM4_ECB and the IV. Decryption takes an SM2 key pair kept on the
 * device, or an SM4 key of the same platform whose handle is open. Transformation re-wraps the
 * session key under another key and passes the data through.
 */
package wcspapi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

final class CO1File implements COCrypto.Context {
    private static final int SM2_HEADER = 1 + 64 + 113 + 16, SM4_HEADER = 1 + 8 + 16 + 16;

    private final CODevice device;
    /** The key handle a transformation re-wraps under; 0 when decrypting or encrypting. */
    private final long hTransformKey;
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    /** The header still to give out (encryption), and the cipher of the data once the header is known. */
    private byte[] header;
    private Cipher cipher;
    /** A transformation past the header: the data passes as it is. */
    private boolean passing;

    private CO1File(CODevice device, long hTransformKey) {
        this.device = device;
        this.hTransformKey = hTransformKey;
    }

    private static COCrypto.Fault fault(int rc) {
        return new COCrypto.Fault(rc);
    }

    /** SM4_CBC with PKCS#7 of COCrypto under the session key. */
    private static Cipher sm4(byte[] session, byte[] iv, boolean encrypt) {
        long hKey = COCrypto.newKey(JNIWCSPCO.SM4, session);
        long[] context = { 0L };
        try {
            int rc = encrypt ? COCrypto.WCSP_CO2_SymmEncryptInit(hKey, JNIWCSPCO.SM4_CBC, 0, iv, context)
                    : COCrypto.WCSP_CO2_SymmDecryptInit(hKey, JNIWCSPCO.SM4_CBC, 0, iv, context);
            if (WCSPApi.WCSP_RC_OK != rc)
                throw fault(rc);
            Cipher cipher = WCSPApi.handle(context[0], Cipher.class);
            WCSPApi.closeHandle(context[0]);
            return cipher;
        } finally {
            WCSPApi.closeHandle(hKey);
        }
    }

    /** SM4_ECB without padding under a key handle. */
    private static byte[] ecb(long hKey, byte[] data, boolean encrypt) {
        byte[][] out = { null };
        int rc = encrypt ? COCrypto.WCSP_CO2_SymmEncrypt(hKey, JNIWCSPCO.SM4_ECB, 1, null, data, out)
                : COCrypto.WCSP_CO2_SymmDecrypt(hKey, JNIWCSPCO.SM4_ECB, 1, null, data, out);
        if (WCSPApi.WCSP_RC_OK != rc)
            throw fault(rc);
        return out[0];
    }

    private static byte[] checkValue(long hKey) {
        return Arrays.copyOf(ecb(hKey, new byte[16], true), 8);
    }

    /** The header of a session key and IV under the key of hKey. */
    private static byte[] header(long hKey, byte[] session, byte[] iv) throws Exception {
        COKey key = COCrypto.key(hKey);
        if (null != key.secret)
            return org.bouncycastle.util.Arrays.concatenate(new byte[] { 2 }, checkValue(hKey), ecb(hKey, session, true), iv);
        byte[] point = key.publicKeyData();
        return org.bouncycastle.util.Arrays.concatenate(new byte[] { 1 }, Arrays.copyOfRange(point, 1, 65),
                COAsym.encrypt(key, COKey.WCSP_SGD_SM2_3, session), iv);
    }

    /** The session key and IV of a header, opened with a key of the device. */
    private byte[][] open(byte[] header) throws Exception {
        byte[] iv = Arrays.copyOfRange(header, header.length - 16, header.length);
        if (1 == header[0]) {
            byte[] point = org.bouncycastle.util.Arrays.concatenate(new byte[] { 4 }, Arrays.copyOfRange(header, 1, 65));
            for (COKey key : device.keyPairs.values()) {
                if (null != key.keyPair.getPrivate() && COKey.WCSP_SGD_SM2 == key.algorithm && Arrays.equals(point, key.publicKeyData()))
                    return new byte[][] { COAsym.decrypt(key, COKey.WCSP_SGD_SM2_3, Arrays.copyOfRange(header, 65, 178)), iv };
            }
        } else {
            for (Map.Entry<Long, Long> owned : JNIWCSPCO.KEY_SERVICES.entrySet()) {
                COKey key = WCSPApi.handle(owned.getKey(), COKey.class);
                if (null != key && null != key.secret && device == CODevice.of(owned.getValue())
                        && Arrays.equals(checkValue(owned.getKey()), Arrays.copyOfRange(header, 1, 9)))
                    return new byte[][] { ecb(owned.getKey(), Arrays.copyOfRange(header, 9, 25), false), iv };
            }
        }
        throw fault(WCSPApi.WCSP_RC_KEY_NOTFOUND);
    }

    /** Encryption under the key of hKey: a fresh session key and IV. */
    static int WCSP_CO_Stream_EncryptInit(long hKey, long[] phContext) {
        return COCrypto.call(() -> {
            byte[] session = COKey.random(16), iv = COKey.random(16);
            CO1File file = new CO1File(null, 0L);
            file.header = header(hKey, session, iv);
            file.cipher = sm4(session, iv, true);
            phContext[0] = WCSPApi.newHandle(file);
        });
    }

    static int WCSP_CO_Stream_DecryptInit(long hService, long[] phContext) {
        return COCrypto.call(() -> {
            CODevice device = CODevice.of(hService);
            if (null == device)
                throw fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
            phContext[0] = WCSPApi.newHandle(new CO1File(device, 0L));
        });
    }

    /** Re-wraps files that the device of the key's service decrypts under the key of hKey. */
    static int WCSP_CO_Stream_TransformInit(long hKey, long[] phContext) {
        return COCrypto.call(() -> {
            Long hService = JNIWCSPCO.KEY_SERVICES.get(hKey);
            if (null == hService || null == CODevice.of(hService))
                throw fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
            COCrypto.key(hKey);
            phContext[0] = WCSPApi.newHandle(new CO1File(CODevice.of(hService), hKey));
        });
    }

    /** Output of a part of the input; the final step releases the context. */
    static int update(long hContext, byte[] input, int offset, int length, byte[][] pOutput, boolean last) {
        return COCrypto.call(() -> {
            try {
                CO1File file = COCrypto.handle(hContext, CO1File.class);
                pOutput[0] = file.process(COCrypto.bytes(input), offset, length, last);
            } finally {
                if (last)
                    WCSPApi.closeHandle(hContext);
            }
        });
    }

    /** The length of the header read so far: 1 until its kind is known. */
    private int headerSize() {
        if (0 == head.size())
            return 1;
        switch (head.toByteArray()[0]) {
            case 1: return SM2_HEADER;
            case 2: return SM4_HEADER;
            default: throw new IllegalArgumentException("Not a CO1 file");
        }
    }

    private byte[] process(byte[] input, int offset, int length, boolean last) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (null != header) {
            out.write(header);
            header = null;
        }
        if (null == cipher && !passing) {
            while (length > 0 && head.size() < headerSize()) {
                head.write(input[offset++]);
                length--;
            }
            if (head.size() < headerSize()) {
                if (last)
                    throw new IllegalArgumentException("Not a CO1 file");
                return out.toByteArray();
            }
            byte[][] opened = open(head.toByteArray());
            if (0L == hTransformKey) {
                cipher = sm4(opened[0], opened[1], false);
            } else {
                out.write(header(hTransformKey, opened[0], opened[1]));
                passing = true;
            }
        }
        if (passing) {
            out.write(input, offset, length);
        } else {
            byte[] part = last ? cipher.doFinal(input, offset, length) : cipher.update(input, offset, length);
            if (null != part)
                out.write(part);
        }
        return out.toByteArray();
    }
}
