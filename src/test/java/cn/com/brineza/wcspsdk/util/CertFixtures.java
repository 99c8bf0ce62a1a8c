/*
 * Test helpers built on BouncyCastle. They generate RSA or EC key pairs, make self-signed
 * certificates, do SM2 signing, encryption and decryption on raw byte formats, run SM4-CBC, and
 * pack a key pair into an enveloped key blob. A wrapper turns checked exceptions into unchecked
 * ones. The static initializer registers the BC provider, which every method here that names "BC"
 * relies on.
 */
package cn.com.brineza.wcspsdk.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

/**
 * 测试用密钥、证书及SM2/SM4运算(BouncyCastle实现).
 */
public final class CertFixtures {

    static {
        // The provider is added only when none named BC is registered, so an existing registration
        // is left as it is.
        if (null == Security.getProvider("BC"))
            Security.addProvider(new BouncyCastleProvider());
    }

    public static KeyPair keyPair(String algorithm, String curveOrBits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "BC");
        // For RSA the second argument is the key size in bits; any other algorithm takes it as a
        // named curve.
        if (algorithm.equals("RSA"))
            generator.initialize(Integer.parseInt(curveOrBits));
        else
            generator.initialize(new ECGenParameterSpec(curveOrBits));
        return generator.generateKeyPair();
    }

    public static KeyPair sm2KeyPair() throws Exception {
        return keyPair("EC", "sm2p256v1");
    }

    /** SM2公钥数据(未压缩曲线点) */
    public static byte[] rawPublicKey(KeyPair keyPair) {
        // The uncompressed form is 65 bytes: a 0x04 prefix, then 32-byte x and y coordinates.
        return ((ECPublicKey) keyPair.getPublic()).getQ().getEncoded(false);
    }

    /** 自签名证书,keyUsage为KeyUsage位组合 */
    public static byte[] certificate(KeyPair keyPair, String signatureAlgorithm, String dName, long serial, int keyUsage) throws Exception {
        X500Name name = new X500Name(dName);
        // Subject equals issuer. The certificate is valid from now for 86400000 ms, which is 24
        // hours, and keyUsage is marked critical.
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
                .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider("BC").build(keyPair.getPrivate()))
                .getEncoded();
    }

    /** SM3withSM2签名(默认用户ID),返回原始签名数据 */
    public static byte[] sm2Sign(KeyPair keyPair, byte[] data) throws Exception {
        // Plain encoding gives r followed by s, 32 bytes each and 64 in all, rather than DER.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(keyPair.getPrivate()), new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    /** SM2加密,返回原始密文数据(C1C3C2) */
    public static byte[] sm2Encrypt(byte[] publicKeyData, byte[] data) throws Exception {
        ECDomainParameters sm2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // decodePoint takes the raw point, such as the output of rawPublicKey. The output is 65 +
        // 32 + the data length bytes.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(
                sm2.getCurve().decodePoint(publicKeyData), sm2), new SecureRandom()));
        return engine.processBlock(data, 0, data.length);
    }

    /** SM2解密原始密文数据(C1C3C2) */
    public static byte[] sm2Decrypt(KeyPair keyPair, byte[] cipherData) throws Exception {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption needs no random source, so the private key parameters are passed directly.
        engine.init(false, (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(keyPair.getPrivate()));
        return engine.processBlock(cipherData, 0, cipherData.length);
    }

    /** The key pair in a GM/T 0016 ENVELOPEDKEYBLOB under the SM2 public key kek (SM4_ECB). */
    public static byte[] envelope(byte[] kek, KeyPair keyPair) throws Exception {
        byte[] sm4Key = new byte[16];
        new SecureRandom().nextBytes(sm4Key);
        // For a 16-byte key, c is 65 + 32 + 16 = 113 bytes: the point at 1..64 after the prefix
        // byte, the SM3 hash at 65..96 and the encrypted key at 97..112.
        byte[] c = sm2Encrypt(kek, sm4Key);
        Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", "BC");
        sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key, "SM4"));
        // The private scalar is padded to 32 bytes, so NoPadding ECB yields exactly two blocks.
        byte[] priv = sm4.doFinal(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keyPair.getPrivate()).getD()));
        byte[] pub = rawPublicKey(keyPair), zeros = new byte[32];
        // The sizes sum to 388: 12 for the first three ints, 64 for zeros and the private key, 4,
        // then 32 zeros before each of pub x, pub y, c's x and c's y (256), then 32 for the hash,
        // 4 and 16. The buffer switches to little-endian after the encrypted private key, so the
        // last two ints are written little-endian.
        return ByteBuffer.allocate(388).putInt(1).putInt(0x401).putInt(256).put(zeros).put(priv)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(256).put(zeros).put(pub, 1, 32).put(zeros).put(pub, 33, 32)
                .put(zeros).put(c, 1, 32).put(zeros).put(c, 33, 32).put(c, 65, 32).putInt(16).put(c, 97, 16).array();
    }

    /** SM4_CBC(PKCS#7填充)加解密 */
    public static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data) throws Exception {
        // In BC, PKCS5Padding pads SM4's 16-byte blocks as PKCS#7. The output is the input length
        // rounded up to a multiple of 16, with a full block added when the input is already
        // aligned.
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", "BC");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** 可抛出受检异常的运算 */
    public interface Operation<T> {
        T run() throws Exception;
    }

    /** 执行运算,受检异常包装为RuntimeException(用于签名、加密等回调函数) */
    public static <T> T unchecked(Operation<T> operation) {
        try {
            return operation.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions become the cause of a new RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private CertFixtures() {
    }
}
