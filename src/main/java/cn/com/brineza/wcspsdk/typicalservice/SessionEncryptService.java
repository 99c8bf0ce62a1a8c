/*
 * Sets up a two-party session and encrypts and authenticates data under it. The initiator
 * publishes the public half of the platform's SM2 "ENC" key pair. The responder generates two SM4
 * session keys against that public key and returns their wrapped forms, which the initiator
 * unwraps with the matching private key. Both sides then hold a Cipher over the same two keys: it
 * encrypts with SM4_CBC and MACs the ciphertext with SM4_MAC, framing each result as version byte,
 * algorithm byte, IV, MAC and ciphertext. All cryptographic work goes through the single COService
 * the service builds for its platform.
 */
package cn.com.brineza.wcspsdk.typicalservice;

import cn.com.brineza.wcspsdk.AuthAppUserParameterSpec;
import cn.com.brineza.wcspsdk.AuthSecretParameterSpec;
import cn.com.brineza.wcspsdk.CryptoService;
import cn.com.brineza.wcspsdk.CryptoServicePlatform;
import cn.com.brineza.wcspsdk.InvalidKeyException;
import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.co.COService;
import cn.com.brineza.wcspsdk.baseservice.co.Decryptor;
import cn.com.brineza.wcspsdk.baseservice.co.Encryptor;
import cn.com.brineza.wcspsdk.baseservice.co.IVParameterSpec;
import cn.com.brineza.wcspsdk.baseservice.co.Mac;
import cn.com.brineza.wcspsdk.baseservice.co.PrivateKey;
import cn.com.brineza.wcspsdk.baseservice.co.PublicKey;
import cn.com.brineza.wcspsdk.baseservice.co.SessionKey;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.ShortDataMac;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.base.Utils;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.KeyUtils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

/**
 * Get an instance through a getInstance overload, then call getSessionInitiator on one side and
 * getSessionResponder with the initiator's data on the other.
 */
public class SessionEncryptService implements CryptoService {

    /**
     * Builds the service on a platform that is already prepared. Only PlatformImpl is accepted;
     * any other implementation gets UnsupportedOperationException. init() is called with no
     * arguments, so its InvalidParameterException cannot arise here and is rethrown as a
     * RuntimeException.
     */
    public static SessionEncryptService getInstance(CryptoServicePlatform platform) throws WCSPException {
        if (null == platform)
            throw new IllegalArgumentException("Argument \"platform\" is null");
        else if (platform instanceof PlatformImpl) {
            SessionEncryptService service = new SessionEncryptService((PlatformImpl) platform);
            try {
                service.init();
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
            return service;
        } else
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
    }

    /**
     * Initializes the shared PlatformImpl for the tenant and app. It authorizes with the secret
     * only when the platform reports a server SDK; on other platforms the secret is ignored.
     */
    public static SessionEncryptService getInstance(String tenantId, String appId, Map<String, Object> configuration, String secret) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, configuration);
        if (platform.isServerSDK()) {
            platform.authorize(new AuthSecretParameterSpec.Builder()
                    .setSecret(secret)
                    .build());
        }
        SessionEncryptService service = new SessionEncryptService(platform);
        service.init();
        return service;
    }

    /**
     * Same setup as the secret overload, but it always authorizes as an app user with the user ID
     * and auth code before building the service.
     */
    public static SessionEncryptService getInstance(String tenantId, String appId, Map<String, Object> configuration, String userId, String authCode) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, configuration);
        platform.authorize(new AuthAppUserParameterSpec.Builder()
                .setAuthCode(userId, authCode)
                .build());
        SessionEncryptService service = new SessionEncryptService(platform);
        service.init();
        return service;
    }

    /**
     * The side that starts the exchange. Send getKeyAgreementData to the peer, pass the peer's
     * reply to init, and only then use the encrypt and decrypt methods.
     */
    public class SessionInitiator implements AutoCloseable {

        /**
         * Base64 of the SM2 public key bytes captured when getSessionInitiator built this object.
         */
        public String getKeyAgreementData() {
            return ConversionUtils.Data.toBase64String(keyAgreementData);
        }

        /**
         * Decodes the responder's reply, splits it into the two wrapped SM4 keys, and unwraps both
         * with the SM2 private key. This yields the same encryption and MAC keys the responder
         * holds.
         */
        public void init(String responderKeyAgreementData) throws InvalidParameterException, WCSPException {
            if (null == responderKeyAgreementData || responderKeyAgreementData.isEmpty())
                throw new IllegalArgumentException("Argument \"responderKeyAgreementData\" is null");

            byte[] wrappedKeyDatas = ConversionUtils.Data.fromBase64String(responderKeyAgreementData);
            // The reply must hold at least two bytes and have even length, because it is cut into
            // two equal halves. For example, 300 bytes give two 150-byte halves, while 301 bytes
            // are rejected.
            if (wrappedKeyDatas.length < 2 || 0 != wrappedKeyDatas.length % 2)
                throw new InvalidParameterException("Invalid responderKeyAgreementData");

            // First half is the wrapped encryption key and second half the wrapped MAC key, the
            // same order in which getSessionResponder concatenates them.
            byte[] wrappedEncKeyData = Arrays.copyOfRange(wrappedKeyDatas, 0, wrappedKeyDatas.length / 2);
            byte[] wrappedMacKeyData = Arrays.copyOfRange(wrappedKeyDatas, wrappedKeyDatas.length / 2, wrappedKeyDatas.length);

            // Both halves must pass the SM2 ciphertext format check before the private key is
            // used.
            if (!ConversionUtils.SM2CipherData.check(wrappedEncKeyData) || !ConversionUtils.SM2CipherData.check(wrappedMacKeyData))
                throw new InvalidParameterException("Invalid responderKeyAgreementData");

            // Uses the private half of the same SM2 "ENC" key pair whose public half
            // getSessionInitiator sent, so init must run against the same platform key store.
            PrivateKey privateKey = coService.getKeyPair("SM2", "ENC").privateKey();
            try {
                SessionKey encKey = coService.importSessionKey("SM4", wrappedEncKeyData, privateKey);
                SessionKey macKey = coService.importSessionKey("SM4", wrappedMacKeyData, privateKey);
                cipher = new Cipher(encKey, macKey);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * Variant that names a responder; not supported, always throws.
         */
        public void init(String responderId, String responderKeyAgreementData) throws InvalidParameterException, WCSPException {
            throw new UnsupportedOperationException();
        }

        public String encryptMessage(String message) throws InvalidParameterException, WCSPException {
            // cipher stays null until init succeeds, so each operation checks it and fails with
            // IllegalStateException when called too early.
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.encryptMessage(message);
        }

        public String[] encryptMessage(String[] messages) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.encryptMessage(messages);
        }

        public byte[] encryptData(byte[] data) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.encryptData(data);
        }

        public byte[][] encryptData(byte[][] datas) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.encryptData(datas);
        }

        public String decryptMessage(String encryptedMessage) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.decryptMessage(encryptedMessage);
        }

        public String[] decryptMessage(String[] encryptedMessages) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.decryptMessage(encryptedMessages);
        }

        public byte[] decryptData(byte[] encryptedData) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.decryptData(encryptedData);
        }

        public byte[][] decryptData(byte[][] encryptedDatas) throws InvalidParameterException, WCSPException {
            if (null == cipher)
                throw new IllegalStateException("SessionInitiator has not been initialized");

            return cipher.decryptData(encryptedDatas);
        }

        /**
         * Does nothing if init never succeeded, because no session keys were imported yet.
         */
        @Override
        public void close() {
            if (null != cipher)
                cipher.close();
        }

        private SessionInitiator(byte[] keyAgreementData) {
            this.keyAgreementData = keyAgreementData;
        }

        /**
         * Set only by a successful init(String); holds the two imported session keys.
         */
        private Cipher cipher = null;

        private final byte[] keyAgreementData;
    }

    /**
     * The side that answers. Its keys exist as soon as getSessionResponder returns, so it has no
     * init step and its operations need no null check on cipher.
     */
    public class SessionResponder implements AutoCloseable {

        public String getKeyAgreementData() {
            return ConversionUtils.Data.toBase64String(keyAgreementData);
        }

        public String encryptMessage(String message) throws InvalidParameterException, WCSPException {
            return cipher.encryptMessage(message);
        }

        public String[] encryptMessage(String[] messages) throws InvalidParameterException, WCSPException {
            return cipher.encryptMessage(messages);
        }

        public byte[] encryptData(byte[] data) throws InvalidParameterException, WCSPException {
            return cipher.encryptData(data);
        }

        public byte[][] encryptData(byte[][] datas) throws InvalidParameterException, WCSPException {
            return cipher.encryptData(datas);
        }

        public String decryptMessage(String encryptedMessage) throws InvalidParameterException, WCSPException {
            return cipher.decryptMessage(encryptedMessage);
        }

        public String[] decryptMessage(String[] encryptedMessages) throws InvalidParameterException, WCSPException {
            return cipher.decryptMessage(encryptedMessages);
        }

        public byte[] decryptData(byte[] encryptedData) throws InvalidParameterException, WCSPException {
            return cipher.decryptData(encryptedData);
        }

        public byte[][] decryptData(byte[][] encryptedDatas) throws InvalidParameterException, WCSPException {
            return cipher.decryptData(encryptedDatas);
        }

        @Override
        public void close() {
            cipher.close();
        }

        /**
         * keyAgreementData carries both wrapped keys, encryption key first, for the initiator to
         * split.
         */
        private SessionResponder(SessionKey encKey, SessionKey macKey, byte[] keyAgreementData) {
            cipher = new Cipher(encKey, macKey);
            this.keyAgreementData = keyAgreementData;
        }

        private final Cipher cipher;

        private final byte[] keyAgreementData;
    }

    @Override
    public void init(Object... args) throws InvalidParameterException {
        if (null != args && args.length > 0) {
            throw new InvalidParameterException("Invalid initialization parameters");
        }
    }

    /**
     * Exposes only the public half of the platform's SM2 "ENC" key pair. The private half stays in
     * COService and is fetched again in SessionInitiator.init.
     */
    public SessionInitiator getSessionInitiator() throws WCSPException {
        try {
            PublicKey publicKey = coService.getKeyPair("SM2", "ENC").publicKey();
            byte[] keyAgreementData = publicKey.getKeyData();
            return new SessionInitiator(keyAgreementData);
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * Variant that names an initiator; not supported, always throws.
     */
    public SessionInitiator getSessionInitiator(String initiatorId) throws WCSPException {
        throw new UnsupportedOperationException();
    }

    /**
     * Validates the initiator's Base64 SM2 public key and generates two SM4 session keys against
     * it. The wrapped forms of both keys become the reply data the initiator passes to
     * SessionInitiator.init.
     */
    public SessionResponder getSessionResponder(String initiatorKeyAgreementData) throws InvalidParameterException, WCSPException {
        try {
            byte[] publicKeyData = ConversionUtils.Data.fromBase64String(initiatorKeyAgreementData);
            if (!ConversionUtils.SM2PublicKeyData.check(publicKeyData))
                throw new InvalidParameterException("Invalid initiatorKeyAgreementData");

            PublicKey publicKey = KeyUtils.createPublicKey("SM2", publicKeyData);
            // Two separate keys are generated: one for SM4_CBC encryption and one for SM4_MAC, so
            // encryption and authentication never share a key.
            SessionKey encKey = coService.generateSessionKey("SM4", publicKey);
            SessionKey macKey = coService.generateSessionKey("SM4", publicKey);

            byte[] wrappedEncKeyData = encKey.getWrapped();
            byte[] wrappedMacKeyData = macKey.getWrapped();

            // Encryption key first, then MAC key, matching the split order in
            // SessionInitiator.init.
            byte[] keyAgreementData = Utils.arrayConcatenate(wrappedEncKeyData, wrappedMacKeyData);

            return new SessionResponder(encKey, macKey, keyAgreementData);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
    }

    /**
     * Variant that names both parties; not supported, always throws.
     */
    public SessionResponder getSessionResponder(String responderId, String initiatorId, String initiatorKeyAgreementData) throws InvalidParameterException, WCSPException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return SERVICE_TYPE_SESSIONENCRYPT;
    }

    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }

    /**
     * Holds one session's encryption and MAC keys and does all framing, encryption, verification
     * and decryption for both session classes. It owns the keys and releases them in close.
     */
    private class Cipher {

        private String encryptMessage(String message) throws InvalidParameterException, WCSPException {
            if (null == message || message.isEmpty())
                throw new IllegalArgumentException("Argument \"message\" is null");

            // Message path: UTF-8 bytes are encrypted by encryptData and the framed result is
            // returned as Base64. An empty message is rejected like a null one.
            return ConversionUtils.Data.toBase64String(encryptData(ConversionUtils.Data.fromUTF8String(message)));
        }

        // Output layout: version | algorithm | IV (16) | MAC (16) | ciphertext
        private byte[] encryptData(byte[] data) throws InvalidParameterException, WCSPException {
            // Empty input is rejected, so every frame carries at least one padded block.
            if (null == data || data.length < 1)
                throw new IllegalArgumentException("Argument \"data\" is null");

            // A fresh 16-byte IV per call is used as both the CBC IV and the MAC IV, and is
            // written into the output so decryptData can reuse it.
            byte[] iv = coService.generateRandom(16);
            try {
                byte[] encData, macData;
                // Inputs of 4096 bytes or more are streamed through Encryptor and Mac; shorter
                // ones use the one-shot short-data calls. For example, 5000 bytes take the
                // streaming path but fit in the final doFinal, since 5000 is not over 64512.
                if (data.length > 4095) {
                    encData = new byte[0];
                    try (Encryptor encryptor = coService.getEncryptor(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv));
                         Mac mac = coService.getMac(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", iv))) {
                        // Feeds 64512-byte chunks and keeps the rest for doFinal. For example,
                        // 130000 bytes give two chunks, leaving 130000 - 2*64512 = 976 bytes for
                        // doFinal. Each pass replaces the local data with a copy of the tail,
                        // leaving the caller's array untouched.
                        while (data.length > 64512) {
                            byte[] encDataPart = encryptor.update(data, 0, 64512);
                            encData = Utils.arrayConcatenate(encData, encDataPart);
                            // The MAC covers the ciphertext, not the plaintext, so decryptData can
                            // verify it before decrypting anything.
                            mac.update(encDataPart);
                            data = Arrays.copyOfRange(data, 64512, data.length);
                        }
                        byte[] encDataPart = encryptor.doFinal(data);
                        encData = Utils.arrayConcatenate(encData, encDataPart);
                        macData = mac.doFinal(encDataPart);
                    }
                } else {
                    encData = coService.encryptShortData(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv), data);
                    macData = coService.macShortData(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", iv), encData);
                }
                // The 34-byte header precedes the ciphertext. With SM4's 16-byte block and PKCS7
                // padding, 5000 bytes encrypt to 5008, giving a 5042-byte frame.
                return Utils.arrayConcatenate(new byte[]{Cipher.VERSION, Cipher.ALGORITHM}, iv, macData, encData);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        private String[] encryptMessage(String[] message) throws InvalidParameterException, WCSPException {
            if (null == message || message.length < 1)
                throw new IllegalArgumentException("Argument \"encryptedMessage\" is null");

            byte[][] messageData = new byte[message.length][];
            for (int i = 0; i < message.length; i++)
                messageData[i] = ConversionUtils.Data.fromUTF8String(message[i]);
            // Each message is converted to UTF-8 bytes and the whole batch goes through the batch
            // encryptData; results keep input order.
            byte[][] encryptBatchData = encryptData(messageData);
            String[] data = new String[encryptBatchData.length];
            for (int i = 0; i < data.length; i++)
                data[i] = ConversionUtils.Data.toBase64String(encryptBatchData[i]);

            return data;
        }

        /**
         * Batch path. All items go through the short-data encryptor and MAC in one call each, and
         * each item is framed with the same header layout as single encryption.
         */
        private byte[][] encryptData(byte[][] data) throws InvalidParameterException, WCSPException {
            if (null == data || data.length < 1)
                throw new IllegalArgumentException("Argument \"data\" is null");

            // One IV is generated for the whole batch and used for every item's encryption and
            // MAC.
            byte[] iv = coService.generateRandom(16);
            try {
                ShortDataEncryptor shortDataEncryptor = coService.getShortDataEncryptor(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv));
                byte[][] encData = shortDataEncryptor.encrypt(data);
                ShortDataMac shortDataMac = coService.getShortDataMac(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", iv));
                byte[][] macData = shortDataMac.mac(encData);
                // Prepends version, algorithm, IV and that item's MAC to each ciphertext, index by
                // index.
                return Utils.arrayConcatenateBatch(new byte[]{Cipher.VERSION, Cipher.ALGORITHM}, iv, macData, encData);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        private String decryptMessage(String encryptedMessage) throws InvalidParameterException, WCSPException {
            if (null == encryptedMessage || encryptedMessage.isEmpty())
                throw new IllegalArgumentException("Argument \"encryptedMessage\" is null");

            // Reverse of encryptMessage: Base64 decode, decryptData, then UTF-8 decode.
            return ConversionUtils.Data.toUTF8String(decryptData(ConversionUtils.Data.fromBase64String(encryptedMessage)));
        }

        private byte[] decryptData(byte[] encryptedData) throws InvalidParameterException, WCSPException {
            if (null == encryptedData || encryptedData.length < 1)
                throw new IllegalArgumentException("Argument \"encryptedData\" is null");
            // 50 bytes is the 34-byte header plus one 16-byte ciphertext block, the smallest frame
            // encryptData produces.
            if (encryptedData.length < 1 + 1 + 16 + 2 * 16)
                throw new IllegalArgumentException("Invalid encryptedData length");

            // Only frames with version 1 and algorithm 1 are accepted; any other byte gives
            // InvalidParameterException naming the bad field.
            switch (encryptedData[0]) {
                case Cipher.VERSION:
                    switch (encryptedData[1]) {
                        case Cipher.ALGORITHM:
                            byte[] iv = Arrays.copyOfRange(encryptedData, 1 + 1, 1 + 1 + 16);
                            // Ciphertext starts after the 34-byte header; the MAC at bytes 18 to
                            // 33 is read later by macEquals.
                            byte[] encData = Arrays.copyOfRange(encryptedData, Cipher.HEADER_LENGTH, encryptedData.length);
                            try {
                                byte[] data, macData;
                                // Frames with more than 4096 bytes of ciphertext are MACed in
                                // 64512-byte chunks, with the remainder passed to doFinal. Short
                                // frames use macShortData.
                                if (encData.length > 4096) {
                                    try (Mac mac = coService.getMac(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", iv))) {
                                        int offset = 0;
                                        while (encData.length - offset > 64512) {
                                            mac.update(encData, offset, 64512);
                                            offset += 64512;
                                        }
                                        macData = mac.doFinal(Arrays.copyOfRange(encData, offset, encData.length));
                                    }
                                } else {
                                    macData = coService.macShortData(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", iv), encData);
                                }
                                // The MAC is checked before any decryption, and a mismatch ends
                                // the call with IllegalArgumentException.
                                if (!macEquals(macData, encryptedData))
                                    throw new IllegalArgumentException("Invalid encryptedData");
                                // The streaming decrypt loop below shrinks encData as it goes, so
                                // the MAC must be computed first over the full ciphertext.
                                if (encData.length > 4096) {
                                    data = new byte[0];
                                    try (Decryptor decryptor = coService.getDecryptor(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv))) {
                                        while (encData.length > 64512) {
                                            byte[] dataPart = decryptor.update(encData, 0, 64512);
                                            data = Utils.arrayConcatenate(data, dataPart);
                                            encData = Arrays.copyOfRange(encData, 64512, encData.length);
                                        }
                                        byte[] dataPart = decryptor.doFinal(encData);
                                        data = Utils.arrayConcatenate(data, dataPart);
                                    }
                                } else {
                                    data = coService.decryptShortData(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", iv), encData);
                                }
                                return data;
                            } catch (InvalidKeyException e) {
                                throw new RuntimeException("Unexpected exception", e);
                            }
                        default:
                            throw new InvalidParameterException("Invalid header: algorithm");
                    }
                default:
                    throw new InvalidParameterException("Invalid header: version");
            }
        }

        /**
         * Base64-decodes every item, decrypts the batch, and UTF-8 decodes the results in input
         * order.
         */
        private String[] decryptMessage(String[] encryptedMessage) throws InvalidParameterException, WCSPException {
            if (null == encryptedMessage || encryptedMessage.length < 1)
                throw new IllegalArgumentException("Argument \"encryptedMessage\" is null");

            byte[][] encryptedData = new byte[encryptedMessage.length][];
            for (int i = 0; i < encryptedMessage.length; i++)
                encryptedData[i] = ConversionUtils.Data.fromBase64String(encryptedMessage[i]);
            byte[][] decryptBatchData = decryptData(encryptedData);
            String[] data = new String[decryptBatchData.length];
            for (int i = 0; i < data.length; i++)
                data[i] = ConversionUtils.Data.toUTF8String(decryptBatchData[i]);

            return data;
        }

        /**
         * Batch decryption. It extracts each item's IV and ciphertext, MACs all of them, verifies
         * every MAC, and only then decrypts the batch.
         */
        private byte[][] decryptData(byte[][] encryptedData) throws InvalidParameterException, WCSPException {
            if (null == encryptedData || encryptedData.length < 1)
                throw new IllegalArgumentException("Argument \"encryptedData\" is null");

            byte[][] ivs = new byte[encryptedData.length][];
            byte[][] encDatas = new byte[encryptedData.length][];
            // ivs and encDatas are sized to the batch and passed to Utils.getIvAndEncDatas. The
            // per-item ivs are then given to the MAC and decryptor calls.
            Utils.getIvAndEncDatas(encryptedData, ivs, encDatas);
            try {
                // ivs[0] only seeds the spec; the per-item ivs array is passed to mac alongside
                // the ciphertexts.
                ShortDataMac shortDataMac = coService.getShortDataMac(macKey, "SM4_MAC", new IVParameterSpec("NoPadding", ivs[0]));
                byte[][] macData = shortDataMac.mac(encDatas, ivs);
                // The whole batch is verified before any item is decrypted, so one bad item fails
                // the entire call and nothing is returned.
                for (int i = 0; i < encryptedData.length; i++) {
                    if (!macEquals(macData[i], encryptedData[i]))
                        throw new IllegalArgumentException("Invalid encryptedData");
                }
                ShortDataDecryptor shortDataDecryptor = coService.getShortDataDecryptor(encKey, "SM4_CBC", new IVParameterSpec("PKCS7Padding", ivs[0]));
                return shortDataDecryptor.decrypt(encDatas, ivs);
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * Compares the first 16 bytes of a computed MAC with the MAC stored in a frame.
         */
        private boolean macEquals(byte[] macData, byte[] encryptedData) {
            // Returns false, rather than throwing, when the computed MAC is shorter than 16 bytes
            // or the frame is shorter than its header.
            if (null == macData || macData.length < 16 || null == encryptedData || encryptedData.length < Cipher.HEADER_LENGTH)
                return false;
            // Bytes 18 to 33 of the frame hold the MAC. MessageDigest.isEqual compares the two
            // arrays without returning at the first difference.
            return MessageDigest.isEqual(Arrays.copyOf(macData, 16), Arrays.copyOfRange(encryptedData, 1 + 1 + 16, 1 + 1 + 16 + 16));
        }

        /**
         * Releases both session keys; the Cipher cannot be used afterwards.
         */
        private void close() {
            encKey.close();
            macKey.close();
        }

        private Cipher(SessionKey encKey, SessionKey macKey) {
            this.encKey = encKey;
            this.macKey = macKey;
        }

        private final SessionKey encKey, macKey;

        /**
         * 1 version byte + 1 algorithm byte + 16-byte IV + 16-byte MAC = 34, where the ciphertext
         * begins.
         */
        private static final byte HEADER_LENGTH = 1 + 1 + 16 + 16;
        private static final byte VERSION = 1;
        private static final byte ALGORITHM = 1;
    }

    /**
     * Every getInstance overload ends here. It creates and initializes the COService that all
     * crypto calls go through.
     */
    private SessionEncryptService(PlatformImpl platform) throws WCSPException {
        this.platform = platform;
        coService = COService.getInstance(platform);
        coService.init();
        // A local COService also needs PIN verification with the platform's local PIN before keys
        // can be used; other types skip it.
        if (coService.type().equals("CO-LOCAL"))
            coService.verifyPIN(platform.cosvcLocalPIN());
    }

    private final COService coService;

    private final PlatformImpl platform;

    /**
     * Value returned by type() to identify this service.
     */
    public static final String SERVICE_TYPE_SESSIONENCRYPT = "SessionEncrypt";
}
