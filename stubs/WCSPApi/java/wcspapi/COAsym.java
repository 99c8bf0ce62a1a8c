/*
 * Stand-in of the maker's native library libWCSPApi (see README): the asymmetric crypto of the CO
 * stand-in on its keys (COKey), by WCSP algorithm id, for any service class to call: SM2_3, RSAES and
 * ECIES encryption, SM2, ECDSA and RSASSA signatures. SM2 ciphertext is 04||X||Y||C3||C2 (C1C3C2), an
 * SM2 signature r||s (32 bytes each), ECDSA signatures DER; SM3_SM2_1 hashes with Z of the user ID
 * "1234567812345678" (GM/T 0009). Key agreements: see Agreement. Raw SM2, ECDSA and RSASSA_PSS sign the data as a digest (raw PSS:
 * SHA-1, SHA-256 or SHA-512 by its length), raw RSASSA_PKCS1 pads the data as it is.
 */
package wcspapi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.DHBasicAgreement;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.generators.DHKeyPairGenerator;
import org.bouncycastle.crypto.params.DHKeyGenerationParameters;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.params.IESWithCipherParameters;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

final class COAsym {
    /** WCSP ids of the asymmetric ciphers. */
    static final int SM2_3 = 0x20800, RSAES_PKCS1_V1_5 = 0x10800, RSAES_OAEP = 0x80010800, ECIES_SHA256 = 0x800804,
            ECIES_SHA256_AES_CBC = 0x90800804, ECIES_SHA256_AES_GCM = 0xD0800804;
    /** WCSP ids of the signature families; the low byte names the hash (0 none, SM3 1, SHA1 2, SHA256 4, SHA512 8). */
    static final int SM2_1 = 0x20200, ECDSA = 0x800200, RSASSA_PKCS1 = 0x10200, RSASSA_PSS = 0x80010200;
    static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] HASHES = { "NONE", "SM3", "SHA1", null, "SHA256", null, null, null, "SHA512" };

    /** The family of an algorithm id with a hash in its low byte. */
    static int family(int algorithm) {
        return algorithm & 0xFFFFFF00;
    }

    private static String hash(int algorithm) {
        int h = algorithm & 0xFF;
        if (h >= HASHES.length || null == HASHES[h])
            throw new UnsupportedOperationException("Unsupported hash");
        return HASHES[h];
    }

    static Digest digest(String hash) {
        switch (hash) {
            case "SM3": return new SM3Digest();
            case "SHA1": return new SHA1Digest();
            case "SHA256": return new SHA256Digest();
            case "SHA512": return new SHA512Digest();
            default: throw new UnsupportedOperationException("Unsupported hash");
        }
    }

    private static ECPublicKeyParameters ecPublic(COKey key) throws GeneralSecurityException {
        return (ECPublicKeyParameters)ECUtil.generatePublicKeyParameter(key.keyPair.getPublic());
    }

    private static ECPrivateKeyParameters ecPrivate(COKey key) throws GeneralSecurityException {
        if (null == key.keyPair || null == key.keyPair.getPrivate())
            throw new GeneralSecurityException("Not a private key");
        return (ECPrivateKeyParameters)ECUtil.generatePrivateKeyParameter(key.keyPair.getPrivate());
    }

    private static KeyPair pair(COKey key) throws GeneralSecurityException {
        if (null == key.keyPair)
            throw new GeneralSecurityException("Not an asymmetric key");
        return key.keyPair;
    }

    /* ---- encryption ---- */

    /** Encrypts with the public key of key. */
    static byte[] encrypt(COKey key, int algorithm, byte[] data) throws Exception {
        return crypt(key, algorithm, data, true);
    }

    /** Decrypts with the private key of key. */
    static byte[] decrypt(COKey key, int algorithm, byte[] data) throws Exception {
        return crypt(key, algorithm, data, false);
    }

    private static byte[] crypt(COKey key, int algorithm, byte[] data, boolean encrypt) throws Exception {
        switch (algorithm) {
            case SM2_3: {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(encrypt, encrypt ? new ParametersWithRandom(ecPublic(key), RANDOM) : ecPrivate(key));
                return engine.processBlock(data, 0, data.length);
            }
            case RSAES_PKCS1_V1_5:
            case RSAES_OAEP: {
                Cipher cipher = Cipher.getInstance(RSAES_OAEP == algorithm ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding", COKey.BC);
                if (encrypt)
                    cipher.init(Cipher.ENCRYPT_MODE, pair(key).getPublic(), RANDOM);
                else
                    cipher.init(Cipher.DECRYPT_MODE, pair(key).getPrivate());
                return cipher.doFinal(data);
            }
            case ECIES_SHA256:
            case ECIES_SHA256_AES_CBC:
                return ies(key, algorithm, data, encrypt);
            case ECIES_SHA256_AES_GCM:
                return iesGCM(key, data, encrypt);
            default:
                throw new UnsupportedOperationException("Unsupported asymmetric cipher");
        }
    }

    /** ECIES of BouncyCastle's IESEngine (as its JCE ECIESwithSHA256[andAES-CBC]): KDF2 and HMAC with SHA-256, 128-bit MAC key; AES-128-CBC with a zero IV. */
    private static byte[] ies(COKey key, int algorithm, byte[] data, boolean encrypt) throws Exception {
        boolean cbc = ECIES_SHA256_AES_CBC == algorithm;
        IESEngine engine = new IESEngine(new ECDHBasicAgreement(), new KDF2BytesGenerator(new SHA256Digest()),
                new HMac(new SHA256Digest()), cbc ? new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(AESEngine.newInstance())) : null);
        org.bouncycastle.crypto.CipherParameters parameters = cbc
                ? new ParametersWithIV(new IESWithCipherParameters(null, null, 128, 128), new byte[16]) : new IESParameters(null, null, 128);
        if (encrypt) {
            ECPublicKeyParameters publicKey = ecPublic(key);
            engine.init(publicKey, parameters, ephemeral(publicKey.getParameters()));
        } else {
            ECPrivateKeyParameters privateKey = ecPrivate(key);
            engine.init(privateKey, parameters, new ECIESPublicKeyParser(privateKey.getParameters()));
        }
        return engine.processBlock(data, 0, data.length);
    }

    private static EphemeralKeyPairGenerator ephemeral(ECDomainParameters domain) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, RANDOM));
        return new EphemeralKeyPairGenerator(generator, k -> ((ECPublicKeyParameters)k).getQ().getEncoded(false));
    }

    /** ECIES with AES-GCM: V || AES-128-GCM(K, zero 12-byte nonce) of the data with its tag, K = KDF2-SHA256(V || Z), V the ephemeral point. */
    private static byte[] iesGCM(COKey key, byte[] data, boolean encrypt) throws Exception {
        byte[] v;
        BigInteger z;
        if (encrypt) {
            ECPublicKeyParameters publicKey = ecPublic(key);
            AsymmetricCipherKeyPair pair = ephemeral(publicKey.getParameters()).generate().getKeyPair();
            v = ((ECPublicKeyParameters)pair.getPublic()).getQ().getEncoded(false);
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(pair.getPrivate());
            z = agreement.calculateAgreement(publicKey);
        } else {
            ECPrivateKeyParameters privateKey = ecPrivate(key);
            int length = 1 + 2 * ((privateKey.getParameters().getCurve().getFieldSize() + 7) / 8);
            v = java.util.Arrays.copyOf(data, length);
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(privateKey);
            z = agreement.calculateAgreement(new ECPublicKeyParameters(privateKey.getParameters().getCurve().decodePoint(v),
                    privateKey.getParameters()));
            data = java.util.Arrays.copyOfRange(data, length, data.length);
        }
        KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
        kdf.init(new KDFParameters(Arrays.concatenate(v, BigIntegers.asUnsignedByteArray(v.length / 2, z)), null));
        byte[] k = new byte[16];
        kdf.generateBytes(k, 0, k.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", COKey.BC);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, new byte[12]));
        byte[] out = cipher.doFinal(data);
        return encrypt ? Arrays.concatenate(v, out) : out;
    }

    /* ---- signatures ---- */

    /** A sign or verify context: keeps the data until the final step. */
    static final class Signing implements COCrypto.Context {
        final COKey key;
        final int algorithm;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Signing(COKey key, int algorithm) {
            this.key = key;
            this.algorithm = algorithm;
            hash(algorithm);
        }

        void update(byte[] input, int offset, int length) {
            data.write(input, offset, length);
        }
    }

    /** The SM3 digest of Z (GM/T 0009, of the user ID and the public key) and the data: SM3_SM2_1's e. */
    static byte[] sm2Digest(java.security.PublicKey publicKey, byte[] userId, byte[] data) throws GeneralSecurityException {
        Digest sm3 = COCrypto.sm2Preprocess(publicKey, userId);
        sm3.update(data, 0, data.length);
        byte[] e = new byte[32];
        sm3.doFinal(e, 0);
        return e;
    }

    /** SM2_1's e: the data itself with hash NONE, its sm2Digest with SM3. */
    private static byte[] sm2E(COKey key, String hash, byte[] data) throws GeneralSecurityException {
        if ("SM3".equals(hash))
            return sm2Digest(pair(key).getPublic(), DEFAULT_USER_ID, data);
        if (!"NONE".equals(hash))
            throw new UnsupportedOperationException("Unsupported hash");
        return data;
    }

    static byte[] sign(COKey key, int algorithm, byte[] data) throws Exception {
        String hash = hash(algorithm);
        switch (family(algorithm)) {
            case SM2_1: {
                data = sm2E(key, hash, data);
                ECPrivateKeyParameters d = ecPrivate(key);
                BigInteger n = d.getParameters().getN(), e = new BigInteger(1, data), r, s;
                do {
                    BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                    r = e.add(d.getParameters().getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
                    s = r.signum() == 0 || r.add(k).equals(n) ? BigInteger.ZERO
                            : d.getD().add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d.getD()))).mod(n);
                } while (0 == s.signum());
                return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            }
            case ECDSA:
            case RSASSA_PKCS1:
                if (ECDSA == family(algorithm) || "NONE".equals(hash)) {
                    Signature signature = Signature.getInstance(hash + "with" + (ECDSA == family(algorithm) ? "ECDSA" : "RSA"), COKey.BC);
                    signature.initSign(pair(key).getPrivate(), RANDOM);
                    signature.update(data);
                    return signature.sign();
                }
                // hashed RSASSA_PKCS1: as PSS, a signer of rsa()
            case RSASSA_PSS: {
                org.bouncycastle.crypto.Signer signer = rsa(algorithm, hash, data);
                signer.init(true, new ParametersWithRandom(PrivateKeyFactory.createKey(pair(key).getPrivate().getEncoded()), RANDOM));
                signer.update(data, 0, data.length);
                return signer.generateSignature();
            }
            default:
                throw new UnsupportedOperationException("Unsupported signature");
        }
    }

    /** True when the signature of the data verifies with the public key of key. */
    static boolean verify(COKey key, int algorithm, byte[] data, byte[] signatureData) throws Exception {
        String hash = hash(algorithm);
        switch (family(algorithm)) {
            case SM2_1: {
                data = sm2E(key, hash, data);
                if (64 != signatureData.length)
                    return false;
                ECPublicKeyParameters q = ecPublic(key);
                BigInteger n = q.getParameters().getN(), e = new BigInteger(1, data);
                BigInteger r = new BigInteger(1, java.util.Arrays.copyOf(signatureData, 32)),
                        s = new BigInteger(1, java.util.Arrays.copyOfRange(signatureData, 32, 64)), t = r.add(s).mod(n);
                if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0)
                    return false;
                ECPoint x = ECAlgorithms.sumOfTwoMultiplies(q.getParameters().getG(), s, q.getQ(), t).normalize();
                return !x.isInfinity() && r.equals(e.add(x.getAffineXCoord().toBigInteger()).mod(n));
            }
            case ECDSA:
            case RSASSA_PKCS1:
                if (ECDSA == family(algorithm) || "NONE".equals(hash)) {
                    Signature signature = Signature.getInstance(hash + "with" + (ECDSA == family(algorithm) ? "ECDSA" : "RSA"), COKey.BC);
                    signature.initVerify(pair(key).getPublic());
                    signature.update(data);
                    try {
                        return signature.verify(signatureData);
                    } catch (java.security.SignatureException e) {
                        return false;
                    }
                }
                // hashed RSASSA_PKCS1: as PSS, a signer of rsa()
            case RSASSA_PSS: {
                org.bouncycastle.crypto.Signer signer = rsa(algorithm, hash, data);
                signer.init(false, PublicKeyFactory.createKey(pair(key).getPublic().getEncoded()));
                signer.update(data, 0, data.length);
                return signer.verifySignature(signatureData);
            }
            default:
                throw new UnsupportedOperationException("Unsupported signature");
        }
    }

    /**
     * RSASSA_PKCS1 with a hash (DigestInfo of its OID), or PSS with MGF1 of the same hash and a salt of its
     * length; raw PSS: the data is the hash of SHA-1, SHA-256 or SHA-512 by its length.
     */
    private static org.bouncycastle.crypto.Signer rsa(int algorithm, String hash, byte[] data) {
        if (RSASSA_PKCS1 == family(algorithm))
            return "SM3".equals(hash) ? new RSADigestSigner(new SM3Digest(), GMObjectIdentifiers.sm3) : new RSADigestSigner(digest(hash));
        if (!"NONE".equals(hash)) {
            Digest digest = digest(hash);
            return new PSSSigner(new RSABlindedEngine(), digest, digest.getDigestSize());
        }
        switch (data.length) {
            case 20: return PSSSigner.createRawSigner(new RSABlindedEngine(), new SHA1Digest());
            case 32: return PSSSigner.createRawSigner(new RSABlindedEngine(), new SHA256Digest());
            case 64: return PSSSigner.createRawSigner(new RSABlindedEngine(), new SHA512Digest());
            default: throw new IllegalArgumentException("Not a digest");
        }
    }

    /* ---- key agreement ---- */

    /** WCSP ids of the key agreements (DH with RSA key pairs has no served implementation). */
    static final int DH = 0x10400, DHE = 0x10401, ECDH = 0x800400, ECDHE = 0x800401, SM2_2 = 0x20400;
    private static final DHParameters DH_GROUP = DHStandardGroups.rfc3526_2048;

    /**
     * One side of a key agreement. ECDH: self key pair and peer public key; ECDHE on secp256r1 and DHE in the
     * 2048-bit MODP group of RFC 3526: the ephemeral public values (EC 04||X||Y, DH Y of 256 bytes) are the
     * agreement data; their shared secret gives the key by KDF2 (X9.63) with SHA-256. SM2_2: the key exchange
     * of GM/T 0003.3 with SM3; the side that starts (Init, Final) is the initiator, the one-step side the responder.
     */
    static final class Agreement implements COCrypto.Context {
        final int algorithm;
        final COKey self;
        final byte[] selfId;
        AsymmetricCipherKeyPair ephemeral;
        byte[] selfAgreementData = new byte[0];
        /** The session key's algorithm and bits, kept from Init to Final. */
        int keyAlgorithm, keyBits;

        Agreement(int algorithm, COKey self, byte[] selfId) throws GeneralSecurityException {
            this.algorithm = algorithm;
            this.self = self;
            this.selfId = selfId;
            switch (algorithm) {
                case ECDH:
                    ecPrivate(self);
                    break;
                case SM2_2:
                    ephemeral = ephemeral(ecPrivate(self).getParameters()).generate().getKeyPair();
                    selfAgreementData = ((ECPublicKeyParameters)ephemeral.getPublic()).getQ().getEncoded(false);
                    break;
                case ECDHE:
                    ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(COKey.CURVES[2]);
                    ephemeral = ephemeral(new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH())).generate().getKeyPair();
                    selfAgreementData = ((ECPublicKeyParameters)ephemeral.getPublic()).getQ().getEncoded(false);
                    break;
                case DHE:
                    DHKeyPairGenerator generator = new DHKeyPairGenerator();
                    generator.init(new DHKeyGenerationParameters(RANDOM, DH_GROUP));
                    ephemeral = generator.generateKeyPair();
                    selfAgreementData = BigIntegers.asUnsignedByteArray(256, ((DHPublicKeyParameters)ephemeral.getPublic()).getY());
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported key agreement");
            }
        }

        /** The secret of keyBits bits agreed with the peer: its public key (ECDH, SM2_2), agreement data (the ephemeral ones) and ID (SM2_2). */
        byte[] agree(int keyBits, COKey peer, byte[] peerAgreementData, byte[] peerId, boolean initiator) throws Exception {
            byte[] z;
            switch (algorithm) {
                case SM2_2: {
                    ECDomainParameters domain = ecPrivate(self).getParameters();
                    SM2KeyExchange exchange = new SM2KeyExchange();
                    exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator, ecPrivate(self),
                            (ECPrivateKeyParameters)ephemeral.getPrivate()), selfId));
                    return exchange.calculateKey(keyBits, new ParametersWithID(new SM2KeyExchangePublicParameters(ecPublic(peer),
                            new ECPublicKeyParameters(domain.getCurve().decodePoint(peerAgreementData), domain)), peerId));
                }
                case ECDH:
                case ECDHE: {
                    ECPrivateKeyParameters d = ECDH == algorithm ? ecPrivate(self) : (ECPrivateKeyParameters)ephemeral.getPrivate();
                    ECPublicKeyParameters q = ECDH == algorithm ? ecPublic(peer)
                            : new ECPublicKeyParameters(d.getParameters().getCurve().decodePoint(peerAgreementData), d.getParameters());
                    ECDHBasicAgreement agreement = new ECDHBasicAgreement();
                    agreement.init(d);
                    z = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), agreement.calculateAgreement(q));
                    break;
                }
                default: {
                    DHBasicAgreement agreement = new DHBasicAgreement();
                    agreement.init(ephemeral.getPrivate());
                    z = BigIntegers.asUnsignedByteArray(256, agreement.calculateAgreement(
                            new DHPublicKeyParameters(new BigInteger(1, peerAgreementData), DH_GROUP)));
                }
            }
            KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
            kdf.init(new KDFParameters(z, null));
            byte[] secret = new byte[keyBits / 8];
            kdf.generateBytes(secret, 0, secret.length);
            return secret;
        }
    }

    private COAsym() {}
}
