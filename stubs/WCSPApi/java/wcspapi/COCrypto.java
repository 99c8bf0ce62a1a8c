/*
 * Stand-in of the maker's native library libWCSPApi (see README): the JNIWCSPCO2 functions of
 * session keys, digests, MACs and symmetric ciphers (JNIWCSPCO2 inherits them). Each takes its
 * arguments in the order the Java wrapper (impl/base/WCSPCO) passes them; the work is done with
 * BouncyCastle and the JDK. Stream contexts are handles of a Cipher, Digest or Mac; the final
 * step or WCSP_CO2_FreeContext releases them.
 */
package wcspapi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

class COCrypto {
    private static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SM4_ECB = 0x401, SM2_3 = 0x20800, RSAES_PKCS1_V1_5 = 0x10800, RSAES_OAEP = 0x80010800;
    private static final int SM2_SM3 = 0x20101, SM3_SM2 = 0x20201, MAC_SM4 = 0x410, MAC_ISO8583 = 0x81000000, DCI = 0xFFFFFFFE;
    private static final int HMAC = 0x80000000, HKDF = 0x90000000, GPKDF = 0x91000000, PBKDF = 0x92000000;
    private static final byte[] NONE = new byte[0];

    /** A failure answered with its return code. */
    static final class Fault extends RuntimeException {
        final int rc;

        Fault(int rc) {
            super(null, null, false, false);
            this.rc = rc;
        }
    }

    /** A stream context of another class (COAsym, ...) that WCSP_CO2_FreeContext releases. */
    interface Context {
    }

    interface Job {
        void run() throws Exception;
    }

    static int call(Job job) {
        try {
            job.run();
            return WCSPApi.WCSP_RC_OK;
        } catch (Fault e) {
            return e.rc;
        } catch (AEADBadTagException e) {
            return WCSPApi.WCSP_RC_VERIFY_FAILED;
        } catch (UnsupportedOperationException e) {
            return WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION;
        } catch (GeneralSecurityException | CryptoException | DataLengthException | IllegalArgumentException
                | IllegalStateException | IndexOutOfBoundsException e) {
            return WCSPApi.WCSP_RC_INVALID_PARAMETER;
        } catch (Exception e) {
            return WCSPApi.WCSP_RC_UNKNOWN;
        }
    }

    static <T> T handle(long handle, Class<T> type) {
        T object = WCSPApi.handle(handle, type);
        if (null == object)
            throw new Fault(WCSPApi.WCSP_RC_INVALID_HANDLE);
        return object;
    }

    static COKey key(long handle) {
        return handle(handle, COKey.class);
    }

    static byte[] secret(long handle) {
        COKey key = key(handle);
        if (null == key.secret)
            throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return key.secret;
    }

    static long newKey(int algorithm, byte[] secret) {
        return WCSPApi.newHandle(new COKey(algorithm, secret));
    }

    static byte[] bytes(byte[] data) {
        return null == data ? NONE : data;
    }

    private static byte[] random(int length) {
        byte[] random = new byte[length];
        RANDOM.nextBytes(random);
        return random;
    }

    /* ---- algorithms ---- */

    /** The hash of a WCSP id family + hash bits (SM3 1, SHA1 2, SHA256 4, SHA512 8). */
    private static Digest digest(int id, int family) {
        if ((id & 0xFFFFFF00) != family)
            throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        switch (id & 0xFF) {
            case 1: return new SM3Digest();
            case 2: return new SHA1Digest();
            case 4: return new SHA256Digest();
            case 8: return new SHA512Digest();
            default: throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        }
    }

    /** Key lengths in bits of the session key algorithms: SM4, AES, DESede, Secret (0), TLSv12 (-3). */
    private static boolean validKeyBits(int algorithm, int keyBits) {
        switch (algorithm) {
            case 0x400: return 128 == keyBits;
            case 0x8000: return 128 == keyBits || 192 == keyBits || 256 == keyBits;
            case 0x8100: return 128 == keyBits || 192 == keyBits;
            case 0: case -3: return keyBits > 0 && 0 == keyBits % 8;
            default: throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        }
    }

    static int keyLength(int algorithm, int keyBits) {
        if (!validKeyBits(algorithm, keyBits))
            throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return keyBits / 8;
    }

    /** A symmetric cipher id: family (0x400 SM4, 0x8000 AES, 0x8100 DESede) + mode. */
    private static String family(int id) {
        switch (id & 0xFFFFFF00) {
            case 0x400: return "SM4";
            case 0x8000: return "AES";
            case 0x8100: return "DESede";
            default: throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        }
    }

    private static String mode(int id) {
        switch (id & 0xFF) {
            case 0x01: return "ECB";
            case 0x02: return "CBC";
            case 0x04: return "CFB";
            case 0x08: return "OFB";
            case 0x80: return "CTR";
            case 0x81: return "GCM";
            default: throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        }
    }

    private static int blockSize(int id) {
        return "DESede".equals(family(id)) ? 8 : 16;
    }

    /** An initialised cipher; padding (0 PKCS7, 1 none) applies to ECB and CBC, the others are stream modes. */
    static Cipher cipher(int id, int padding, byte[] key, byte[] iv, int tagBits, byte[] aad, boolean encrypt)
            throws GeneralSecurityException {
        String family = family(id), mode = mode(id);
        if ("GCM".equals(mode) && 8 == blockSize(id))
            throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION); // GCM needs a 128-bit block
        if (0 != padding && 1 != padding)
            throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        boolean block = "ECB".equals(mode) || "CBC".equals(mode);
        Cipher cipher = Cipher.getInstance(family + "/" + mode + "/" + (block && 0 == padding ? "PKCS7Padding" : "NoPadding"), BC);
        SecretKeySpec spec = new SecretKeySpec(key, family);
        int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if ("ECB".equals(mode)) {
            cipher.init(op, spec);
        } else if ("GCM".equals(mode)) {
            cipher.init(op, spec, new GCMParameterSpec(tagBits, bytes(iv)));
            cipher.updateAAD(bytes(aad));
        } else {
            cipher.init(op, spec, new IvParameterSpec(bytes(iv)));
        }
        return cipher;
    }

    /** HMAC (0x8000000x), SM4_MAC (CBC-MAC) or MAC_ISO8583 (ANSI X9.19: DES CBC-MAC, last block under the whole DESede key). */
    private static Mac mac(int id, int padding, byte[] key, byte[] iv) {
        Mac mac;
        if (MAC_SM4 == id || MAC_ISO8583 == id) {
            if (0 != padding && 1 != padding)
                throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            PKCS7Padding pkcs7 = 0 == padding ? new PKCS7Padding() : null; // no padding: zero fill, as the banking MACs do
            mac = MAC_SM4 == id ? new CBCBlockCipherMac(new SM4Engine(), 128, pkcs7) : new ISO9797Alg3Mac(new DESEngine(), pkcs7);
            iv = bytes(iv);
            mac.init(0 == iv.length ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv));
        } else {
            mac = new HMac(digest(id, HMAC));
            mac.init(new KeyParameter(key));
        }
        return mac;
    }

    private static byte[] finish(Mac mac, byte[]... parts) {
        for (byte[] part : parts)
            mac.update(part, 0, part.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] finish(Digest digest, byte[] input, int offset, int length) {
        digest.update(input, offset, length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static Digest sm2Preprocess(int algorithm, long hPublicKey, byte[] userId) throws GeneralSecurityException {
        if (SM2_SM3 != algorithm && SM3_SM2 != algorithm) // the SDK passes SM3_SM2 for its SM2_SM3 digest
            throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        return sm2Preprocess(key(hPublicKey).keyPair.getPublic(), userId);
    }

    /** SM3 fed with Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GM/T 0009. */
    static Digest sm2Preprocess(java.security.PublicKey publicKey, byte[] userId) throws GeneralSecurityException {
        ECPublicKeyParameters q = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
        ECDomainParameters d = q.getParameters();
        ECPoint g = d.getG().normalize(), p = q.getQ().normalize();
        userId = bytes(userId);
        Digest sm3 = new SM3Digest();
        sm3.update((byte) (userId.length * 8 >> 8));
        sm3.update((byte) (userId.length * 8));
        sm3.update(userId, 0, userId.length);
        for (byte[] e : new byte[][] { d.getCurve().getA().getEncoded(), d.getCurve().getB().getEncoded(),
                g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
                p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded() })
            sm3.update(e, 0, e.length);
        byte[] z = finish(sm3, NONE, 0, 0);
        sm3.update(z, 0, z.length);
        return sm3;
    }

    /* ---- key protection ---- */

    /** The platform's own secret, kept under its workdir; DCI protection and KCC keys derive from it. */
    private static synchronized byte[] platformKey(long hService, String label) throws Exception {
        Path file = Paths.get(handle(hService, WCSPApi.Service.class).platform.workdir, "wcspapi-co.secret");
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.write(file, random(32));
        }
        return Arrays.copyOf(finish(mac(HMAC | 1, 1, Files.readAllBytes(file), null), label.getBytes(StandardCharsets.UTF_8)), 16);
    }

    /**
     * Wraps (or unwraps) key data under a key handle: SM2_3 (C1C3C2), RSAES PKCS#1 v1.5 or OAEP (SHA-1),
     * a secret key with its cipher id (zero IV, PKCS7 only where the data is not whole blocks), or DCI
     * (SM4 ECB under a key of the platform). No protection key (0, 0): nothing.
     */
    static byte[] protect(long hService, long hKey, int algorithm, byte[] data, boolean wrap) throws Exception {
        if (0L == hKey && 0 == algorithm)
            return null;
        byte[] secret = DCI == algorithm ? platformKey(hService, "DCI") : key(hKey).secret;
        if (null != secret) {
            int id = DCI == algorithm ? SM4_ECB : algorithm, size = blockSize(id);
            return cipher(id, wrap && 0 != data.length % size ? 0 : 1, secret, new byte[size], 128, NONE, wrap).doFinal(data);
        }
        if (SM2_3 != algorithm && RSAES_PKCS1_V1_5 != algorithm && RSAES_OAEP != algorithm)
            throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
        return wrap ? COAsym.encrypt(key(hKey), algorithm, data) : COAsym.decrypt(key(hKey), algorithm, data);
    }

    /** Unwrapped key data of an algorithm; PKCS7 padding is taken off where the length is not a key length. */
    static byte[] unwrapped(int algorithm, byte[] data) {
        int pad = 0 == data.length ? 0 : data[data.length - 1] & 0xFF;
        if (!validKeyBits(algorithm, data.length * 8) && pad > 0 && pad <= 16 && pad < data.length)
            data = Arrays.copyOf(data, data.length - pad);
        keyLength(algorithm, data.length * 8);
        return data;
    }

    /** TLS 1.2 PRF: P_hash(secret, label + seed) of RFC 5246 with the HMAC of prfAlgorithm. */
    private static byte[] prf(int prfAlgorithm, byte[] secret, String label, byte[] seed, int length) {
        seed = org.bouncycastle.util.Arrays.concatenate(label.getBytes(StandardCharsets.US_ASCII), seed);
        byte[] out = NONE;
        for (byte[] a = seed; out.length < length; ) {
            a = finish(mac(prfAlgorithm, 1, secret, null), a);
            out = org.bouncycastle.util.Arrays.concatenate(out, finish(mac(prfAlgorithm, 1, secret, null), a, seed));
        }
        return Arrays.copyOf(out, length);
    }

    /* ---- session keys ---- */

    static int WCSP_CO2_GenerateAndExportSessionKey(long hService, int algorithm, int keyBits, long hProtectionKey,
            int protectionAlgorithm, long[] phSessionKey, byte[][] pWrappedKeyData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            byte[] secret = random(keyLength(algorithm, keyBits));
            pWrappedKeyData[0] = protect(hService, hProtectionKey, protectionAlgorithm, secret, true);
            phSessionKey[0] = newKey(algorithm, secret);
        });
    }

    /** HKDF (factor: salt, info: info), GPKDF (factor, and its complement while short, encrypted under the key; info: CBC IV). */
    static int WCSP_CO2_DeriveSessionKey(long hService, int algorithm, int keyBits, int derivationAlgorithm,
            long hDerivationKey, byte[] factor, byte[] info, long hProtectionKey, int protectionAlgorithm,
            long[] phSessionKey, byte[][] pWrappedKeyData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            byte[] parent = secret(hDerivationKey), secret = new byte[keyLength(algorithm, keyBits)];
            if (HKDF == (derivationAlgorithm & 0xFF000000)) {
                HKDFBytesGenerator hkdf = new HKDFBytesGenerator(digest(derivationAlgorithm, HKDF));
                hkdf.init(new HKDFParameters(parent, bytes(factor), bytes(info)));
                hkdf.generateBytes(secret, 0, secret.length);
            } else if (GPKDF == (derivationAlgorithm & 0xFF000000)) {
                int id = derivationAlgorithm & 0xFFFF, size = blockSize(id);
                byte[] data = bytes(factor);
                while (data.length < secret.length) {
                    byte[] complement = data.clone();
                    for (int i = 0; i < complement.length; i++)
                        complement[i] ^= (byte) 0xFF;
                    data = org.bouncycastle.util.Arrays.concatenate(data, complement);
                }
                data = Arrays.copyOf(data, (data.length + size - 1) / size * size);
                byte[] iv = 0 == bytes(info).length ? new byte[size] : info;
                System.arraycopy(cipher(id, 1, parent, iv, 128, NONE, true).doFinal(data), 0, secret, 0, secret.length);
            } else {
                throw new Fault(WCSPApi.WCSP_RC_UNSUPPORTED_OPERATION);
            }
            pWrappedKeyData[0] = protect(hService, hProtectionKey, protectionAlgorithm, secret, true);
            phSessionKey[0] = newKey(algorithm, secret);
        });
    }

    /** PBKDF2 with the HMAC of derivationAlgorithm. */
    static int WCSP_CO2_PBDeriveSessionKey(long hService, int algorithm, int keyBits, int derivationAlgorithm,
            byte[] password, byte[] salt, int iterationCount, long hProtectionKey, int protectionAlgorithm,
            long[] phSessionKey, byte[][] pWrappedKeyData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            PKCS5S2ParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator(digest(derivationAlgorithm, PBKDF));
            pbkdf2.init(bytes(password), bytes(salt), iterationCount);
            byte[] secret = ((KeyParameter) pbkdf2.generateDerivedParameters(keyLength(algorithm, keyBits) * 8)).getKey();
            pWrappedKeyData[0] = protect(hService, hProtectionKey, protectionAlgorithm, secret, true);
            phSessionKey[0] = newKey(algorithm, secret);
        });
    }

    /** RFC 5246: master secret, then the key block client MAC, server MAC, client key, server key (, fixed IVs). */
    static int WCSP_CO2_DeriveSessionKeyForTLSv12(long hService, int algorithm, int keyBits, int fixedNonceBits,
            int macAlgorithm, int macKeyBits, int prfAlgorithm, long hPreMasterKey, byte[] serverRandom,
            byte[] clientRandom, long[] phMasterKey, long[] phServerKey, long[] phClientKey, long[] phServerMacKey,
            long[] phClientMacKey) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            COKey preMaster = key(hPreMasterKey);
            digest(prfAlgorithm, HMAC);
            int mac = keyLength(macAlgorithm, macKeyBits), enc = keyLength(algorithm, keyBits);
            byte[] master = prf(prfAlgorithm, secret(hPreMasterKey), "master secret",
                    org.bouncycastle.util.Arrays.concatenate(clientRandom, serverRandom), 48);
            byte[] block = prf(prfAlgorithm, master, "key expansion",
                    org.bouncycastle.util.Arrays.concatenate(serverRandom, clientRandom), 2 * (mac + enc + fixedNonceBits / 8));
            phMasterKey[0] = newKey(preMaster.algorithm, master);
            phClientMacKey[0] = newKey(macAlgorithm, Arrays.copyOfRange(block, 0, mac));
            phServerMacKey[0] = newKey(macAlgorithm, Arrays.copyOfRange(block, mac, 2 * mac));
            phClientKey[0] = newKey(algorithm, Arrays.copyOfRange(block, 2 * mac, 2 * mac + enc));
            phServerKey[0] = newKey(algorithm, Arrays.copyOfRange(block, 2 * mac + enc, 2 * (mac + enc)));
        });
    }

    static int WCSP_CO2_ImportSessionKey(long hService, int algorithm, byte[] wrappedKeyData, long hDeprotectionKey,
            int deprotectionAlgorithm, long[] phSessionKey) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            byte[] secret = protect(hService, hDeprotectionKey, deprotectionAlgorithm, bytes(wrappedKeyData), false);
            if (null == secret)
                throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
            phSessionKey[0] = newKey(algorithm, unwrapped(algorithm, secret));
        });
    }

    /** A key of the platform's key container: an SM4 key, the same for the same container, tenant, app and version. */
    static int WCSP_CO2_GetSecretKeyHandleFromKCC(long hService, String ccId, String tenantId, String appId,
            int version, long[] phSecretKey) {
        return call(() -> phSecretKey[0] = newKey(0x400,
                platformKey(hService, String.join("\0", "KCC", String.valueOf(ccId), tenantId, appId, String.valueOf(version)))));
    }

    /* ---- digests ---- */

    static int WCSP_CO2_Digest(long hService, int algorithm, byte[] data, byte[][] pDigestData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            pDigestData[0] = finish(digest(algorithm, 0), bytes(data), 0, bytes(data).length);
        });
    }

    static int WCSP_CO2_DigestSignPreprocess(long hService, int algorithm, long hPublicKey, byte[] userId, byte[] data,
            byte[][] pDigestData) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            pDigestData[0] = finish(sm2Preprocess(algorithm, hPublicKey, userId), bytes(data), 0, bytes(data).length);
        });
    }

    static int WCSP_CO2_DigestInit(long hService, int algorithm, long[] phContext) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            phContext[0] = WCSPApi.newHandle(digest(algorithm, 0));
        });
    }

    static int WCSP_CO2_DigestSignPreprocessInit(long hService, int algorithm, long hPublicKey, byte[] userId,
            long[] phContext) {
        return call(() -> {
            handle(hService, WCSPApi.Service.class);
            phContext[0] = WCSPApi.newHandle(sm2Preprocess(algorithm, hPublicKey, userId));
        });
    }

    static int WCSP_CO2_DigestUpdate(long hContext, byte[] input, int offset, int length) {
        return call(() -> handle(hContext, Digest.class).update(input, offset, length));
    }

    static int WCSP_CO2_DigestFinal(long hContext, byte[] input, int offset, int length, byte[][] pDigestData) {
        return call(() -> {
            try {
                pDigestData[0] = finish(handle(hContext, Digest.class), bytes(input), offset, length);
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    /* ---- MACs ---- */

    static int WCSP_CO2_Mac(long hSecretKey, int algorithm, byte[] data, byte[][] pMacData) {
        return WCSP_CO2_CMac(hSecretKey, algorithm, 1, NONE, data, pMacData);
    }

    static int WCSP_CO2_CMac(long hSecretKey, int algorithm, int paddingType, byte[] iv, byte[] data, byte[][] pMacData) {
        return call(() -> pMacData[0] = finish(mac(algorithm, paddingType, secret(hSecretKey), iv), bytes(data)));
    }

    static int WCSP_CO2_MacInit(long hSecretKey, int algorithm, long[] phContext) {
        return WCSP_CO2_CMacInit(hSecretKey, algorithm, 1, NONE, phContext);
    }

    static int WCSP_CO2_CMacInit(long hSecretKey, int algorithm, int paddingType, byte[] iv, long[] phContext) {
        return call(() -> phContext[0] = WCSPApi.newHandle(mac(algorithm, paddingType, secret(hSecretKey), iv)));
    }

    static int WCSP_CO2_MacUpdate(long hContext, byte[] input, int offset, int length) {
        return call(() -> handle(hContext, Mac.class).update(input, offset, length));
    }

    static int WCSP_CO2_MacFinal(long hContext, byte[] input, int offset, int length, byte[][] pMacData) {
        return call(() -> {
            try {
                Mac mac = handle(hContext, Mac.class);
                mac.update(bytes(input), offset, length);
                pMacData[0] = finish(mac);
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    static int WCSP_CO2_Batch_CMac(long hSecretKey, int algorithm, int paddingType, byte[] iv, byte[][] datas,
            byte[][] pMacDatas) {
        return WCSP_CO2_Batch_CMac2(hSecretKey, algorithm, paddingType, same(iv, datas), datas, pMacDatas);
    }

    static int WCSP_CO2_Batch_CMac2(long hSecretKey, int algorithm, int paddingType, byte[][] ivs, byte[][] datas,
            byte[][] pMacDatas) {
        return call(() -> {
            for (int i = 0, n = batch(ivs, datas, pMacDatas); i < n; i++)
                pMacDatas[i] = finish(mac(algorithm, paddingType, secret(hSecretKey), ivs[i]), bytes(datas[i]));
        });
    }

    /* ---- symmetric ciphers ---- */

    private static int crypt(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits, byte[] aad,
            byte[] data, byte[][] pOutput, boolean encrypt) {
        return call(() -> pOutput[0] = cipher(algorithm, paddingType, secret(hSecretKey), iv, tagBits, aad, encrypt)
                .doFinal(bytes(data)));
    }

    static int WCSP_CO2_SymmEncrypt(long hSecretKey, int algorithm, int paddingType, byte[] iv, byte[] data,
            byte[][] pEncData) {
        return crypt(hSecretKey, algorithm, paddingType, iv, 128, NONE, data, pEncData, true);
    }

    static int WCSP_CO2_SymmDecrypt(long hSecretKey, int algorithm, int paddingType, byte[] iv, byte[] encData,
            byte[][] pData) {
        return crypt(hSecretKey, algorithm, paddingType, iv, 128, NONE, encData, pData, false);
    }

    /** GCM: the output is the cipher text followed by the tag; a changed tag, AAD or text fails verifying. */
    static int WCSP_CO2_SymmEncryptAEAD(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits,
            byte[] aad, byte[] data, byte[][] pEncData) {
        return crypt(hSecretKey, algorithm, paddingType, iv, tagBits, aad, data, pEncData, true);
    }

    static int WCSP_CO2_SymmDecryptAEAD(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits,
            byte[] aad, byte[] encData, byte[][] pData) {
        return crypt(hSecretKey, algorithm, paddingType, iv, tagBits, aad, encData, pData, false);
    }

    private static int init(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits, byte[] aad,
            long[] phContext, boolean encrypt) {
        return call(() -> phContext[0] = WCSPApi.newHandle(
                cipher(algorithm, paddingType, secret(hSecretKey), iv, tagBits, aad, encrypt)));
    }

    static int WCSP_CO2_SymmEncryptInit(long hSecretKey, int algorithm, int paddingType, byte[] iv, long[] phContext) {
        return init(hSecretKey, algorithm, paddingType, iv, 128, NONE, phContext, true);
    }

    static int WCSP_CO2_SymmDecryptInit(long hSecretKey, int algorithm, int paddingType, byte[] iv, long[] phContext) {
        return init(hSecretKey, algorithm, paddingType, iv, 128, NONE, phContext, false);
    }

    static int WCSP_CO2_SymmEncryptAEADInit(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits,
            byte[] aad, long[] phContext) {
        return init(hSecretKey, algorithm, paddingType, iv, tagBits, aad, phContext, true);
    }

    static int WCSP_CO2_SymmDecryptAEADInit(long hSecretKey, int algorithm, int paddingType, byte[] iv, int tagBits,
            byte[] aad, long[] phContext) {
        return init(hSecretKey, algorithm, paddingType, iv, tagBits, aad, phContext, false);
    }

    static int WCSP_CO2_SymmEncryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return call(() -> pOutput[0] = bytes(handle(hContext, Cipher.class).update(input, offset, length)));
    }

    static int WCSP_CO2_SymmDecryptUpdate(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_SymmEncryptUpdate(hContext, input, offset, length, pOutput);
    }

    static int WCSP_CO2_SymmEncryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return call(() -> {
            try {
                pOutput[0] = handle(hContext, Cipher.class).doFinal(bytes(input), offset, length);
            } finally {
                WCSPApi.closeHandle(hContext);
            }
        });
    }

    static int WCSP_CO2_SymmDecryptFinal(long hContext, byte[] input, int offset, int length, byte[][] pOutput) {
        return WCSP_CO2_SymmEncryptFinal(hContext, input, offset, length, pOutput);
    }

    private static int batch(byte[][] ivs, byte[][] datas, byte[][] outputs) {
        if (null == ivs || null == datas || null == outputs || ivs.length != datas.length || outputs.length < datas.length)
            throw new Fault(WCSPApi.WCSP_RC_INVALID_PARAMETER);
        return datas.length;
    }

    private static int batchCrypt(long hSecretKey, int algorithm, int paddingType, byte[][] ivs, byte[][] datas,
            byte[][] pOutputs, boolean encrypt) {
        return call(() -> {
            for (int i = 0, n = batch(ivs, datas, pOutputs); i < n; i++)
                pOutputs[i] = cipher(algorithm, paddingType, secret(hSecretKey), ivs[i], 128, NONE, encrypt).doFinal(bytes(datas[i]));
        });
    }

    private static byte[][] same(byte[] iv, byte[][] datas) {
        byte[][] ivs = new byte[null == datas ? 0 : datas.length][];
        Arrays.fill(ivs, iv);
        return ivs;
    }

    static int WCSP_CO2_Batch_SymmEncrypt(long hSecretKey, int algorithm, int paddingType, byte[] iv, byte[][] datas,
            byte[][] pEncDatas) {
        return batchCrypt(hSecretKey, algorithm, paddingType, same(iv, datas), datas, pEncDatas, true);
    }

    static int WCSP_CO2_Batch_SymmEncrypt2(long hSecretKey, int algorithm, int paddingType, byte[][] ivs,
            byte[][] datas, byte[][] pEncDatas) {
        return batchCrypt(hSecretKey, algorithm, paddingType, ivs, datas, pEncDatas, true);
    }

    static int WCSP_CO2_Batch_SymmDecrypt(long hSecretKey, int algorithm, int paddingType, byte[] iv,
            byte[][] encDatas, byte[][] pDatas) {
        return batchCrypt(hSecretKey, algorithm, paddingType, same(iv, encDatas), encDatas, pDatas, false);
    }

    static int WCSP_CO2_Batch_SymmDecrypt2(long hSecretKey, int algorithm, int paddingType, byte[][] ivs,
            byte[][] encDatas, byte[][] pDatas) {
        return batchCrypt(hSecretKey, algorithm, paddingType, ivs, encDatas, pDatas, false);
    }

    /** Releases a stream context (cipher, digest or MAC) that was not finished. */
    static int WCSP_CO2_FreeContext(long hContext) {
        Object context = WCSPApi.handle(hContext, Object.class);
        if (!(context instanceof Cipher || context instanceof Digest || context instanceof Mac || context instanceof Context))
            return WCSPApi.WCSP_RC_INVALID_HANDLE;
        WCSPApi.closeHandle(hContext);
        return WCSPApi.WCSP_RC_OK;
    }
}
