/*
 * Wraps a COService of a caller-chosen type to offer two financial operations: re-encrypting a PIN
 * block from one SM4 session key to another, and importing an SM2 key pair supplied under a
 * protection key. Instances come only from getInstance, which accepts only PlatformImpl. The
 * constructor initializes the CO service and, for the CO-LOCAL type, verifies the platform's local
 * PIN. Both operations turn any failure into a RuntimeException.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.baseservice.co.BlockPaddingParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.KeyPair;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import org.bouncycastle.util.encoders.Hex;

/**
 * 金融行业密码服务
 */
public class FcCoService {
    private final COService coService;
    private FcCoService(String type,PlatformImpl platform) throws Exception {
        this.coService = COService.getInstance(type, platform);
        coService.init();
        if (coService.type().equals("CO-LOCAL")) {
            coService.verifyPIN(platform.cosvcLocalPIN());
        }
    }

    public static FcCoService getInstance(String type, CryptoServicePlatform platform) throws Exception {
        if (platform instanceof PlatformImpl) {
            return new FcCoService(type, (PlatformImpl) platform);
        }
        throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * PIN转加密
     * @param pinBlock PIN块密文
     * @param decKey 输入PIN密钥
     * @param encKey 输出PIN密钥
     * @return 转加密后的PIN块
     */
    public byte[] pinConvert(byte[] pinBlock, SessionKey decKey, SessionKey encKey) {
        try {
            // SM4 ECB without padding means the PIN block must already be whole blocks; the clear
            // PIN exists only in this local array between the two calls.
            byte[] plainText = coService.decryptShortData(decKey, "SM4_ECB", new BlockPaddingParameterSpec("NoPadding"), pinBlock);
            return coService.encryptShortData(encKey, "SM4_ECB", new BlockPaddingParameterSpec("NoPadding"), plainText);
        } catch (Exception e) {
            throw new RuntimeException("PinBlock convert failed", e);
        }
    }


    public KeyPair importSm2KeyPair(byte[] publicKey, byte[] privateKeyCipher, SessionKey protectKey) {
        // Declared outside the try so that finally can close the session key whether or not the
        // import succeeds.
        SessionKey sysKey = null;
        // The internal SM2 SIGN key pair is closed by try-with-resources; its public key wraps the
        // new session key and its private key is passed to importKeyPair.
        try (KeyPair keyPair = coService.getKeyPair("SM2", "SIGN")) {
            // Recovers the plain private key with protectKey, then re-encrypts it under a fresh
            // SM4 session key wrapped by the internal public key.
            byte[] privateKey = coService.decryptShortData(protectKey, privateKeyCipher);
            PublicKey internalPk = KeyUtils.createPublicKey("SM2", keyPair.publicKey().getKeyData());
            sysKey = coService.generateSessionKey("SM4", internalPk);
            byte[] priKeyCipher = coService.encryptShortData(sysKey, "SM4_ECB", new BlockPaddingParameterSpec("NoPadding"), privateKey);
            // The first byte (two hex characters) of the wrapped session key is dropped, and the
            // rest is cut into 64-character slices plus a trailing remainder below.
            String syskeyHex = Hex.toHexString(sysKey.getWrapped()).substring(2);
            String prikeyCipherHex = Hex.toHexString(priKeyCipher);
            // Fixed hex segments are concatenated with the re-encrypted private key, the caller's
            // public key in two 32-byte halves (hex 0-64 and 64-128) each followed by 32 zero
            // bytes, and the wrapped-key slices; the result is decoded to bytes for import.
            String envelop = "0000000100000401000001000000000000000000000000000000000000000000000000000000000000000000"
                    + prikeyCipherHex + "000100000000000000000000000000000000000000000000000000000000000000000000"+
                    Hex.toHexString(publicKey).substring(0, 64) +
                    "0000000000000000000000000000000000000000000000000000000000000000" +
                    Hex.toHexString(publicKey).substring(64, 128) +
                    "0000000000000000000000000000000000000000000000000000000000000000" +
                    syskeyHex.substring(0, 64)+
                    "0000000000000000000000000000000000000000000000000000000000000000" +
                    syskeyHex.substring(64, 128) +
                    syskeyHex.substring(128, 192) +//IV
                    "10000000" +//密钥长度
                    syskeyHex.substring(192);//密钥数据
            // The envelope is imported as an ENC key pair, passing the internal SIGN private key.
            return coService.importKeyPair("SM2", "ENC", Hex.decode(envelop), keyPair.privateKey());

        } catch (Exception e) {
            throw new RuntimeException("Import sm2 keyPair failed", e);
        }finally {
            if (sysKey!=null) sysKey.close();
        }

    }
}
