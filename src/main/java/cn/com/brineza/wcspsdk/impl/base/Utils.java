package cn.com.brineza.wcspsdk.impl.base;

import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.AEADParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.AsymmetricKey;
import cn.com.brineza.wcspsdk.baseservice.co.BlockPaddingParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.ECNamedAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Key;
import cn.com.brineza.wcspsdk.baseservice.co.KeyAgreementParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.KeyBitsAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.PBKDFParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.RSAAlgorithmParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.SecretKey;
import cn.com.brineza.wcspsdk.baseservice.co.SignPreprocessParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.km.KMNamedKey;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
public final class Utils {

    /**
     * C模块头部字节数
     */
    private static final byte HEADER_LENGTH = 34;

    // Immutable record of one algorithm id and its settings. Every constructor assigns every
    // field, giving the fields its spec does not cover 0 or an empty array, so a reader gets no
    // null from those defaults. Which fields carry meaning depends on the constructor that built
    // the record, so a consumer must know which factory produced the id.
    public static class AlgorithmVO {
        /**
         * Numeric algorithm id picked by the factories below; 0 is also what they return when a
         * key's algorithm is unknown and for "Secret" keys, so 0 alone does not name an algorithm.
         */
        public final int id;
        /**
         * Curve code from getECNameId: 0 for sm2p256v1, 1 for secp256k1, 2 for secp256r1; 0 is
         * also the default on records without a curve.
         */
        public final int ecNameId;
        public final int modulusBits;
        public final long publicExponent;
        /**
         * Key size and fixed-nonce size from KeyBitsAlgorithmParameterSpec, set directly or copied
         * from the working-key record by the enveloped constructor.
         */
        final int keyBits;
        final int fixedNonceBits;
        /**
         * Derivation input shared by two record kinds: the KDF factor, or the PBKDF salt; info
         * below likewise holds either the KDF info or the PBKDF password.
         */
        final byte[] factor;
        final byte[] info;
        final int iterationCount;
        /**
         * Key-agreement identities and peer data, copied from KeyAgreementParameterSpec after
         * newAgreeSecretKeyAlgorithmVO has replaced nulls with empty arrays.
         */
        final byte[] selfId;
        final byte[] peerAgreementData;
        final byte[] peerId;
        /**
         * Public key data and user id used by the SM2_SM3 and RSA_SM3 digest records.
         */
        final byte[] publicKeyData;
        final byte[] userId;
        /**
         * 0 for PKCS7Padding and 1 for NoPadding, as mapped by getPaddingType; records without
         * padding also hold 0, so the value only means something on cipher records.
         */
        public final int paddingType;
        /**
         * IV for IV and AEAD cipher records; empty elsewhere.
         */
        public final byte[] iv;
        /**
         * AEAD tag length in bits and associated data; both stay 0 or empty for all other records.
         */
        final int tagBits;
        final byte[] aad;
        /**
         * Mode id of the working key in an enveloped cipher record; 0 on every other record.
         */
        public final int workingId;

        /**
         * Record carrying only an id, used for algorithms that take no settings.
         */
        AlgorithmVO(final int id) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Key-generation record for an EC key; throws for a missing or unknown curve name.
         */
        AlgorithmVO(final int id, final ECNamedAlgorithmParameterSpec ecNamedAlgorithmParameter) throws InvalidParameterException {
            this.id = id;
            this.ecNameId = AlgorithmVO.getECNameId(ecNamedAlgorithmParameter);
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * RSA key-generation record; the values are stored as given, since
         * newAsymmetricKeyAlgorithmVO has already checked and defaulted them.
         */
        AlgorithmVO(final int id, final RSAAlgorithmParameterSpec rsaAlgorithmParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = rsaAlgorithmParameter.modulusBits();
            this.publicExponent = rsaAlgorithmParameter.publicExponent();
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Secret-key record carrying key size and fixed-nonce size.
         */
        AlgorithmVO(final int id, final KeyBitsAlgorithmParameterSpec keyBitsAlgorithmParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = keyBitsAlgorithmParameter.keyBits();
            this.fixedNonceBits = keyBitsAlgorithmParameter.fixedNonceBits();
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * KDF record; only factor and info are kept, the secretKey inside the spec is not part of
         * the record.
         */
        AlgorithmVO(final int id, final KDFParameterSpec kdfParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = kdfParameter.factor();
            this.info = kdfParameter.info();
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * PBKDF record: the salt is stored in factor and the password in info, so the same two
         * fields serve both derivation kinds, and iterationCount is set only here.
         */
        AlgorithmVO(final int id, final PBKDFParameterSpec pbkdfParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = pbkdfParameter.salt();
            this.info = pbkdfParameter.password();
            this.iterationCount = pbkdfParameter.iterationCount();
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Key-agreement record; the three byte arrays are copied in, while the self key pair and
         * peer public key held by the spec are not.
         */
        AlgorithmVO(final int id, final KeyAgreementParameterSpec keyAgreementParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = keyAgreementParameter.selfId();
            this.peerAgreementData = keyAgreementParameter.peerAgreementData();
            this.peerId = keyAgreementParameter.peerId();
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Sign-preprocessing record for the SM2_SM3 and RSA_SM3 digests.
         */
        AlgorithmVO(final int id, final SignPreprocessParameterSpec signPreprocessParameter) {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = signPreprocessParameter.publicKeyData();
            this.userId = signPreprocessParameter.userId();
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Block cipher record without IV, such as ECB; throws for a padding name other than
         * PKCS7Padding or NoPadding.
         */
        AlgorithmVO(final int id, final BlockPaddingParameterSpec blockPaddingParameter) throws InvalidParameterException {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = AlgorithmVO.getPaddingType(blockPaddingParameter);
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * IV cipher record; getPaddingType compiles for an IVParameterSpec argument only because
         * IVParameterSpec is a BlockPaddingParameterSpec subtype.
         */
        AlgorithmVO(final int id, final IVParameterSpec ivParameter) throws InvalidParameterException {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = AlgorithmVO.getPaddingType(ivParameter);
            this.iv = ivParameter.iv();
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * AEAD record carrying padding, IV, tag length and associated data; AEADParameterSpec is
         * likewise a BlockPaddingParameterSpec subtype.
         */
        AlgorithmVO(final int id, final AEADParameterSpec aeadParameter) throws InvalidParameterException {
            this.id = id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = AlgorithmVO.getPaddingType(aeadParameter);
            this.iv = aeadParameter.iv();
            this.tagBits = aeadParameter.tagBits();
            this.aad = aeadParameter.aad();
            this.workingId = 0;
        }

        /**
         * Enveloped cipher record: id comes from the protection record, key and nonce sizes from
         * the working-key record, and workingId names the mode that the working key runs in.
         */
        AlgorithmVO(final AlgorithmVO protectionAlgorithmVO, final AlgorithmVO workingKeyAlgorithmVO, final int workingAlgorithmId) {
            this.id = protectionAlgorithmVO.id;
            this.ecNameId = 0;
            this.modulusBits = 0;
            this.publicExponent = 0;
            this.keyBits = workingKeyAlgorithmVO.keyBits;
            this.fixedNonceBits = workingKeyAlgorithmVO.fixedNonceBits;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = workingAlgorithmId;
        }

        /**
         * Record built from raw codes, bypassing the name and spec checks.
         */
        AlgorithmVO(final int id, final int ecNameId, final int modulusBits) {
            this.id = id;
            this.ecNameId = ecNameId;
            this.modulusBits = modulusBits;
            this.publicExponent = 0;
            this.keyBits = 0;
            this.fixedNonceBits = 0;
            this.factor = new byte[0];
            this.info = new byte[0];
            this.iterationCount = 0;
            this.selfId = new byte[0];
            this.peerAgreementData = new byte[0];
            this.peerId = new byte[0];
            this.publicKeyData = new byte[0];
            this.userId = new byte[0];
            this.paddingType = 0;
            this.iv = new byte[0];
            this.tagBits = 0;
            this.aad = new byte[0];
            this.workingId = 0;
        }

        /**
         * Rejects null or empty before the switch, because a switch on a null String throws
         * NullPointerException rather than reaching the default branch.
         */
        private static int getECNameId(final ECNamedAlgorithmParameterSpec algorithmParameter) throws InvalidParameterException {
            if (null == algorithmParameter.ecName() || algorithmParameter.ecName().isEmpty())
                throw new InvalidParameterException("Invalid EC key algorithm parameter: ecName");

            switch (algorithmParameter.ecName()) {
                case "sm2p256v1":
                    return 0;
                case "secp256k1":
                    return 1;
                case "secp256r1":
                    return 2;
                default:
                    throw new InvalidParameterException("Invalid EC key algorithm parameter: ecName");
            }
        }

        /**
         * Maps the padding name to 0 for PKCS7Padding or 1 for NoPadding; any other name is
         * rejected, and getCO1PaddingType later inverts this numbering.
         */
        private static int getPaddingType(final BlockPaddingParameterSpec blockPaddingParameter) throws InvalidParameterException {
            switch (blockPaddingParameter.padding()) {
                case "PKCS7Padding":
                    return 0;
                case "NoPadding":
                    return 1;
                default:
                    throw new InvalidParameterException("Invalid symmetric cipher parameter: padding");
            }
        }

    }

    // Shared record with id 0 and every setting zero or empty.
    public static final AlgorithmVO defaultAlgorithmVO = new AlgorithmVO(0);
    // Shared record whose id, 0xFFFFFFFE, is -2 as an int.
    public static final AlgorithmVO dciAlgorithmVO = new AlgorithmVO(0xFFFFFFFE);

    // Validates and defaults a key-generation request for an asymmetric key, returning its record.
    public static AlgorithmVO newAsymmetricKeyAlgorithmVO(final String algorithm, final AlgorithmParameterSpec algorithmParameter)
            throws InvalidParameterException {
        // A null or empty name is treated as a caller error (IllegalArgumentException), while an
        // unknown name below is an InvalidParameterException.
        if (null == algorithm || algorithm.isEmpty())
            throw new IllegalArgumentException("Argument \"algorithm\" is null");

        switch (algorithm) {
            case "SM2":
                // SM2 fixes its own curve, so any parameter at all is rejected.
                if (null != algorithmParameter)
                    throw new InvalidParameterException("Invalid SM2 key algorithm parameter");
                return new AlgorithmVO(131328);
            case "EC":
                // EC without a parameter defaults to the sm2p256v1 curve; checkKeyAlgorithm
                // likewise treats an EC key with no parameter as an SM2-curve key.
                if (null == algorithmParameter)
                    return new AlgorithmVO(8388608, new ECNamedAlgorithmParameterSpec("sm2p256v1"));
                if (!(algorithmParameter instanceof ECNamedAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid EC key algorithm parameter");
                return new AlgorithmVO(8388608, (ECNamedAlgorithmParameterSpec) algorithmParameter);
            case "RSA":
                // RSA without a parameter defaults to a 2048-bit modulus and public exponent
                // 65537.
                if (null == algorithmParameter)
                    return new AlgorithmVO(65536, new RSAAlgorithmParameterSpec(2048, 65537L));
                if (!(algorithmParameter instanceof RSAAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid RSA key algorithm parameter");
                RSAAlgorithmParameterSpec parm = (RSAAlgorithmParameterSpec) algorithmParameter;
                // Only these four modulus sizes are accepted; for example 1536 throws.
                switch (parm.modulusBits()) {
                    case 1024:
                    case 2048:
                    case 3072:
                    case 4096:
                        break;
                    default:
                        throw new InvalidParameterException("Invalid RSA key algorithm parameter: modulusBits");
                }
                // An exponent of 0 means "use the default", so (3072, 0) becomes (3072, 65537);
                // any value besides 0, 3 and 65537 is rejected.
                if (0L == parm.publicExponent()) {
                    parm = new RSAAlgorithmParameterSpec(parm.modulusBits(), 65537L);
                } else if (65537L != parm.publicExponent() && 3L != parm.publicExponent()) {
                    throw new InvalidParameterException("Invalid RSA key algorithm parameter: publicExponent");
                }
                return new AlgorithmVO(65536, parm);
            default:
                throw new InvalidParameterException("Invalid asymmetric key algorithm: " + algorithm);
        }
    }

    // Validates and defaults a secret-key request, returning a record with the final key size and
    // fixed-nonce size.
    public static AlgorithmVO newSecretKeyAlgorithmVO(final String algorithm, final AlgorithmParameterSpec algorithmParameter)
            throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty())
            throw new IllegalArgumentException("Argument \"algorithm\" is null");

        KeyBitsAlgorithmParameterSpec parm;

        switch (algorithm) {
            case "AES":
                // The default spec is handed straight to the constructor without going through the
                // checks below.
                if (null == algorithmParameter)
                    return new AlgorithmVO(32768, new KeyBitsAlgorithmParameterSpec(128));
                if (!(algorithmParameter instanceof KeyBitsAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid AES key algorithm parameter");
                parm = (KeyBitsAlgorithmParameterSpec) algorithmParameter;
                switch (parm.keyBits()) {
                    case 128:
                    case 192:
                    case 256:
                        // The fixed nonce must be a whole number of bytes, at most 16: 96 bits (12
                        // bytes) passes, 100 fails the multiple-of-8 test and 136 (17 bytes) is
                        // too long.
                        if (parm.fixedNonceBits() < 0 || 0 != (parm.fixedNonceBits() % Byte.SIZE) || parm.fixedNonceBits() / Byte.SIZE > 16)
                            throw new InvalidParameterException("Invalid AES key algorithm parameter: fixedNonceBits");
                        return new AlgorithmVO(32768, parm);
                    default:
                        throw new InvalidParameterException("Invalid AES key algorithm parameter: keyBits");
                }
            case "SM4":
                if (null == algorithmParameter)
                    return new AlgorithmVO(1024, new KeyBitsAlgorithmParameterSpec(128));
                if (!(algorithmParameter instanceof KeyBitsAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid SM4 key algorithm parameter");
                parm = (KeyBitsAlgorithmParameterSpec) algorithmParameter;
                // SM4 accepts only 128-bit keys, with the same 16-byte nonce limit as AES.
                switch (parm.keyBits()) {
                    case 128:
                        if (parm.fixedNonceBits() < 0 || 0 != (parm.fixedNonceBits() % Byte.SIZE) || parm.fixedNonceBits() / Byte.SIZE > 16)
                            throw new InvalidParameterException("Invalid SM4 key algorithm parameter: fixedNonceBits");
                        return new AlgorithmVO(1024, parm);
                    default:
                        throw new InvalidParameterException("Invalid SM4 key algorithm parameter: keyBits");
                }
            case "DESede":
                if (null == algorithmParameter)
                    return new AlgorithmVO(33024, new KeyBitsAlgorithmParameterSpec(192));
                if (!(algorithmParameter instanceof KeyBitsAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid DESede key algorithm parameter");
                parm = (KeyBitsAlgorithmParameterSpec) algorithmParameter;
                // 112 is rewritten to 128 and falls through to the shared break, 168 is rewritten
                // to 192, and 128 and 192 pass as given; so keys are stored at 128 or 192 bits.
                switch (parm.keyBits()) {
                    case 112:
                        parm = new KeyBitsAlgorithmParameterSpec(128, parm.fixedNonceBits());
                    case 128:
                    case 192:
                        break;
                    case 168:
                        parm = new KeyBitsAlgorithmParameterSpec(192, parm.fixedNonceBits());
                        break;
                    default:
                        throw new InvalidParameterException("Invalid DESede key algorithm parameter: keyBits");
                }
                // The DESede nonce limit is 8 bytes, so 64 bits is the largest value accepted.
                if (parm.fixedNonceBits() < 0 || 0 != (parm.fixedNonceBits() % Byte.SIZE) || parm.fixedNonceBits() / Byte.SIZE > 8)
                    throw new InvalidParameterException("Invalid DESede key algorithm parameter: fixedNonceBits");
                return new AlgorithmVO(33024, parm);
            case "Secret":
                // A generic secret has no default size, so a KeyBitsAlgorithmParameterSpec is
                // required.
                if (null == algorithmParameter || !(algorithmParameter instanceof KeyBitsAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid secret key algorithm parameter");
                parm = (KeyBitsAlgorithmParameterSpec) algorithmParameter;
                // Any whole number of bytes from 8 bits up is accepted; 0 and 12 throw, 24 passes.
                if (parm.keyBits() < Byte.SIZE || 0 != (parm.keyBits() % Byte.SIZE))
                    throw new InvalidParameterException("Invalid secret key algorithm parameter: keyBits");
                if (0 != parm.fixedNonceBits())
                    throw new InvalidParameterException("Invalid key algorithm parameter: fixedNonceBits");
                // Generic secrets get id 0, the same id used elsewhere for an unknown algorithm.
                return new AlgorithmVO(0, parm);
            case "TLSv12":
                // TLSv12 defaults to 384 bits and accepts no other size and no fixed nonce.
                if (null == algorithmParameter)
                    return new AlgorithmVO(-3, new KeyBitsAlgorithmParameterSpec(384));
                if (!(algorithmParameter instanceof KeyBitsAlgorithmParameterSpec))
                    throw new InvalidParameterException("Invalid TLSv12 key algorithm parameter");
                parm = (KeyBitsAlgorithmParameterSpec) algorithmParameter;
                switch (parm.keyBits()) {
                    case 384:
                        break;
                    default:
                        throw new InvalidParameterException("Invalid TLSv12 key algorithm parameter: keyBits");
                }
                if (0 != parm.fixedNonceBits())
                    throw new InvalidParameterException("Invalid TLSv12 key algorithm parameter: fixedNonceBits");
                return new AlgorithmVO(-3, parm);
            default:
                throw new InvalidParameterException("Invalid secret key algorithm: " + algorithm);
        }
    }

    // Validates a KDF request and maps the derivation name to its id; parameter must not be null,
    // as it is read at once.
    public static AlgorithmVO newDeriveSecretKeyAlgorithmVO(final String algorithm, final KDFParameterSpec parameter)
            throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty())
            throw new IllegalArgumentException("Argument \"derivationAlgorithm\" is null");

        if (null == parameter.secretKey())
            throw new InvalidParameterException("Invalid key derivation parameter: secretKey");
        // The factor must hold at least one byte.
        if (null == parameter.factor() || parameter.factor().length < 1)
            throw new InvalidParameterException("Invalid key derivation parameter: factor");
        KDFParameterSpec parm;
        // A null info becomes an empty array, so the GPKDF ECB checks below can read its length
        // and the record never holds null info.
        if (null == parameter.info()) {
            parm = new KDFParameterSpec(parameter.secretKey(), parameter.factor(), new byte[0]);
        } else {
            parm = parameter;
        }
        switch (algorithm) {
            case "HKDF_SHA1":
                return new AlgorithmVO(-1879048190, parm);
            case "HKDF_SHA256":
                return new AlgorithmVO(-1879048188, parm);
            case "HKDF_SHA512":
                return new AlgorithmVO(-1879048184, parm);
            case "HKDF_SM3":
                return new AlgorithmVO(-1879048191, parm);
            case "GPKDF_SM4_CBC":
                return new AlgorithmVO(-1862269950, parm);
            case "GPKDF_SM4_ECB":
                // The ECB variants take no info; a non-empty info is rejected here, while the CBC
                // variants accept it.
                if (parm.info().length > 0)
                    throw new InvalidParameterException("Invalid GPKDF key derivation parameter: info");
                return new AlgorithmVO(-1862269951, parm);
            case "GPKDF_AES_CBC":
                return new AlgorithmVO(-1862238206, parm);
            case "GPKDF_AES_ECB":
                if (parm.info().length > 0)
                    throw new InvalidParameterException("Invalid GPKDF key derivation parameter: info");
                return new AlgorithmVO(-1862238207, parm);
            case "GPKDF_DESede_CBC":
                return new AlgorithmVO(-1862237950, parm);
            case "GPKDF_DESede_ECB":
                if (parm.info().length > 0)
                    throw new InvalidParameterException("Invalid GPKDF key derivation parameter: info");
                return new AlgorithmVO(-1862237951, parm);
            default:
                throw new InvalidParameterException("Invalid key derivation algorithm: " + algorithm);
        }
    }

    // Validates a password-based derivation request and maps its name to an id.
    public static AlgorithmVO newDeriveSecretKeyAlgorithmVO(final String algorithm, final PBKDFParameterSpec parameter)
            throws InvalidParameterException {
        if (null == algorithm || algorithm.isEmpty())
            throw new IllegalArgumentException("Argument \"derivationAlgorithm\" is null");

        // Password and salt must each hold at least one byte.
        if (null == parameter.password() || parameter.password().length < 1)
            throw new InvalidParameterException("Invalid PBKDF key derivation parameter: password");
        if (null == parameter.salt() || parameter.salt().length < 1)
            throw new InvalidParameterException("Invalid PBKDF key derivation parameter: salt");
        // Fewer than 1024 iterations is rejected; 1024 itself passes.
        if (parameter.iterationCount() < 1024)
            throw new InvalidParameterException("Invalid PBKDF key derivation parameter: iterationCount");
        switch (algorithm) {
            case "PBKDF_SHA1":
                return new AlgorithmVO(-1845493758, parameter);
            case "PBKDF_SHA256":
                return new AlgorithmVO(-1845493756, parameter);
            case "PBKDF_SHA512":
                return new AlgorithmVO(-1845493752, parameter);
            case "PBKDF_SM3":
                return new AlgorithmVO(-1845493759, parameter);
            default:
                throw new InvalidParameterException("Invalid key derivation algorithm: " + algorithm);
        }
    }

    // Validates a key-agreement request for the named protocol, returning its record; parameter
    // must not be null.
    public static AlgorithmVO newAgreeSecretKeyAlgorithmVO(final String algorithm, final KeyAgreementParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException {
        if (null == algorithm || algorithm.isEmpty())
            throw new IllegalArgumentException("Argument \"agreementAlgorithm\" is null");

        // Null identity and peer fields are replaced by empty arrays one at a time, each rebuild
        // keeping the replacements made before it; a spec with all three null leaves with three
        // empty arrays, so the length checks below never see null.
        KeyAgreementParameterSpec parm = parameter;
        if (null == parm.selfId())
            parm = new KeyAgreementParameterSpec(parm.selfKeyPair(), new byte[0], parm.peerPublicKey(), parm.peerAgreementData(), parm.peerId());
        if (null == parm.peerAgreementData())
            parm = new KeyAgreementParameterSpec(parm.selfKeyPair(), parm.selfId(), parm.peerPublicKey(), new byte[0], parm.peerId());
        if (null == parm.peerId())
            parm = new KeyAgreementParameterSpec(parm.selfKeyPair(), parm.selfId(), parm.peerPublicKey(), parm.peerAgreementData(), new byte[0]);
        switch (algorithm) {
            // DH requires a self key pair that passes checkKeyAlgorithm against "RSA", a peer key
            // of the same family if given, and no identities or peer data; its record carries only
            // the id.
            case "DH":
                if (null == parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid DH key agreement parameter: selfKeyPair");
                Utils.checkKeyAlgorithm(parm.selfKeyPair(), "RSA");
                if (null != parm.selfId() && parm.selfId().length > 0)
                    throw new InvalidParameterException("Invalid DH key agreement parameter: selfId");
                if (null != parm.peerPublicKey())
                    Utils.checkKeyAlgorithm(parm.peerPublicKey(), "RSA");
                if (parm.peerAgreementData().length > 0)
                    throw new InvalidParameterException("Invalid DH key agreement parameter: peerAgreementData");
                if (parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid DH key agreement parameter: peerId");
                return new AlgorithmVO(66560);
            // DHE takes no key pair, no identities and no peer public key; only peerAgreementData
            // may be set, and it travels in the record.
            case "DHE":
                if (null != parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid DHE key agreement parameter: selfKeyPair");
                if (parm.selfId().length > 0)
                    throw new InvalidParameterException("Invalid DHE key agreement parameter: selfId");
                if (null != parm.peerPublicKey())
                    throw new InvalidParameterException("Invalid DHE key agreement parameter: peerPublicKey");
                if (parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid DHE key agreement parameter: peerId");
                return new AlgorithmVO(66561, parm);
            // ECDH mirrors DH for "EC" keys: a non-SM2-curve self key pair is required, and no
            // identities or peer data are allowed.
            case "ECDH":
                if (null == parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid ECDH key agreement parameter: selfKeyPair");
                Utils.checkKeyAlgorithm(parm.selfKeyPair(), "EC");
                if (parm.selfId().length > 0)
                    throw new InvalidParameterException("Invalid ECDH key agreement parameter: selfId");
                if (null != parm.peerPublicKey())
                    Utils.checkKeyAlgorithm(parm.peerPublicKey(), "EC");
                if (parm.peerAgreementData().length > 0)
                    throw new InvalidParameterException("Invalid ECDH key agreement parameter: peerAgreementData");
                if (parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid ECDH key agreement parameter: peerId");
                return new AlgorithmVO(8389632);
            // ECDHE mirrors DHE: only peerAgreementData may be set.
            case "ECDHE":
                if (null != parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid ECDHE key agreement parameter: selfKeyPair");
                if (parm.selfId().length > 0)
                    throw new InvalidParameterException("Invalid ECDHE key agreement parameter: selfId");
                if (null != parm.peerPublicKey())
                    throw new InvalidParameterException("Invalid ECDHE key agreement parameter: peerPublicKey");
                if (parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid ECDHE key agreement parameter: peerId");
                return new AlgorithmVO(8389633, parm);
            // SM2_2 needs an SM2 self key pair and a non-empty selfId.
            case "SM2_2":
                if (null == parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid SM2_2 key agreement parameter: selfKeyPair");
                Utils.checkKeyAlgorithm(parm.selfKeyPair(), "SM2");
                if (parm.selfId().length < 1)
                    throw new InvalidParameterException("Invalid SM2_2 key agreement parameter: selfId");
                // The peer public key, peerAgreementData and peerId come all together or not at
                // all; with only a peer key and peerId, for example, this throws.
                if (null != parm.peerPublicKey()) {
                    Utils.checkKeyAlgorithm(parm.peerPublicKey(), "SM2");
                    if (parm.peerAgreementData().length < 1 || parm.peerId().length < 1)
                        throw new InvalidParameterException("Invalid SM2_2 key agreement parameter: peerPublicKey or peerAgreementData or peerId");
                } else if (parm.peerAgreementData().length > 0 || parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid SM2_2 key agreement parameter: peerPublicKey or peerAgreementData or peerId");
                return new AlgorithmVO(132096, parm);
            // SM9_2 follows the same rules as SM2_2 with SM9 keys.
            case "SM9_2":
                if (null == parm.selfKeyPair())
                    throw new InvalidParameterException("Invalid SM9_2 key agreement parameter: selfKeyPair");
                Utils.checkKeyAlgorithm(parm.selfKeyPair(), "SM9");
                if (parm.selfId().length < 1)
                    throw new InvalidParameterException("Invalid SM9_2 key agreement parameter: selfId");
                if (null != parm.peerPublicKey()) {
                    Utils.checkKeyAlgorithm(parm.peerPublicKey(), "SM9");
                    if (parm.peerAgreementData().length < 1 || parm.peerId().length < 1)
                        throw new InvalidParameterException("Invalid SM9_2 key agreement parameter: peerPublicKey or peerAgreementData or peerId");
                } else if (parm.peerAgreementData().length > 0 || parm.peerId().length > 0)
                    throw new InvalidParameterException("Invalid SM9_2 key agreement parameter: peerPublicKey or peerAgreementData or peerId");
                return new AlgorithmVO(263168, parm);
            default:
                throw new InvalidParameterException("Invalid key agreement algorithm: " + algorithm);
        }
    }

    // Maps a digest name to its record; plain digests take no parameter, while the two
    // preprocessing digests require a SignPreprocessParameterSpec.
    public static AlgorithmVO newDigestAlgorithmVO(final String algorithm, final AlgorithmParameterSpec parameter)
            throws InvalidParameterException {
        // A null name acts as SM3 with id 1, but only without a parameter.
        if (null == algorithm)
            if (null == parameter) return new AlgorithmVO(1);
            else throw new InvalidParameterException("Invalid SM3 digest parameter");

        switch (algorithm) {
            case "SM3":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid SM3 digest parameter");
                return new AlgorithmVO(1);
            case "SHA1":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid SHA1 digest parameter");
                return new AlgorithmVO(2);
            case "SHA256":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid SHA256 digest parameter");
                return new AlgorithmVO(4);
            case "SHA512":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid SHA512 digest parameter");
                return new AlgorithmVO(8);
            // SM2_SM3 needs non-empty public key data that passes the SM2 public-key check.
            case "SM2_SM3":
                if (null == parameter || !(parameter instanceof SignPreprocessParameterSpec))
                    throw new InvalidParameterException("Invalid SM2_SM3 digest parameter");
                SignPreprocessParameterSpec parm = (SignPreprocessParameterSpec) parameter;
                if (null == parm.publicKeyData() || parm.publicKeyData().length < 1 ||
                        !ConversionUtils.SM2PublicKeyData.check(parm.publicKeyData()))
                    throw new InvalidParameterException("Invalid SM2_SM3 digest parameter: publicKeyData");
                // A null or empty user id is replaced by a fixed default user id.
                if (null == parm.userId() || parm.userId().length < 1)
                    parm = new SignPreprocessParameterSpec(parm.publicKeyData(), ConversionUtils.Data.fromUTF8String("1234567812345678"));
                // Uses id 131585, the same id newSignatureAlgorithmVO gives SM3_SM2_1.
                return new AlgorithmVO(131585, parm);
            case "RSA_SM3":
                if (null == parameter || !(parameter instanceof SignPreprocessParameterSpec))
                    throw new InvalidParameterException("Invalid RSA_SM3 digest parameter");
                parm = (SignPreprocessParameterSpec) parameter;
                if (null == parm.publicKeyData() || parm.publicKeyData().length < 1 ||
                        !ConversionUtils.RSAPublicKeyData.check(parm.publicKeyData()))
                    throw new InvalidParameterException("Invalid RSA_SM3 digest parameter: publicKeyData");
                // Here only a null userId is replaced; an empty one is kept as given.
                if (null == parm.userId())
                    parm = new SignPreprocessParameterSpec(parm.publicKeyData(), ConversionUtils.Data.fromUTF8String("1234567812345678"));
                // Uses id 66049, the same id as SM3_RSASSA_PKCS1_v1.5 in newSignatureAlgorithmVO.
                return new AlgorithmVO(66049, parm);
            default:
                throw new InvalidParameterException("Invalid digest algorithm: " + algorithm);
        }
    }

    // Picks the asymmetric encryption id for a key, either from an explicit name or from the key's
    // own algorithm.
    public static AlgorithmVO newCipherAlgorithmVO(final AsymmetricKey asymmetricKey, final String algorithm, final AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException {
        // No asymmetric cipher takes a parameter spec.
        if (null != parameter)
            throw new InvalidParameterException("Invalid asymmetric cipher parameter");

        // Without a name, an unknown key algorithm gives id 0, and a known one picks that key
        // family's default scheme.
        if (null == algorithm)
            if (null == asymmetricKey.algorithm()) return new AlgorithmVO(0);
            else
                switch (asymmetricKey.algorithm()) {
                    case "SM2":
                        return new AlgorithmVO(133120);
                    // An RSA key defaults to the RSAES_OAEP id, not to RSAES_PKCS1_v1.5.
                    case "RSA":
                        return new AlgorithmVO(-2147416064);
                    case "EC":
                        // An EC key with no parameter or on sm2p256v1 gets the SM2_3 id, any other
                        // curve the ECIES_SHA256 id; the cast assumes EC keys carry
                        // ECNamedAlgorithmParameterSpec.
                        if (null == asymmetricKey.algorithmParameter() ||
                                ((ECNamedAlgorithmParameterSpec) asymmetricKey.algorithmParameter()).ecName().equals("sm2p256v1"))
                            return new AlgorithmVO(133120);
                        else return new AlgorithmVO(8390660);
                    case "SM9":
                        return new AlgorithmVO(264192);
                    default:
                        throw new RuntimeException("Unexpected value");
                }

        // An explicit name must match the key family; checkKeyAlgorithm lets a key of unknown
        // algorithm pass.
        switch (algorithm) {
            case "SM2_3":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM2");
                return new AlgorithmVO(133120);
            case "RSAES_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(67584);
            case "RSAES_OAEP":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147416064);
            case "SM9_3":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM9");
                return new AlgorithmVO(264192);
            case "ECIES_SHA256":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(8390660);
            case "ECIES_SHA256_AES_CBC":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(-1870657532);
            case "ECIES_SHA256_AES_GCM":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(-796915708);
            default:
                throw new InvalidParameterException("Invalid asymmetric cipher algorithm: " + algorithm);
        }
    }

    // Picks the symmetric cipher id and a normalised spec for a key, from an explicit name or from
    // the key's own algorithm and the spec's type.
    public static AlgorithmVO newCipherAlgorithmVO(final SecretKey secretKey, final String algorithm, final AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException {
        // Spec types are tested AEAD first, then IV, then block padding, because the more specific
        // specs are BlockPaddingParameterSpec subtypes and would also match the last test.
        if (null == algorithm) {
            if (null == secretKey.algorithm()) {
                // With neither name nor key algorithm, a null spec gives id 0 with PKCS7Padding
                // and no key lookup.
                if (null == parameter)
                    return new AlgorithmVO(0, Utils.getBlockPaddingParameter(parameter));
                else if (parameter instanceof AEADParameterSpec) {
                    // a named key learns its algorithm on lookup; a failed lookup leaves it unknown
                    if (secretKey instanceof KMNamedKey) {
                        try {
                            ((KMNamedKey) secretKey).getAlgorithm();
                        } catch (WCSPException e) {
                        }
                    }
                    // If the lookup still leaves the algorithm unknown, id 0 is used with ivLength
                    // 0, so the IV length is not checked and no default tag length applies; if the
                    // lookup succeeded, control falls through to the switch on the key algorithm
                    // below.
                    if (null == secretKey.algorithm())
                        return new AlgorithmVO(0, Utils.getAEADParameter(parameter, 0));
                } else if (parameter instanceof IVParameterSpec) {
                    if (secretKey instanceof KMNamedKey) {
                        try {
                            ((KMNamedKey) secretKey).getAlgorithm();
                        } catch (WCSPException e) {
                        }
                    }
                    if (null == secretKey.algorithm())
                        return new AlgorithmVO(0, Utils.getIVParameter(parameter, 0));
                } else if (parameter instanceof BlockPaddingParameterSpec)
                    return new AlgorithmVO(0, Utils.getBlockPaddingParameter(parameter));
                else throw new InvalidParameterException("Invalid symmetric cipher parameter");
            }
            // A known key algorithm picks the mode from the spec type: null or block padding gives
            // ECB, IV gives CBC, AEAD gives GCM.
            switch (secretKey.algorithm()) {
                case "SM4":
                    // SM4 and AES use 16-byte IVs; DESede below uses 8-byte IVs.
                    if (null == parameter)
                        return new AlgorithmVO(1025, Utils.getBlockPaddingParameter(parameter));
                    else if (parameter instanceof AEADParameterSpec)
                        return new AlgorithmVO(1153, Utils.getAEADParameter(parameter, 16));
                    else if (parameter instanceof IVParameterSpec)
                        return new AlgorithmVO(1026, Utils.getIVParameter(parameter, 16));
                    else if (parameter instanceof BlockPaddingParameterSpec)
                        return new AlgorithmVO(1025, Utils.getBlockPaddingParameter(parameter));
                    else throw new InvalidParameterException("Invalid SM4 cipher parameter");
                case "AES":
                    if (null == parameter)
                        return new AlgorithmVO(32769, Utils.getBlockPaddingParameter(parameter));
                    else if (parameter instanceof AEADParameterSpec)
                        return new AlgorithmVO(32897, Utils.getAEADParameter(parameter, 16));
                    else if (parameter instanceof IVParameterSpec)
                        return new AlgorithmVO(32770, Utils.getIVParameter(parameter, 16));
                    else if (parameter instanceof BlockPaddingParameterSpec)
                        return new AlgorithmVO(32769, Utils.getBlockPaddingParameter(parameter));
                    else throw new InvalidParameterException("Invalid AES cipher parameter");
                case "DESede":
                    if (null == parameter)
                        return new AlgorithmVO(33025, Utils.getBlockPaddingParameter(parameter));
                    else if (parameter instanceof AEADParameterSpec)
                        return new AlgorithmVO(33153, Utils.getAEADParameter(parameter, 8));
                    else if (parameter instanceof IVParameterSpec)
                        return new AlgorithmVO(33026, Utils.getIVParameter(parameter, 8));
                    else if (parameter instanceof BlockPaddingParameterSpec)
                        return new AlgorithmVO(33025, Utils.getBlockPaddingParameter(parameter));
                    else throw new InvalidParameterException("Invalid 3DES cipher parameter");
                // A key algorithm other than SM4, AES or DESede has no symmetric cipher here.
                default:
                    throw new RuntimeException("Unexpected value");
            }
        }

        // Explicit mode names; each checks the key family, then lets the helper enforce the spec
        // type the mode needs, such as an AEAD spec for the GCM names.
        switch (algorithm) {
            case "SM4_ECB":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1025, Utils.getBlockPaddingParameter(parameter));
            case "SM4_CBC":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1026, Utils.getIVParameter(parameter, 16));
            case "SM4_CFB":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1028, Utils.getIVParameter(parameter, 16));
            case "SM4_OFB":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1032, Utils.getIVParameter(parameter, 16));
            case "SM4_CTR":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1152, Utils.getIVParameter(parameter, 16));
            case "SM4_GCM":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1153, Utils.getAEADParameter(parameter, 16));
            case "AES_ECB":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32769, Utils.getBlockPaddingParameter(parameter));
            case "AES_CBC":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32770, Utils.getIVParameter(parameter, 16));
            case "AES_CFB":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32772, Utils.getIVParameter(parameter, 16));
            case "AES_OFB":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32776, Utils.getIVParameter(parameter, 16));
            case "AES_CTR":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32896, Utils.getIVParameter(parameter, 16));
            case "AES_GCM":
                Utils.checkKeyAlgorithm(secretKey, "AES");
                return new AlgorithmVO(32897, Utils.getAEADParameter(parameter, 16));
            case "DESede_ECB":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33025, Utils.getBlockPaddingParameter(parameter));
            case "DESede_CBC":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33026, Utils.getIVParameter(parameter, 8));
            case "DESede_CFB":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33028, Utils.getIVParameter(parameter, 8));
            case "DESede_OFB":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33032, Utils.getIVParameter(parameter, 8));
            case "DESede_CTR":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33152, Utils.getIVParameter(parameter, 8));
            case "DESede_GCM":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(33153, Utils.getAEADParameter(parameter, 8));
            default:
                throw new InvalidParameterException("Invalid symmetric cipher algorithm: " + algorithm);
        }
    }

    // Picks the signature id for a key, either from an explicit name or from the key's own
    // algorithm.
    public static AlgorithmVO newSignatureAlgorithmVO(final AsymmetricKey asymmetricKey, final String algorithm, final AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException {
        // No signature scheme takes a parameter spec.
        if (null != parameter)
            throw new InvalidParameterException("Invalid signature parameter");

        // Defaults reuse explicit ids: SM2 gets SM3_SM2_1's id, RSA gets
        // SHA256_RSASSA_PKCS1_v1.5's, a non-SM2-curve EC key gets SHA256_ECDSA's, SM9 gets
        // SM3_SM9_1's, and an unknown key gets 0.
        if (null == algorithm)
            if (null == asymmetricKey.algorithm()) return new AlgorithmVO(0);
            else
                switch (asymmetricKey.algorithm()) {
                    case "SM2":
                        return new AlgorithmVO(131585);
                    case "RSA":
                        return new AlgorithmVO(66052);
                    case "EC":
                        if (null == asymmetricKey.algorithmParameter() ||
                                ((ECNamedAlgorithmParameterSpec) asymmetricKey.algorithmParameter()).ecName().equals("sm2p256v1"))
                            return new AlgorithmVO(131585);
                        else return new AlgorithmVO(8389124);
                    case "SM9":
                        return new AlgorithmVO(262657);
                    default:
                        throw new RuntimeException("Unexpected value");
                }

        // Every explicit name checks that the key belongs to the family the scheme needs.
        switch (algorithm) {
            case "SM2_1":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM2");
                return new AlgorithmVO(131584);
            case "SM3_SM2_1":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM2");
                return new AlgorithmVO(131585);
            case "ECDSA":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(8389120);
            case "SHA1_ECDSA":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(8389122);
            case "SHA256_ECDSA":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(8389124);
            case "SHA512_ECDSA":
                Utils.checkKeyAlgorithm(asymmetricKey, "EC");
                return new AlgorithmVO(8389128);
            case "RSASSA_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(66048);
            case "SM3_RSASSA_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(66049);
            case "SHA1_RSASSA_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(66050);
            case "SHA256_RSASSA_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(66052);
            case "SHA512_RSASSA_PKCS1_v1.5":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(66056);
            case "RSASSA_PSS":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147417600);
            case "SM3_RSASSA_PSS":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147417599);
            case "SHA1_RSASSA_PSS":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147417598);
            case "SHA256_RSASSA_PSS":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147417596);
            case "SHA512_RSASSA_PSS":
                Utils.checkKeyAlgorithm(asymmetricKey, "RSA");
                return new AlgorithmVO(-2147417592);
            case "SM9_1":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM9");
                return new AlgorithmVO(262656);
            case "SM3_SM9_1":
                Utils.checkKeyAlgorithm(asymmetricKey, "SM9");
                return new AlgorithmVO(262657);
            default:
                throw new InvalidParameterException("Invalid asymmetric signature algorithm: " + algorithm);
        }
    }

    // Picks the MAC id and IV spec, from an explicit name or from the key's algorithm when the
    // name is null.
    public static AlgorithmVO newMacAlgorithmVO(final SecretKey secretKey, final String algorithm, final AlgorithmParameterSpec parameter)
            throws InvalidParameterException, InvalidKeyException {
        if (null == algorithm) {
            // With no name and no parameter the result is the HMAC_SM3 id, whatever the key's
            // algorithm.
            if (null == parameter)
                return new AlgorithmVO(-2147483647);
            // A parameter with an unknown key algorithm must be an IV spec, since only the
            // IV-based MACs accept one.
            if (null == secretKey.algorithm()) {
                if (!(parameter instanceof IVParameterSpec))
                    throw new InvalidParameterException("Invalid HMAC mac parameter");
                // a named key learns its algorithm on lookup; a failed lookup leaves it unknown
                if (secretKey instanceof KMNamedKey) {
                    try {
                        ((KMNamedKey) secretKey).getAlgorithm();
                    } catch (WCSPException e) {
                    }
                }
                // If the algorithm is still unknown after lookup, id 0 is used and the IV length
                // is left unchecked.
                if (null == secretKey.algorithm())
                    return new AlgorithmVO(0, Utils.getIVParameter(parameter, 0));
            }
            // A known key algorithm picks the block-cipher MAC: SM4 keys take a 16-byte IV and
            // DESede keys an 8-byte IV, matching SM4_MAC and MAC_ISO8583 below.
            switch (secretKey.algorithm()) {
                case "SM4":
                    return new AlgorithmVO(1040, Utils.getIVParameter(parameter, 16));
                case "DESede":
                    return new AlgorithmVO(-2130706432, Utils.getIVParameter(parameter, 8));
                default:
                    throw new InvalidParameterException("Invalid HMAC mac parameter");
            }
        }

        // The HMAC names take no parameter and do not check the key's algorithm; the block-cipher
        // MACs check the key family.
        switch (algorithm) {
            case "HMAC_SM3":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid HMAC_SM3 mac parameter");
                return new AlgorithmVO(-2147483647);
            case "HMAC_SHA1":
                if (null != parameter) throw new InvalidParameterException("Invalid HMAC_SHA1 mac parameter");
                return new AlgorithmVO(-2147483646);
            case "HMAC_SHA256":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid HMAC_SHA256 mac parameter");
                return new AlgorithmVO(-2147483644);
            case "HMAC_SHA512":
                if (null != parameter)
                    throw new InvalidParameterException("Invalid HMAC_SHA512 mac parameter");
                return new AlgorithmVO(-2147483640);
            case "SM4_MAC":
                Utils.checkKeyAlgorithm(secretKey, "SM4");
                return new AlgorithmVO(1040, Utils.getIVParameter(parameter, 16));
            case "MAC_ISO8583":
                Utils.checkKeyAlgorithm(secretKey, "DESede");
                return new AlgorithmVO(-2130706432, Utils.getIVParameter(parameter, 8));
            default:
                throw new InvalidParameterException("Invalid mac algorithm: " + algorithm);
        }
    }

    // Builds the record for enveloped encryption: the protection record wraps a freshly generated
    // working key, and the returned record adds that key's size and the mode it runs in.
    public static AlgorithmVO newEnvelopedCipherAlgorithmVO(final AlgorithmVO protectionAlgorithmVO, final AlgorithmParameterSpec workingKeyAlgorithmParameter, final String workingAlgorithm)
            throws InvalidParameterException {
        final String workingKeyAlgorithm;
        final int workingAlgorithmId;

        // Without a working algorithm, the mode is chosen from the protection id, always in CBC
        // form for the chosen family.
        if (null == workingAlgorithm) {
            // SM4 is chosen for id 0, the SM4 cipher ids, SM2_3 and SM9_3; AES for the AES modes,
            // both RSAES schemes and the three ECIES schemes; DESede for the DESede modes.
            switch (protectionAlgorithmVO.id) {
                case 0:
                case 1025:
                case 1026:
                case 1028:
                case 1032:
                case 1152:
                case 1153:
                case 133120:
                case 264192:
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1026;
                    break;
                case -2147416064:
                case -1870657532:
                case -796915708:
                case 32769:
                case 32770:
                case 32772:
                case 32776:
                case 32896:
                case 32897:
                case 67584:
                case 8390660:
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32770;
                    break;
                case 33025:
                case 33026:
                case 33028:
                case 33032:
                case 33152:
                case 33153:
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33026;
                    break;
                default:
                    // Protection ids outside these lists throw a RuntimeException, not an
                    // InvalidParameterException.
                    throw new RuntimeException("Unexpected value");
            }
        } else {
            // An explicit working algorithm fixes both the key family and the mode id, using the
            // same ids as newCipherAlgorithmVO.
            switch (workingAlgorithm) {
                case "SM4_ECB":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1025;
                    break;
                case "SM4_CBC":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1026;
                    break;
                case "SM4_CFB":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1028;
                    break;
                case "SM4_OFB":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1032;
                    break;
                case "SM4_CTR":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1152;
                    break;
                case "SM4_GCM":
                    workingKeyAlgorithm = "SM4";
                    workingAlgorithmId = 1153;
                    break;
                case "AES_ECB":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32769;
                    break;
                case "AES_CBC":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32770;
                    break;
                case "AES_CFB":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32772;
                    break;
                case "AES_OFB":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32776;
                    break;
                case "AES_CTR":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32896;
                    break;
                case "AES_GCM":
                    workingKeyAlgorithm = "AES";
                    workingAlgorithmId = 32897;
                    break;
                case "DESede_ECB":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33025;
                    break;
                case "DESede_CBC":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33026;
                    break;
                case "DESede_CFB":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33028;
                    break;
                case "DESede_OFB":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33032;
                    break;
                case "DESede_CTR":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33152;
                    break;
                case "DESede_GCM":
                    workingKeyAlgorithm = "DESede";
                    workingAlgorithmId = 33153;
                    break;
                default:
                    throw new InvalidParameterException("Invalid enveloped cipher working algorithm: " + workingAlgorithm);
            }
        }

        // The working-key spec is checked and defaulted as for key generation, so a null spec
        // gives the default size, for example 128 bits for AES.
        AlgorithmVO workingKeyAlgorithmVO = Utils.newSecretKeyAlgorithmVO(workingKeyAlgorithm, workingKeyAlgorithmParameter);

        // Example: an AES_GCM protection id with no working algorithm and no spec yields id 32897,
        // keyBits 128 and workingId 32770.
        return new AlgorithmVO(protectionAlgorithmVO, workingKeyAlgorithmVO, workingAlgorithmId);
    }

    // Normalises a spec for a symmetric key-wrapping cipher: unlike the cipher helpers below, a
    // missing spec or padding defaults to NoPadding.
    public static AlgorithmParameterSpec getSymmWrapperParameter(AlgorithmParameterSpec parameter) throws InvalidParameterException {
        if (null == parameter) {
            parameter = new BlockPaddingParameterSpec("NoPadding");
        } else if (parameter instanceof AEADParameterSpec) {
            final AEADParameterSpec parm = (AEADParameterSpec) parameter;
            // Only a missing padding is replaced; the IV, tag length and associated data are
            // carried over unchanged.
            if (null == parm.padding() || parm.padding().isEmpty()) {
                parameter = new AEADParameterSpec("NoPadding", parm.iv(), parm.tagBits(), parm.aad());
            }
        } else if (parameter instanceof IVParameterSpec) {
            // IV parameters are used as given
        } else if (parameter instanceof BlockPaddingParameterSpec) {
            final BlockPaddingParameterSpec parm = (BlockPaddingParameterSpec) parameter;
            if (null == parm.padding() || parm.padding().isEmpty()) {
                parameter = new BlockPaddingParameterSpec("NoPadding");
            }
        } else throw new InvalidParameterException("Invalid symmetric wrapper parameter");

        return parameter;
    }

    // Decides which protection algorithm name to pass on: a given name is returned unchanged, and
    // with none the key is looked up, falling back to "SM2_3" only if its algorithm stays unknown;
    // otherwise null is returned so the cipher factory picks from the key.
    public static String getEnvelopedCipherAlgorithm(final AsymmetricKey asymmetricKey, String protectionAlgorithm) {
        if (null == protectionAlgorithm) {
            // a named key learns its algorithm on lookup; a failed lookup leaves it unknown
            if (asymmetricKey instanceof KMNamedKey) {
                try {
                    ((KMNamedKey) asymmetricKey).getAlgorithm();
                } catch (WCSPException e) {
                }
            }
            if (null == asymmetricKey.algorithm())
                protectionAlgorithm = "SM2_3";
        }
        return protectionAlgorithm;
    }

    // Same decision for a secret key; the fallback name is "SM4_ECB".
    public static String getEnvelopedCipherAlgorithm(final SecretKey secretKey, String protectionAlgorithm) {
        if (null == protectionAlgorithm) {
            if (secretKey instanceof KMNamedKey) {
                try {
                    ((KMNamedKey) secretKey).getAlgorithm();
                } catch (WCSPException e) {
                }
            }
            if (null == secretKey.algorithm())
                protectionAlgorithm = "SM4_ECB";
        }
        return protectionAlgorithm;
    }

    // Maps a usage name to 0, 1 or 2; getCO1UsageId numbers SIGN and ENC differently and has no
    // ALL.
    public static int getUsageId(final String usage) throws InvalidParameterException {
        if (null == usage || usage.isEmpty())
            throw new IllegalArgumentException("Argument \"usage\" is null");

        switch (usage) {
            case "ALL":
                return 0;
            case "SIGN":
                return 1;
            case "ENC":
                return 2;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    // Maps record ids into the CO1 numbering, which supports fewer ids; each pair of plain and
    // SM3-prefixed signature ids collapses to the plain one, so SM3_SM2_1 (131585) maps to 131584.
    public static int getCO1AlgorithmId(final AlgorithmVO algorithmVO) {
        switch (algorithmVO.id) {
            case 1:
                return 1;
            case 1025:
                return 1025;
            case 1026:
                return 1026;
            case 1040:
                return 1040;
            case 131328:
                return 131328;
            case 131584:
            case 131585:
                return 131584;
            case 133120:
                return 133120;
            case 262656:
            case 262657:
                return 262656;
            case 264192:
                return 264192;
            default:
                // Any id outside this list, such as an AES or RSA id, is reported as unsupported.
                throw new UnsupportedOperationException();
        }
    }

    // Inverts the padding numbering: PKCS7Padding (0) becomes 1 and NoPadding (1) becomes 0.
    public static int getCO1PaddingType(final AlgorithmVO algorithmVO) {
        switch (algorithmVO.paddingType) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                throw new RuntimeException("Unexpected value");
        }
    }

    // Maps a usage name to the CO1 codes: SIGN is 0 and ENC is 1, and "ALL" is rejected.
    public static int getCO1UsageId(final String usage) throws InvalidParameterException {
        if (null == usage || usage.isEmpty())
            throw new IllegalArgumentException("Argument \"usage\" is null");

        switch (usage) {
            case "SIGN":
                return 0;
            case "ENC":
                return 1;
            default:
                throw new InvalidParameterException("Invalid usage: " + usage);
        }
    }

    // Index in a getStackTrace result where the Thread.getStackTrace frame itself appears; caller
    // lookups add offsets to it so they do not depend on where a JVM places that frame.
    private static final int firstStack;
    private static final Logger LOG;
    static {
        // Scans one stack trace for the Thread.getStackTrace frame; if none is found the index
        // stays at the array length.
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        int stackIndex = stes.length;
        for (int i = 0; i < stes.length; i++) {
            StackTraceElement ste = stes[i];
            if (ste.getClassName().equals("java.lang.Thread") && ste.getMethodName().equals("getStackTrace")) {
                stackIndex = i;
                break;
            }
        }
        firstStack = stackIndex;
        LOG = LoggerFactory.getLogger("WCSP");
    }

    // Debug logger that prefixes the format with the calling method's name and turns arrays and
    // instants into readable text before passing them to SLF4J.
    public static void WCSP_LOG_D(String fmt, Object... args) {
        // Returns at once when debug is off, so stack walks and formatting cost nothing then.
        if (!LOG.isDebugEnabled())
            return;

        // Frame firstStack is getStackTrace, firstStack + 1 is this method and firstStack + 2 is
        // its caller.
        String func = Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        fmt = func + " " + fmt;

        // A "0x" string marks the next Long or Integer for zero-padded hex; the marker itself
        // stays in args and fills its own placeholder, so "id={}{}" with ("0x", 255) logs
        // "id=0x000000ff".
        boolean hexFlag = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String && ((String) args[i]).equals("0x")) {
                hexFlag = true;
                continue;
            }
            // Only the one argument after a marker is converted, and it skips the array formatting
            // below; other types after a marker are left unchanged.
            if (hexFlag) {
                if (args[i] instanceof Long) {
                    args[i] = String.format("%016x", args[i]);
                } else if (args[i] instanceof Integer) {
                    args[i] = String.format("%08x", args[i]);
                }
                hexFlag = false;
                continue;
            }

            // Elements of args are replaced in the caller's array: byte arrays become "length{hex
            // ...}" text, and nested arrays are summarised by the toString helpers.
            if (args[i] instanceof byte[]) {
                args[i] = Utils.toString((byte[]) args[i]);
            } else if (args[i] instanceof String[]) {
                args[i] = Utils.toString((String[]) args[i]);
            } else if (args[i] instanceof byte[][]) {
                args[i] = Utils.toString((byte[][]) args[i]);
            } else if (args[i] instanceof Instant) {
                // Instants are shown in the JVM's default time zone, to the second.
                args[i] = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.ofInstant((Instant) args[i], ZoneId.systemDefault()));
            }
        }

        LOG.debug(fmt, args);
    }

    // A String[] argument matches this overload rather than the varargs one, so it fills one
    // placeholder as a whole instead of being spread out as separate SLF4J arguments.
    public static void WCSP_LOG_D(String fmt, String[] data) {
        if (!LOG.isDebugEnabled())
            return;

        String func = Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        fmt = func + " " + fmt;
        LOG.debug(fmt, Utils.toString(data));
    }

    // Same as above for byte[][], which would otherwise also be spread out as an Object[].
    public static void WCSP_LOG_D(String fmt, byte[][] data) {
        if (!LOG.isDebugEnabled())
            return;

        String func = Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        fmt = func + " " + fmt;
        LOG.debug(fmt, Utils.toString(data));
    }

    // Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
    public static byte[] intToByteArrayB(int v) {
        return new byte[]{
                (byte) ((v >>> 24) & 0xFF),
                (byte) ((v >>> 16) & 0xFF),
                (byte) ((v >>> 8) & 0xFF),
                (byte) ((v >>> 0) & 0xFF)};
    }

    // Little-endian: 0x01020304 becomes {4, 3, 2, 1}.
    public static byte[] intToByteArrayL(int value) {
        return new byte[]{
                (byte) ((value >>> 0) & 0xFF),
                (byte) ((value >>> 8) & 0xFF),
                (byte) ((value >>> 16) & 0xFF),
                (byte) ((value >>> 24) & 0xFF)};
    }

    public static int byteArrayToIntB(byte[] value) {
        return byteArrayToIntB(value, 0);
    }

    // Reads four big-endian bytes from offset, which needs offset + 3 within the array; the first
    // byte is not masked because the shift by 24 discards its sign-extended bits, and because the
    // lower bytes are masked the additions never carry into each other.
    public static int byteArrayToIntB(byte[] value, int offset) {
        return (value[offset + 0] << 24) + ((value[offset + 1] & 0xFF) << 16) + ((value[offset + 2] & 0xFF) << 8) + ((value[offset + 3] & 0xFF) << 0);
    }

    public static int byteArrayToIntL(byte[] value) {
        return byteArrayToIntL(value, 0);
    }

    // Little-endian counterpart: {4, 3, 2, 1} gives 0x01020304; the last byte is left unmasked for
    // the same reason as above.
    public static int byteArrayToIntL(byte[] value, int offset) {
        return ((value[offset + 0] & 0xFF) << 0) + ((value[offset + 1] & 0xFF) << 8) + ((value[offset + 2] & 0xFF) << 16) + (value[offset + 3] << 24);
    }

    // Returns a new array holding a, b and then each of cs in order; Arrays.copyOf sizes the
    // result and copies a, and the rest is written after it.
    public static byte[] arrayConcatenate(final byte[] a, final byte[] b, final byte[]... cs) {
        int len = a.length + b.length;
        for (byte[] c : cs) {
            len += c.length;
        }
        final byte[] d = Arrays.copyOf(a, len);
        System.arraycopy(b, 0, d, a.length, b.length);
        len = a.length + b.length;
        for (byte[] c : cs) {
            System.arraycopy(c, 0, d, len, c.length);
            len += c.length;
        }
        return d;
    }

    // For each index i builds a || b || data1[i] || data2[i]; the count comes from data1, so data2
    // must have at least as many entries.
    public static byte[][] arrayConcatenateBatch(final byte[] a, final byte[] b, final byte[][] data1, final byte[][] data2) {
        final int length = data1.length;
        final byte[][] result = new byte[length][];
        for (int i = 0; i < length; i++) {
            int len = a.length + b.length + data1[i].length + data2[i].length;
            byte[] d = Arrays.copyOf(a, len);
            System.arraycopy(b, 0, d, a.length, b.length);
            len = a.length + b.length;
            System.arraycopy(data1[i], 0, d, len, data1[i].length);
            len = len + data1[i].length;
            System.arraycopy(data2[i], 0, d, len, data2[i].length);
            result[i] = d;
        }
        return result;
    }

    // Splits each encrypted blob into its IV and ciphertext, writing them into the caller's ivs
    // and encDatas arrays, which need at least data.length slots.
    public static void getIvAndEncDatas(byte[][] data, byte[][] ivs, byte[][] encDatas) throws InvalidParameterException {
        final byte[][] result = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            byte[] bytes = data[i];
            // A blob needs the full header plus at least 16 bytes, so anything under 50 bytes is
            // rejected.
            if (bytes.length < Utils.HEADER_LENGTH + 16) {
                throw new IllegalArgumentException("Invalid encryptedData length");
            }
            // Only header version 1 with algorithm byte 1 is accepted; any other value throws.
            switch (bytes[0]) {
                case 1:
                    switch (bytes[1]) {
                        case 1:
                            // The IV is bytes 2 to 17; bytes 18 to 33 are skipped, and the
                            // ciphertext starts right after the header.
                            byte[] iv = Arrays.copyOfRange(bytes, 2, 18);
                            byte[] encData = Arrays.copyOfRange(bytes, Utils.HEADER_LENGTH, bytes.length);
                            // Each IV must equal the previous one, so the whole batch shares the
                            // first blob's IV.
                            if (i > 0) {
                                if (!Arrays.equals(ivs[i - 1], iv)) {
                                    throw new InvalidParameterException("Invalid Parameter: iv");
                                }
                            }
                            ivs[i] = iv;
                            encDatas[i] = encData;
                            break;
                        default:
                            throw new InvalidParameterException("Invalid header: algorithm");
                    }
                    break;
                default:
                    throw new InvalidParameterException("Invalid header: version");
            }
        }
    }


    // Generic concatenation; Arrays.copyOf keeps the runtime component type of a for the result.
    @SafeVarargs
    public static <T> T[] arrayConcatenate(final T[] a, final T[] b, final T[]... cs) {
        int len = a.length + b.length;
        for (T[] c : cs) {
            len += c.length;
        }
        final T[] d = Arrays.copyOf(a, len);
        System.arraycopy(b, 0, d, a.length, b.length);
        len = a.length + b.length;
        for (T[] c : cs) {
            System.arraycopy(c, 0, d, len, c.length);
            len += c.length;
        }
        return d;
    }

    // Arrays of different lengths are unequal at once; otherwise it compares byte by byte and
    // stops at the first difference.
    public static boolean arrayEquals(final byte[] a, final byte[] b) {
        if (a.length != b.length) return false;
        return arrayEquals(a, 0, b, 0, a.length);
    }

    // Compares len bytes starting at the given offsets; a len of 0 returns true.
    public static boolean arrayEquals(final byte[] a, final int aOff, final byte[] b, final int bOff, final int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) return false;
        }
        return true;
    }

    // True when all len bytes from off equal e, for example to test for a run of zero bytes.
    public static boolean arrayEquals(final byte[] array, final int off, final int len, final byte e) {
        for (int i = 0; i < len; i++) {
            if (e != array[off + i]) return false;
        }
        return true;
    }

    // Calls o.equals on each element, so o must not be null, while null elements are tolerated.
    public static <T> boolean arrayContains(final T[] array, T o) {
        for (T e : array) {
            if (o.equals(e)) return true;
        }
        return false;
    }

    // Writes the magnitude of srcV right-aligned into dest[off, off + len) with leading zero bytes
    // dropped, and returns the number of bytes written; dest bytes to the left are not touched, so
    // callers clear them first.
    public static int copyBigIntegerToByteArray(final BigInteger srcV, final byte[] dest, final int off, final int len) {
        final byte[] src = srcV.toByteArray();
        for (int i = 0; i < src.length; i++) {
            if (0 == src[i]) continue;

            // If the value needs more than len bytes, nothing is copied and the shortfall comes
            // back negative: 0x1234 into len 1 returns 1 - 2 = -1, while into len 4 it fills the
            // last two bytes and returns 2.
            if (len < src.length - i) return len - (src.length - i);
            System.arraycopy(src, i, dest, off + len - (src.length - i), src.length - i);
            return src.length - i;
        }
        // Zero, whose toByteArray is a single 0 byte, writes nothing and returns 0.
        return 0;
    }

    // Checks a DER tag and length at pOffset[0]; on success it returns the element's full size,
    // header included, and moves pOffset[0] to the start of the contents, and on mismatch or
    // overrun it returns 0 and leaves the offset alone.
    public static int checkDERTag(final int tag, final byte[] buf, final int[] pOffset) {
        int offset = pOffset[0];
        if (tag != (buf[offset++] & 0xFF)) return 0;
        int length = buf[offset++] & 0xFF;
        // In long form the low seven bits count the length bytes, 1 to 4 of them; a 4-byte length
        // with its top bit set is refused so the int cannot go negative.
        if (length > 127) {
            int size = length & 127;
            if (size < 1 || size > 4 || 4 == size && buf[offset] < 0) return 0;
            length = 0;
            for (int i = 0; i < size; i++) {
                length = (length << 8) + (buf[offset++] & 0xFF);
            }
        }
        // Example: 30 82 01 0A at offset 0 reads two length bytes, giving 266; contents start at
        // 4, so the total is 270 and pOffset[0] becomes 4.
        length = offset - pOffset[0] + length;
        if (pOffset[0] + length > buf.length) return 0;
        pOffset[0] = offset;
        return length;
    }

    // Same parsing as checkDERTag, but on success it skips the whole element, moving pOffset[0]
    // past its contents, and returns only whether it matched.
    public static boolean checkDERElement(final int tag, final byte[] buf, final int[] pOffset) {
        int offset = pOffset[0];
        if (tag != (buf[offset++] & 0xFF)) return false;
        int length = buf[offset++] & 0xFF;
        if (length > 127) {
            int size = length & 127;
            if (size < 1 || size > 4 || 4 == size && buf[offset] < 0) return false;
            length = 0;
            for (int i = 0; i < size; i++) {
                length = (length << 8) + (buf[offset++] & 0xFF);
            }
        }
        length = offset - pOffset[0] + length;
        if (pOffset[0] + length > buf.length) return false;
        pOffset[0] += length;
        return true;
    }

    // True only when data is an uncompressed point of exactly the expected size.
    public static boolean checkECPoint(final int bits, final byte[] data) {
        return 0 == Utils.checkECPoint(bits, data, 0);
    }

    // For an uncompressed point, which starts with 0x04, it returns the remaining length minus 1 +
    // 2 * (bits / 8): with bits 256 a 65-byte point gives 0 and a 66-byte one gives 1; any other
    // first byte gives -1.
    public static int checkECPoint(final int bits, final byte[] data, final int off) {
        switch (data[off]) {
            case 0x04:
                return data.length - off - (1 + bits / Byte.SIZE + bits / Byte.SIZE);
            default:
                return -1;
        }
    }

    // Passes rc through when it is 0 or one of the accepted codes; otherwise it throws a
    // WCSPException named after the calling method, located as in WCSP_LOG_D.
    static int WCSP_CHECK(final int rc, final int... args) throws WCSPException {
        if (0 == rc) return rc;

        for (int arg : args) {
            if (arg == rc) return rc;
        }

        String func = Thread.currentThread().getStackTrace()[2 + firstStack].getMethodName();
        throw new WCSPException(func + " failed", rc);
    }

    // Formats bytes as "length{hex ...}", so {0x0a, 0xff} gives "2{0a ff}", and null or empty
    // gives "0{}".
    private static String toString(final byte[] data) {
        if (null == data || data.length < 1) return "0{}";

        // The capacity fits three characters per byte less the last space, two braces and up to
        // five length digits.
        final StringBuilder builder = new StringBuilder(data.length * 3 - 1 + 2 + 5);
        builder.append(data.length).append('{');
        for (byte e : data) {
            builder.append(String.format("%02x ", e));
        }
        // The trailing space after the last byte is overwritten by the closing brace.
        builder.setCharAt(builder.length() - 1, '}');
        return builder.toString();
    }

    // Quotes each string, so {"a", "b"} gives 2{"a" "b"}; arrays of more than 16 show only the
    // count, as "17{...}".
    private static String toString(final String[] data) {
        if (null == data || data.length < 1) return "0{}";

        final StringBuilder builder = new StringBuilder();
        builder.append(data.length).append('{');
        if (data.length > 16) {
            builder.append("...}");
        } else {
            for (String e : data) {
                builder.append("\"");
                builder.append(e);
                builder.append("\" ");
            }
            builder.setCharAt(builder.length() - 1, '}');
        }
        return builder.toString();
    }

    // Formats each inner array as above, so {{1}, {2, 3}} gives "2{1{01} 2{02 03}}", with the same
    // 16-entry cutoff.
    private static String toString(final byte[][] data) {
        if (null == data || data.length < 1) return "0{}";

        final StringBuilder builder = new StringBuilder();
        builder.append(data.length).append('{');
        if (data.length > 16) {
            builder.append("...}");
        } else {
            for (byte[] e : data) {
                builder.append(Utils.toString(e));
                builder.append(" ");
            }
            builder.setCharAt(builder.length() - 1, '}');
        }
        return builder.toString();
    }

    // Throws unless the key fits the requested family; a key of unknown algorithm always passes,
    // so the check is left to later lookups.
    private static void checkKeyAlgorithm(final Key key, final String algorithm) throws InvalidKeyException {
        if (null == key.algorithm()) return;

        // EC keys split by curve: a missing parameter or sm2p256v1 counts as SM2 and passes only
        // "SM2", any other curve passes only "EC", and an EC key fails every other name.
        if (key.algorithm().equals("EC")) {
            final ECNamedAlgorithmParameterSpec parm = (ECNamedAlgorithmParameterSpec) key.algorithmParameter();
            switch (algorithm) {
                case "EC":
                    if (null == parm || parm.ecName().equals("sm2p256v1")) break;
                    return;
                case "SM2":
                    if (null == parm || parm.ecName().equals("sm2p256v1")) return;
                    break;
            }
        } else if (algorithm.equals(key.algorithm()))
            return;

        throw new InvalidKeyException("Invalid key algorithm: " + key.algorithm());
    }

    // Normalises a spec for modes without IV: null or a missing padding becomes PKCS7Padding.
    private static BlockPaddingParameterSpec getBlockPaddingParameter(AlgorithmParameterSpec parameter) throws InvalidParameterException {
        if (null == parameter)
            return new BlockPaddingParameterSpec("PKCS7Padding");
        // AEAD and IV specs are rejected one by one before the type test, because as
        // BlockPaddingParameterSpec subtypes they would otherwise pass it.
        if (parameter instanceof AEADParameterSpec)
            throw new InvalidParameterException("Invalid symmetric cipher parameter");
        if (parameter instanceof IVParameterSpec)
            throw new InvalidParameterException("Invalid symmetric cipher parameter");
        if (!(parameter instanceof BlockPaddingParameterSpec))
            throw new InvalidParameterException("Invalid symmetric cipher parameter");

        BlockPaddingParameterSpec parm = (BlockPaddingParameterSpec) parameter;
        if (null == parm.padding() || parm.padding().isEmpty())
            parm = new BlockPaddingParameterSpec("PKCS7Padding");

        return parm;
    }

    // Normalises an IV spec; ivLength is the block size to enforce, and 0 means any IV length is
    // accepted.
    private static IVParameterSpec getIVParameter(AlgorithmParameterSpec parameter, final int ivLength) throws InvalidParameterException {
        // With no spec the IV is ivLength zero bytes, or empty when ivLength is 0, and the padding
        // is PKCS7Padding.
        if (null == parameter)
            return new IVParameterSpec("PKCS7Padding", ivLength > 0 ? new byte[ivLength] : new byte[0]);
        if (parameter instanceof AEADParameterSpec)
            throw new InvalidParameterException("Invalid symmetric cipher parameter");
        if (!(parameter instanceof IVParameterSpec))
            throw new InvalidParameterException("Invalid symmetric cipher parameter");

        IVParameterSpec parm = (IVParameterSpec) parameter;
        // A missing or empty IV is replaced by zeros; a given IV of the wrong length throws, so an
        // 8-byte IV for a 16-byte block fails.
        if (null == parm.iv() || parm.iv().length < 1)
            parm = new IVParameterSpec(parm.padding(), ivLength > 0 ? new byte[ivLength] : new byte[0]);
        else if (ivLength > 0 && parm.iv().length != ivLength)
            throw new InvalidParameterException("Invalid symmetric cipher parameter: iv");
        if (null == parm.padding() || parm.padding().isEmpty())
            parm = new IVParameterSpec("PKCS7Padding", parm.iv());

        return parm;
    }

    // Normalises an AEAD spec: ivLength is checked as in getIVParameter, and a missing spec gets a
    // zero IV, a tag of ivLength * 8 bits and empty associated data.
    private static AEADParameterSpec getAEADParameter(AlgorithmParameterSpec parameter, final int ivLength) throws InvalidParameterException {
        // With ivLength 16 the default tag is 128 bits; with 0 both IV and tag are empty.
        if (null == parameter)
            return new AEADParameterSpec("PKCS7Padding", ivLength > 0 ? new byte[ivLength] : new byte[0], ivLength > 0 ? ivLength * 8 : 0, new byte[0]);
        if (!(parameter instanceof AEADParameterSpec))
            throw new InvalidParameterException("Invalid symmetric cipher parameter");

        AEADParameterSpec parm = (AEADParameterSpec) parameter;
        // The tag must be a whole number of bytes, at least 8 bits: 96 passes, 100 and 0 throw.
        if (parm.tagBits() < Byte.SIZE || 0 != (parm.tagBits() % Byte.SIZE))
            throw new InvalidParameterException("Invalid symmetric cipher parameter: tagBits");
        if (0 == parm.tagBits() && ivLength > 0)
            parm = new AEADParameterSpec(parm.padding(), parm.iv(), ivLength * 8, parm.aad());
        // A null associated-data array becomes empty, so consumers can read its length.
        if (null == parm.aad())
            parm = new AEADParameterSpec(parm.padding(), parm.iv(), parm.tagBits(), new byte[0]);
        if (null == parm.iv() || parm.iv().length < 1)
            parm = new AEADParameterSpec(parm.padding(), ivLength > 0 ? new byte[ivLength] : new byte[0], parm.tagBits(), parm.aad());
        else if (ivLength > 0 && parm.iv().length != ivLength)
            throw new InvalidParameterException("Invalid symmetric cipher parameter: iv");
        if (null == parm.padding() || parm.padding().isEmpty())
            parm = new AEADParameterSpec("PKCS7Padding", parm.iv(), parm.tagBits(), parm.aad());

        return parm;
    }

    // Holds only static members, so no instances are made.
    private Utils() {
    }

}
