/*
 * Stand-in of the maker's native library libWCSPApi (see README): the stream contexts of the CO
 * stand-in's file ciphers (WCSP_CO2_Stream_*). An encrypted file is a header and the data under a
 * random working key (its cipher id and bits from the caller; PKCS7 padding for ECB and CBC, a
 * random IV, GCM with its 128-bit tag at the end):
 *   "WCF1" | protection id (4) | working id (4) | key reference length (2) | key reference |
 *   wrapped key length (2) | wrapped key | IV length (1) | IV
 * The working key is wrapped under the protection key (COCrypto.protect: SM2_3, RSAES, ECIES or a
 * secret key's cipher); the key reference is the keyId (the id, then the version as 4 hex digits,
 * ASCII) of a protecting key
 * taken from the KM service, else the public key data of a protecting key pair (empty for another
 * secret key), by which a decryptor without a key finds the key pair kept on the device, or the KM key
 * (KMStore) of the platform. A
 * transform re-wraps the working key and passes the data through. A transform context whose stream
 * does not start with "WCF1" transforms plain symmetric cipher text instead (SymmTransformedEncryptor):
 * decrypted under the deprotection key and encrypted under the protection key with the parameters the
 * SDK defaults to, since WCSP_CO_Stream_TransformEncryptInit passes only the ids: PKCS7 padding,
 * zero IV, 128-bit GCM tag.
 */
package wcspapi;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

final class COFile implements COCrypto.Context {
    private static final byte[] MAGIC = { 'W', 'C', 'F', '1' };

    /** Encrypting (key, protection id and working cipher set), decrypting or transforming. */
    private final boolean encrypt;
    private final long hKey, hDecKey;
    private final int protectionId, decProtectionId;
    private final int workingId, keyBits;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** The working cipher once known; for a plain symmetric transform, decryption then encryption. */
    private Cipher cipher, symmDecrypt;
    /** Passes data through once the header is written (transform). */
    private boolean through;

    private COFile(boolean encrypt, long hKey, int protectionId, long hDecKey, int decProtectionId, int workingId, int keyBits) {
        this.encrypt = encrypt;
        this.hKey = hKey;
        this.protectionId = protectionId;
        this.hDecKey = hDecKey;
        this.decProtectionId = decProtectionId;
        this.workingId = workingId;
        this.keyBits = keyBits;
    }

    static COFile encryptor(long hKey, int protectionId, int keyBits, int workingId) {
        COCrypto.key(hKey);
        COCrypto.keyLength(workingId & 0xFFFFFF00, keyBits);
        return new COFile(true, hKey, protectionId, 0, 0, workingId, keyBits);
    }

    /** hKey: the deprotection key, or the service handle: the key named in the header. */
    static COFile decryptor(long hKey) {
        return new COFile(false, 0, 0, hKey, 0, 0, 0);
    }

    /** hDecKey: the deprotection key, or the service handle: the key named in the header. */
    static COFile transformer(long hKey, int protectionId, long hDecKey, int decProtectionId) {
        COCrypto.key(hKey);
        return new COFile(false, hKey, protectionId, hDecKey, decProtectionId, 0, 0);
    }

    private static byte[] keyReference(long hKey) throws Exception {
        COKey key = COCrypto.key(hKey);
        String keyId = KMStore.keyIdOf(key);
        if (null != keyId)
            return keyId.getBytes(StandardCharsets.US_ASCII);
        return null == key.keyPair ? new byte[0] : key.publicKeyData();
    }

    private static int ivLength(int workingId) {
        switch (workingId & 0xFF) {
            case 0x01: return 0;
            case 0x81: return 12;
            default: return 0x8100 == (workingId & 0xFFFFFF00) ? 8 : 16;
        }
    }

    private static byte[] header(int protectionId, int workingId, byte[] keyReference, byte[] wrapped, byte[] iv) {
        return ByteBuffer.allocate(17 + keyReference.length + wrapped.length + iv.length).put(MAGIC).putInt(protectionId)
                .putInt(workingId).putShort((short)keyReference.length).put(keyReference).putShort((short)wrapped.length)
                .put(wrapped).put((byte)iv.length).put(iv).array();
    }

    /** The deprotection key: the one given, the kept key pair whose public key data is the reference, or the KM key it names. */
    private long deprotectionKey(byte[] keyReference) throws Exception {
        if (null != WCSPApi.handle(hDecKey, COKey.class))
            return hDecKey;
        CODevice device = CODevice.of(hDecKey);
        if (null == device)
            throw new COCrypto.Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        for (COKey key : device.keyPairs.values()) {
            if (keyReference.length > 0 && null != key.keyPair.getPrivate() && Arrays.equals(keyReference, key.publicKeyData()))
                return WCSPApi.newHandle(key);
        }
        long[] phKey = { 0L };
        int rc = KMStore.handleFromKM(hDecKey, KMStore.KEYID, new String(keyReference, StandardCharsets.US_ASCII), 0, null, phKey);
        if (WCSPApi.WCSP_RC_OK != rc)
            throw new COCrypto.Fault(rc);
        return phKey[0];
    }

    /** Takes input; gives what can be output so far. */
    byte[] update(byte[] input, int offset, int length) throws Exception {
        if (null != symmDecrypt)
            return COCrypto.bytes(cipher.update(COCrypto.bytes(symmDecrypt.update(input, offset, length))));
        if (null != cipher)
            return COCrypto.bytes(cipher.update(input, offset, length));
        if (through)
            return Arrays.copyOfRange(input, offset, offset + length);
        pending.write(input, offset, length);
        return start(false);
    }

    byte[] doFinal(byte[] input, int offset, int length) throws Exception {
        byte[] out = update(input, offset, length);
        if (null == cipher && !through)
            out = org.bouncycastle.util.Arrays.concatenate(out, start(true));
        if (null != symmDecrypt)
            return org.bouncycastle.util.Arrays.concatenate(out, cipher.doFinal(symmDecrypt.doFinal()));
        return null == cipher ? out : org.bouncycastle.util.Arrays.concatenate(out, cipher.doFinal());
    }

    private static byte[] zeroIV(int id) {
        return new byte[0x8100 == (id & 0xFFFFFF00) ? 8 : 16];
    }

    /** Starts once the header (or, transforming, the kind of stream) is known; until then keeps the input. */
    private byte[] start(boolean last) throws Exception {
        byte[] data = pending.toByteArray();
        if (encrypt) {
            byte[] secret = COKey.random(COCrypto.keyLength(workingId & 0xFFFFFF00, keyBits)), iv = COKey.random(ivLength(workingId));
            cipher = COCrypto.cipher(workingId, 0, secret, iv, 128, new byte[0], true);
            pending.reset();
            return org.bouncycastle.util.Arrays.concatenate(header(protectionId, workingId, keyReference(hKey),
                    COCrypto.protect(0, hKey, protectionId, secret, true), iv), COCrypto.bytes(cipher.update(data)));
        }
        if (data.length < MAGIC.length && !last)
            return new byte[0];
        if (!Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length))) {
            if (0 == hKey)
                throw new IllegalArgumentException("Not an encrypted file");
            // a plain symmetric transform
            symmDecrypt = COCrypto.cipher(decProtectionId, 0, COCrypto.secret(hDecKey), zeroIV(decProtectionId), 128, new byte[0], false);
            cipher = COCrypto.cipher(protectionId, 0, COCrypto.secret(hKey), zeroIV(protectionId), 128, new byte[0], true);
            pending.reset();
            return update(data, 0, data.length);
        }
        ByteBuffer header = ByteBuffer.wrap(data);
        byte[] keyReference, wrapped, iv;
        int headerProtectionId, headerWorkingId;
        try {
            header.position(MAGIC.length);
            headerProtectionId = header.getInt();
            headerWorkingId = header.getInt();
            header.get(keyReference = new byte[header.getShort() & 0xFFFF]);
            header.get(wrapped = new byte[header.getShort() & 0xFFFF]);
            header.get(iv = new byte[header.get() & 0xFF]);
        } catch (java.nio.BufferUnderflowException e) {
            if (last)
                throw new IllegalArgumentException("Not an encrypted file");
            return new byte[0];
        }
        byte[] rest = Arrays.copyOfRange(data, header.position(), data.length);
        pending.reset();
        long hDeprotection = deprotectionKey(keyReference);
        try {
            byte[] secret = COCrypto.unwrapped(headerWorkingId & 0xFFFFFF00,
                    COCrypto.protect(0, hDeprotection, headerProtectionId, wrapped, false));
            if (0 != hKey) {
                through = true;
                return org.bouncycastle.util.Arrays.concatenate(header(protectionId, headerWorkingId, keyReference(hKey),
                        COCrypto.protect(0, hKey, protectionId, secret, true), iv), rest);
            }
            cipher = COCrypto.cipher(headerWorkingId, 0, secret, iv, 128, new byte[0], false);
            return COCrypto.bytes(cipher.update(rest));
        } finally {
            if (hDeprotection != hDecKey)
                WCSPApi.closeHandle(hDeprotection);
        }
    }}
