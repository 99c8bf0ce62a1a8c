/*
 * Encrypts, decrypts and re-encrypts ("transforms") byte streams, either in one pass from an input
 * stream to an output stream or lazily through wrapper streams. The factory methods prepare and
 * authorize a PlatformImpl. The private constructor then binds a key-management service for
 * looking up keys and a crypto-operation service that creates the file ciphers. Each operation
 * resolves a key through getKMSecretKey where one is needed, obtains an encryptor, decryptor or
 * transformer, and drives it as a TriStageOperator with update calls followed by one doFinal. The
 * one-pass methods run that loop in process and close the cipher themselves, while the wrapper
 * streams keep the cipher, buffer data in a CACHE_SIZE cache and close the cipher when the stream
 * closes. Checked parameter and key exceptions from the services are rethrown as RuntimeException;
 * WCSPException reaches the caller, except inside the streams, where it is wrapped in IOException.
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
import cn.com.brineza.wcspsdk.baseservice.co.FileDecryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FileEncryptor;
import cn.com.brineza.wcspsdk.baseservice.co.FileTransformedEncryptor;
import cn.com.brineza.wcspsdk.baseservice.km.KMSecretKey;
import cn.com.brineza.wcspsdk.baseservice.km.KMService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.co.TriStageOperator;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 文件/流安全服务，提供对文件/流的加密、解密、加解密转换服务<br>
 */
public class FileSecurityService implements CryptoService {
    
    /**
     * 服务类型：文件/流安全服务，字符串常量，值为“FileSecurity”
     */
    public final static String SERVICE_TYPE_FILESECURITY = "FileSecurity";
    
    
    /**
     * 加密流
     */
    public class EncryptedInputStream extends SecurityInputStream {
        
        /**
         * Private, so only getEncryptedInputStream creates one. The encryptor is cast to
         * TriStageOperator because SecurityInputStream drives it through update, doFinal and
         * close; an encryptor that is not also a TriStageOperator makes the cast throw
         * ClassCastException.
         */
        private EncryptedInputStream(String keyId, InputStream inputStream, FileEncryptor encryptor) {
            super(keyId, inputStream, (TriStageOperator) encryptor);
        }
    }
    
    /**
     * 加密流
     */
    public class EncryptedOutputStream extends SecurityOutputStream {
        
        /**
         * The stream takes over the encryptor and closes it when the stream is closed, so the
         * caller must not close or reuse the encryptor separately.
         */
        private EncryptedOutputStream(String keyId, OutputStream outputStream, FileEncryptor encryptor) {
            super(keyId, outputStream, (TriStageOperator) encryptor);
        }
    }
    
    /**
     * 解密流
     */
    public class DecryptedInputStream extends SecurityInputStream {
        
        /**
         * Passes null as keyId, so keyId() on a decrypting stream always returns null.
         */
        private DecryptedInputStream(InputStream inputStream, FileDecryptor decryptor) {
            super(null, inputStream, (TriStageOperator) decryptor);
        }
    }
    
    /**
     * 解密流
     */
    public class DecryptedOutputStream extends SecurityOutputStream {
        
        /**
         * As with DecryptedInputStream, keyId() returns null; closing this stream finalizes the
         * decryptor and writes its last output.
         */
        private DecryptedOutputStream(OutputStream outputStream, FileDecryptor decryptor) {
            super(null, outputStream, (TriStageOperator) decryptor);
        }
    }
    
    /**
     * 加解密转换流
     */
    public class TransformedInputStream extends SecurityInputStream {
        
        /**
         * keyId here is the reference given for the re-encrypted output, and it may be null when
         * the preset alias key was used.
         */
        private TransformedInputStream(String keyId, InputStream inputStream, FileTransformedEncryptor transformedEncryptor) {
            super(keyId, inputStream, (TriStageOperator) transformedEncryptor);
        }
    }
    
    /**
     * 加解密转换流
     */
    public class TransformedOutputStream extends SecurityOutputStream {
        
        /**
         * Closing runs doFinal on the transformer, so output is complete only after close.
         */
        private TransformedOutputStream(String keyId, OutputStream outputStream, FileTransformedEncryptor transformedEncryptor) {
            super(keyId, outputStream, (TriStageOperator) transformedEncryptor);
        }
    }
    
    
    /**
     * 获取文件/流安全服务实例
     * @param platform  平台
     * @return          文件/流安全服务实例
     * @throws WCSPException
     */
    public static FileSecurityService getInstance(CryptoServicePlatform platform) throws WCSPException {
        // Delegates with localFlag false, so the platform's default crypto-operation service is
        // used.
        return getInstance(platform, false);
    }
    
    /**
     * 获取文件/流安全服务实例
     * @param platform  平台
     * @param localFlag true：使用CO-LOCAL服务；<br>
     *                  false：使用平台默认的密码运算服务
     * @return          文件/流安全服务实例
     * @throws WCSPException
     */
    public static FileSecurityService getInstance(CryptoServicePlatform platform, boolean localFlag) throws WCSPException {
        if (null == platform) {
            throw new IllegalArgumentException("Argument \"platform\" is null");
        } else if (platform instanceof PlatformImpl) {
            FileSecurityService service = new FileSecurityService((PlatformImpl)platform, localFlag);
            try {
                // init() with no arguments cannot throw InvalidParameterException, since it
                // rejects only non-empty argument arrays, so the catch treats that case as
                // impossible.
                service.init();
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
            return service;
        } else {
            throw new UnsupportedOperationException("Unsupport CryptoServicePlatform");
        }
    }

    /**
     * 获取文件/流安全服务实例<br>
     * @param tenantId  租户标识
     * @param appId     APP标识
     * @param params    环境或用户信息
     * @param secret    应用秘钥
     * @return          文件/流安全服务实例
     * @throws InvalidParameterException
     * @throws WCSPException
     */
    public static FileSecurityService getInstance(String tenantId, String appId, Map<String, Object> params, String secret) throws InvalidParameterException, WCSPException {
        return getInstance(tenantId, appId, params, secret, false);
    }
    
    /**
     * 获取文件/流安全服务实例<br>
     * @param tenantId      租户标识
     * @param appId         APP标识
     * @param params        环境或用户信息
     * @param secret        应用秘钥
     * @param localFlag     true：使用CO-LOCAL服务；false：使用平台默认的密码运算服务
     * @return              文件/流安全服务实例
     * @throws InvalidParameterException
     * @throws WCSPException
     */
    public static FileSecurityService getInstance(String tenantId, String appId, Map<String, Object> params, String secret, 
            boolean localFlag) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        // The platform must be initialized and then authorized before the service is built,
        // because the constructor immediately requests the KM and CO services from it.
        platform.init(tenantId, appId, params);
        platform.authorize(new AuthSecretParameterSpec.Builder().setSecret(secret).build());
        FileSecurityService service = new FileSecurityService(platform, localFlag);
        service.init();
        return service;
    }

    /**
     * 获取文件/流安全服务实例<br>
     * @param tenantId      租户标识
     * @param appId         APP标识
     * @param params        环境或用户信息
     * @param userId        用户标识
     * @param authCode      授权码
     * @return              文件/流安全服务实例
     * @throws InvalidParameterException
     * @throws WCSPException
     */
    public static FileSecurityService getInstance(String tenantId, String appId, Map<String, Object> params, String userId, String authCode) throws InvalidParameterException, WCSPException {
        PlatformImpl platform = PlatformImpl.getInstance();
        platform.init(tenantId, appId, params);
        // Authorizes with a user id and auth code instead of an app secret. This variant always
        // uses the default crypto-operation service, with localFlag false.
        platform.authorize(new AuthAppUserParameterSpec.Builder().setAuthCode(userId, authCode).build());
        FileSecurityService service = new FileSecurityService(platform, false);
        service.init();
        return service;
    }
    
    
    /* (non-Javadoc)
     * @see cn.com.brineza.wcspsdk.CryptoService#init(java.lang.Object[])
     */
    @Override
    public void init(Object... args) throws InvalidParameterException {
        // Accepts null or an empty array and does nothing else. Passing any argument at all is
        // rejected, which is why every factory calls init() with none.
        if (null != args && args.length > 0) {
            throw new InvalidParameterException("Invalid initialization parameters");
        }
    }
    
    /**
     * 获取使用默认密钥的加密流
     * @param inputStream   输入：源文件/流
     * @return              输出：返回加密流对象
     * @throws WCSPException
     */
    public EncryptedInputStream getEncryptedInputStream(InputStream inputStream) throws WCSPException {
        // A null keyId makes getKMSecretKey fall back to the preset alias key.
        return getEncryptedInputStream(null, inputStream);
    }
    
    /**
     * 获取加密流，读取时输出加密数据
     * @param keyId         密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param inputStream   输入：源文件/流
     * @return              输出：返回加密流对象
     * @throws WCSPException
     */
    public EncryptedInputStream getEncryptedInputStream(String keyId, InputStream inputStream) throws WCSPException {
        if (null == inputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" is null");
        } else {
            try {
                // The key is resolved before the encryptor is created, so an unknown keyId fails
                // here and not on the first read. The algorithm arguments match those in encrypt
                // and getEncryptedOutputStream.
                return new EncryptedInputStream(keyId, inputStream, coService.getFileEncryptor(getKMSecretKey(keyId), "SM4_ECB", null, 
                        "SM4_CBC"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    
    
    /**
     * 获取使用默认密钥的加密流
     * @param outputStream  输出：写入的加密后的输出文件/流
     * @return              输出：返回加密流对象
     * @throws WCSPException
     */
    public EncryptedOutputStream getEncryptedOutputStream(OutputStream outputStream) throws WCSPException {
        return getEncryptedOutputStream(null, outputStream);
    }
    
    /**
     * 获取使用密钥keyId的加密流
     * @param keyId         密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param outputStream  输出：写入的加密后的输出文件/流
     * @return              输出：返回加密流对象
     * @throws WCSPException
     */
    public EncryptedOutputStream getEncryptedOutputStream(String keyId, OutputStream outputStream) throws WCSPException {
        if (null == outputStream) {
            throw new IllegalArgumentException("Argument \"outputStream\" is null");
        } else {
            try {
                // The returned stream owns the encryptor, so the caller must close it; only close
                // runs doFinal and writes the final block of ciphertext.
                return new EncryptedOutputStream(keyId, outputStream, coService.getFileEncryptor(getKMSecretKey(keyId), "SM4_ECB", null, 
                        "SM4_CBC"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    
    
    /**
     * 文件加密，加密源文件/流，写入加密文件/流
     * @param inputStream   输入：源文件/流
     * @param outputStream  输出：写入的加密后的输出文件/流
     * @throws IOException
     * @throws WCSPException
     */
    public void encrypt(InputStream inputStream, OutputStream outputStream) throws IOException, WCSPException {
        encrypt(null, inputStream, outputStream);
    }
    
    /**
     * 文件加密，加密源文件/流，写入加密文件/流
     * @param keyId         密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param inputStream   输入：源文件/流
     * @param outputStream  输出：写入的加密后的输出文件/流
     * @throws IOException
     * @throws WCSPException
     */
    public void encrypt(String keyId, InputStream inputStream, OutputStream outputStream) throws IOException, WCSPException {
        if (null == inputStream || null == outputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" or \"outputStream\" is null");
        } else {
            // try-with-resources closes the encryptor after process, even when reading, writing or
            // a cipher call throws. The two streams are neither flushed nor closed here; that is
            // left to the caller.
            try (FileEncryptor fileCipher = coService.getFileEncryptor(getKMSecretKey(keyId), 
                    "SM4_ECB", null, "SM4_CBC")) {
                process(inputStream, outputStream, (TriStageOperator) fileCipher);
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    

    /**
     * 获取读取加密文件/流，输出解密文件/流
     * @param inputStream   输入：加密文件/流
     * @return              输出：解密文件/流
     * @throws WCSPException
     */
    public DecryptedInputStream getDecryptedInputStream(InputStream inputStream) throws WCSPException {
        if (null == inputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" is null");
        } else {
            try {
                // No key is supplied and getKMSecretKey is not consulted; the decryptor receives
                // null where the encryptors receive a KMSecretKey, and there is no keyId
                // parameter.
                return new DecryptedInputStream(inputStream, coService.getFileDecryptor(null, "SM4_ECB", 
                        "SM4_CBC"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }

    /**
     * 获取读取加密文件/流，输出解密文件/流
     * @param outputStream  输出：写入的解密文件/流
     * @return              输出：解密文件/流
     * @throws WCSPException
     */
    public DecryptedOutputStream getDecryptedOutputStream(OutputStream outputStream) throws WCSPException {
        if (null == outputStream) {
            throw new IllegalArgumentException("Argument \"outputStream\" is null");
        } else {
            try {
                // Same decryptor configuration as getDecryptedInputStream and decrypt.
                return new DecryptedOutputStream(outputStream, coService.getFileDecryptor(null, "SM4_ECB", 
                        "SM4_CBC"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    
    
    /**
     * 文件解密，解密源文件/流，写入解密文件/流
     * @param inputStream   输入：加密的源文件/流
     * @param outputStream  输出：写入的解密后的输出文件/流
     * @throws IOException
     * @throws WCSPException
     */
    public void decrypt(InputStream inputStream, OutputStream outputStream) throws IOException, WCSPException {
        if (null == inputStream || null == outputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" or \"outputStream\" is null");
        } else {
            // The decryptor is closed by try-with-resources once process has written the doFinal
            // output.
            try (FileDecryptor fileCipher = coService.getFileDecryptor(null, "SM4_ECB", 
                        "SM4_CBC")) {
                process(inputStream, outputStream, (TriStageOperator) fileCipher);
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    
    
    /**
     * 读取密文写入keyId密文文件/流
     * @param inputStream   输入：密文文件/流
     * @return              输出：密文流对象
     * @throws WCSPException
     */
    public TransformedInputStream getTransformedInputStream(InputStream inputStream) throws WCSPException {
        return getTransformedInputStream(null, inputStream);
    }
    
    
    /**
     * 读取密文写入keyId密文文件/流
     * @param keyId         本次加密使用的密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param inputStream   输入：密文文件/流
     * @return              输出：密文流对象
     * @throws WCSPException
     */
    public TransformedInputStream getTransformedInputStream(String keyId, InputStream inputStream) throws WCSPException {
        if (null == inputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" is null");
        } else {
            try {
                // Unlike the encryptors, the last algorithm argument here is "SM4_ECB" rather than
                // "SM4_CBC". keyId selects, through getKMSecretKey, the key used for the output
                // ciphertext.
                return new TransformedInputStream(keyId, inputStream, coService.getFileTransformedEncryptor(getKMSecretKey(keyId), "SM4_ECB", null, 
                        "SM4_ECB"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }

    
    
    /**
     * 读取密文文件/流，输出keyId密文文件/流
     * @param outputStream  输出：密文流
     * @return              输出：密文流对象
     * @throws WCSPException
     */
    public TransformedOutputStream getTransformedOutputStream(OutputStream outputStream) throws WCSPException {
        return getTransformedOutputStream(null, outputStream);
    }
    
    
    /**
     * 读取密文文件/流，输出keyId密文文件/流
     * @param keyId         本次加密使用的密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param outputStream  输出：密文流
     * @return              输出：密文流对象
     * @throws WCSPException
     */
    public TransformedOutputStream getTransformedOutputStream(String keyId, OutputStream outputStream) throws WCSPException {
        if (null == outputStream) {
            throw new IllegalArgumentException("Argument \"outputStream\" is null");
        } else {
            try {
                // Same transformer configuration as getTransformedInputStream and transform.
                return new TransformedOutputStream(keyId, outputStream, coService.getFileTransformedEncryptor(getKMSecretKey(keyId), "SM4_ECB", null, 
                        "SM4_ECB"));
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }
    
    
    /**
     * 文件加解密转换，对密文源文件/流进行解密，写入使用密钥{@link #PRESET_KEY_ALIAS}的密文文件/流
     * @param inputStream   输入：密文源文件/流
     * @param outputStream  输出：写入的使用密钥{@link #PRESET_KEY_ALIAS}的密文文件/流
     * @throws IOException
     * @throws WCSPException
     */
    public void transform(InputStream inputStream, OutputStream outputStream) throws IOException, WCSPException {
        transform(null, inputStream, outputStream);
    }

    
    /**
     * 文件加解密转换，对密文源文件/流进行解密，写入使用密钥keyId的密文文件/流
     * @param keyId         本次加密使用的密钥引用，可空，默认使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @param inputStream   输入：密文源文件/流
     * @param outputStream  输出：写入的使用密钥keyId加密的密文文件/流
     * @throws IOException
     * @throws WCSPException
     */
    public void transform(String keyId, InputStream inputStream, OutputStream outputStream) throws IOException, WCSPException {
        if (null == inputStream || null == outputStream) {
            throw new IllegalArgumentException("Argument \"inputStream\" or \"outputStream\" is null");
        } else {
            // The transformer is closed after process finishes or fails; the caller's streams stay
            // open.
            try (FileTransformedEncryptor transformedEncryptor = coService.getFileTransformedEncryptor(getKMSecretKey(keyId), "SM4_ECB", null, 
                    "SM4_ECB")) {
                process(inputStream, outputStream, (TriStageOperator) transformedEncryptor);
            } catch (InvalidParameterException | InvalidKeyException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
    }

    /* (non-Javadoc)
     * @see cn.com.brineza.wcspsdk.CryptoService#type()
     */
    @Override
    public String type() {
        return SERVICE_TYPE_FILESECURITY;
    }
    
    /* (non-Javadoc)
     * @see cn.com.brineza.wcspsdk.CryptoService#platform()
     */
    @Override
    public CryptoServicePlatform platform() {
        return platform;
    }
    
    
    
    /**
     * 加解密流的抽像类
     */
    private abstract class SecurityInputStream extends FilterInputStream {

        /**
         * 读取1个字节
         */
        @Override
        public int read() throws IOException {
            // Loops because a refill can yield no output, for example after a zero-length source
            // read or an update that returns nothing. With len 0, readFromIn places all of its
            // output in the cache.
            while (cacheLength <= 0) {
                if (isEnd) {
                    return -1;
                }
                readFromIn(null, 0, 0);
            }
            --cacheLength;
            // Masking with 0xFF returns bytes 0x80 to 0xFF as 128 to 255 instead of negative
            // values, which could be mistaken for -1 at end of stream.
            return cache[cacheOffset++]&0xFF;
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#read(byte[], int, int)
         */
        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (null == buf) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || off+len > buf.length) {
                throw new IndexOutOfBoundsException();
            }
            int readLength = 0;
            int ret;
            while (len > 0) {
                // The request fits in the cached output, so it is served entirely from the cache
                // without reading the source.
                if (cacheLength >= len) {
                    System.arraycopy(cache, cacheOffset, buf, off, len);
                    cacheOffset += len;
                    cacheLength -= len;
                    return readLength+len;
                } else if (cacheLength > 0) {   // cacheLength < len
                    System.arraycopy(cache, cacheOffset, buf, off, cacheLength);
                    readLength += cacheLength;
                    off += cacheLength;
                    len -= cacheLength;
                }
                // At the end of the stream this returns the bytes gathered so far, or -1 only when
                // none were gathered.
                if (isEnd) {
                    cacheOffset = 0;
                    cacheLength = 0;
                    return (readLength > 0 ? readLength : -1);
                }
                // readFromIn writes straight into buf and caches any surplus. Example: with 30
                // cached bytes and len 100, the cached 30 are copied first, leaving off 30 and len
                // 70. If the cipher then yields 200 bytes, 70 go into buf and 130 are cached, and
                // the method returns 100.
                ret = readFromIn(buf, off, len);
                readLength += ret;
                off += ret;
                len -= ret;
            }
            return readLength;
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#skip(long)
         */
        @Override
        public long skip(long n) throws IOException {
            // Skipping consumes decrypted or encrypted output, not source bytes, so the cipher
            // must still process everything that is skipped.
            if (n < 0) {
                throw new IndexOutOfBoundsException();
            }
            int readLength = 0;
            while (n > 0) {
                // Example: n 50 with 20 cached bytes counts 20 and leaves n 30. After a refill
                // that caches 100 bytes, cacheOffset moves to 30 and the method returns 50.
                if (cacheLength >= n) {
                    cacheOffset += n;
                    cacheLength -= n;
                    return readLength+n;
                } else if (cacheLength > 0) {   // cacheLength < n
                    readLength += cacheLength;
                    n -= cacheLength;
                }
                if (isEnd) {
                    cacheOffset = 0;
                    cacheLength = 0;
                    // Returns -1 when the stream ended before any byte was skipped.
                    return readLength > 0 ? readLength : -1;
                }
                // Refills the whole cache; readFromIn resets cacheOffset, so the stale partial
                // counts above do not matter.
                readFromIn(null, 0, 0);
            }
            return readLength;
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#available()
         */
        @Override
        public int available() throws IOException {
            // The output length is not tracked ahead of processing, so available throws. mark and
            // reset also throw, and markSupported reports false.
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#mark(int)
         */
        @Override
        public synchronized void mark(int readlimit) {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#reset()
         */
        @Override
        public synchronized void reset() throws IOException {
            throw new UnsupportedOperationException();
        }

        /* (non-Javadoc)
         * @see java.io.FilterInputStream#markSupported()
         */
        @Override
        public boolean markSupported() {
            return false;
        }
        
        /**
         * 关闭文件流/清除缓存
         */
        @Override
        public void close() throws IOException {
            // Setting isEnd makes later reads return -1. super.close closes the source stream,
            // try-with-resources then closes the cipher, and finally clears the cache even if
            // either close throws.
            try (TriStageOperator obj = cipher) {
                this.isEnd = true;
                super.close();  // Close captured resources
            } finally {
                this.cacheOffset = 0;
                this.cacheLength = 0;
            }
        }
        
        /**
         * 返回密钥标识
         * @return  密钥标识
         */
        public String keyId() {
            return this.keyId;
        }
        
        /**
         * 返回服务实例
         * @return 文件安全服务实例
         */
        public FileSecurityService service() {
            return FileSecurityService.this;
        }
        
        
        /**
         * 构造方法
         * @param keyId         密钥标识
         * @param inputStream   输入文件/流
         * @param cipher        加解密密码操作器
         */
        private SecurityInputStream(String keyId, InputStream inputStream, TriStageOperator cipher) {
            // The stream takes ownership of cipher, which is closed only through close().
            super(inputStream);
            this.keyId = keyId;
            this.cipher = cipher;
        }
        
        
        /**
         * 读取源输入流并进行密码运算，结果写入buf，超出len的部分存入缓存
         * @param buf   运算结果写入的缓存，可为空
         * @param off   索引
         * @param len   长度
         * @return      返回写入buf的数据长度
         * @throws IOException
         */
        private int readFromIn(byte[] buf, int off, int len) throws IOException {
            // The cached output has already been consumed by the caller, so it is discarded before
            // the array is reused for input.
            cacheOffset = 0;
            cacheLength = 0;
            // The source is read into cache itself, capped at 64240 bytes of the 64512-byte array.
            // The cipher result is copied back into cache only after update or doFinal returns.
            int inputLength = 64240;
            inputLength = in.read(cache, 0, inputLength);
            // A zero-length read returns 0 without calling the cipher; read and skip loop and try
            // again.
            if (0 == inputLength) {
                return 0;
            }
            byte[] output = null;
            try {
                if (inputLength > 0) {
                    output = cipher.update(cache, 0, inputLength);
                } else {    // read(cache) = -1
                    // isEnd is set here, and read and skip test it before calling readFromIn
                    // again, so doFinal runs at most once through reads.
                    isEnd = true;
                    output = cipher.doFinal();
                }
            } catch (WCSPException e) {
                throw new IOException("WCSP Exception", e);
            }
            // Output longer than the request is split. Example: with len 70 and 200 output bytes,
            // 70 go to buf and 130 are cached from index 0, and the method returns 70. With len 0,
            // used for refills, everything is cached.
            if (output.length > len) {
                if (len > 0) {  // 可能为更新请求
                    System.arraycopy(output, 0, buf, off, len);
                }
                cacheLength = output.length-len;
                System.arraycopy(output, len, cache, 0, cacheLength);
                return len;
            } else if (output.length > 0) {
                System.arraycopy(output, 0, buf, off, output.length);
            }
            return output.length;
        }


        private final String keyId;
        private final TriStageOperator cipher;
        /**
         * The cache serves both as the raw input buffer and as the holder of pending output;
         * cacheOffset and cacheLength mark the output not yet returned.
         */
        private final byte[] cache = new byte[CACHE_SIZE];
        private int cacheOffset = 0;
        private int cacheLength = 0;
        /**
         * Becomes true once the source returns -1 and doFinal has run, or once the stream is
         * closed.
         */
        private boolean isEnd = false;
    }
    
    
    /**
     * 加解密流的抽像类
     */
    private abstract class SecurityOutputStream extends FilterOutputStream {

        /**
         * 写入1个字节
         */
        @Override
        public void write(int b) throws IOException {
            // A full cache is pushed through update before the byte is stored, so the cache never
            // overflows.
            if (cacheLength + 1 > cache.length) {
                writeToOut(cache, 0, cacheLength);
                cacheLength = 0;
            }
            cache[cacheLength++] = (byte)b;
        }

        /* (non-Javadoc)
         * @see java.io.FilterOutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            if (null == buf) {
                throw new NullPointerException();
            } else if (off < 0 || len < 0 || off+len > buf.length) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            // Small writes only buffer data; the cipher is not called until the cache fills, flush
            // is called or the stream closes.
            if (cacheLength + len <= cache.length) {
                System.arraycopy(buf, off, cache, cacheLength, len);
                cacheLength += len;
                return;
            }
            if (cacheLength > 0) {
                // Tops up the cache and processes it as one full chunk. Example: with 1000 cached
                // bytes and len 200000, 63512 are copied and 64512 processed; the loop below
                // processes two chunks of 64512 straight from buf, and the remaining 7464 are
                // buffered.
                System.arraycopy(buf, off, cache, cacheLength, cache.length-cacheLength);
                writeToOut(cache, 0, cache.length);
                off += cache.length - cacheLength;
                len -= cache.length - cacheLength;
                cacheLength = 0;
            }
            
            // Full-size chunks go straight from the caller's array to the cipher, skipping a copy
            // into the cache.
            while (len >= cache.length) {
                writeToOut(buf, off, cache.length);
                off += cache.length;
                len -= cache.length;
            }
            
            if (len > 0) {
                // cacheLength is 0 here in every path, so the leftover starts at the head of the
                // cache.
                System.arraycopy(buf, off, cache, cacheLength, len);
                cacheLength += len;
            }
        }
        
        /* (non-Javadoc)
         * @see java.io.FilterOutputStream#flush()
         */
        @Override
        public void flush() throws IOException {
            // While open, writeToOut calls update and never doFinal, so a flush can hand the
            // cipher a chunk shorter than CACHE_SIZE.
            writeToOut(cache, 0, cacheLength);
            cacheLength = 0;
            out.flush();
        }

        /**
         * 关闭文件流/清除缓存
         */
        @Override
        public void close() throws IOException {
            try (TriStageOperator obj = cipher) {
                // isClose must be set before super.close. FilterOutputStream.close calls flush,
                // which reaches writeToOut with isClose true, so the remaining cache goes through
                // doFinal and the final output is written before out is closed. The cipher is
                // closed afterwards, and the cache is cleared even on failure.
                this.isClose = true;
                super.close();  // Close captured resources
            } finally {
                this.cacheLength = 0;
            }
        }
        
        /**
         * 返回密钥标识
         * @return  密钥标识
         */
        public String keyId() {
            return this.keyId;
        }
        
        /**
         * 返回服务实例
         * @return 文件安全服务实例
         */
        public FileSecurityService service() {
            return FileSecurityService.this;
        }
        
        
        /**
         * 构造方法
         * @param keyId         密钥标识
         * @param outputStream  输出文件/流
         * @param cipher        加解密密码操作器
         */
        private SecurityOutputStream(String keyId, OutputStream outputStream, TriStageOperator cipher) {
            super(outputStream);
            this.keyId = keyId;
            this.cipher = cipher;
        }
        

        /**
         * 对数据进行密码运算后写入输出流，关闭时执行最终运算
         */
        private void writeToOut(byte[] buf, int off, int len) throws IOException {
            byte[] output = null;
            try {
                // When closing, the remaining bytes go through doFinal, or an empty doFinal runs
                // when nothing is buffered, so the final step happens exactly on this path.
                if (this.isClose) {
                    if (len > 0) {
                        output = cipher.doFinal(buf, off, len);
                    } else {
                        output = cipher.doFinal();
                    }
                } else if (len > 0) {
                    output = cipher.update(buf, off, len);
                }
            } catch (WCSPException e) {
                throw new IOException("WCSP Exception", e);
            }
            if (null != output && output.length > 0) {
                // Only non-empty cipher output is written to the underlying stream.
                out.write(output, 0, output.length);
            }
        }

        private final String keyId;
        private final TriStageOperator cipher;
        private final byte[] cache = new byte[CACHE_SIZE];
        private int cacheLength = 0;
        /**
         * Switches writeToOut from update to doFinal; it is set only by close.
         */
        private boolean isClose = false;
    }
    
    
    /**
     * 构造方法
     * @param platform  平台
     * @param localFlag 本地标识，false：使用平台默认的密码运算服务；
     *                  true：使用CO-LOCAL服务
     * @throws WCSPException
     */
    private FileSecurityService(PlatformImpl platform, boolean localFlag) throws WCSPException {
        this.platform = platform;
        // The KM service is created and initialized first, since getKMSecretKey depends on it for
        // every encrypting operation.
        this.kmService = KMService.getInstance(platform);
        this.kmService.init();
        try {
            // localFlag true selects the service named "CO-LOCAL", and false selects the platform
            // default. A checked parameter exception is treated as impossible and rethrown
            // unchecked.
            this.coService = (localFlag ? COService.getInstance("CO-LOCAL", platform) : COService.getInstance(platform));
        } catch (InvalidParameterException e) {
            throw new RuntimeException("Unexpected exception", e);
        }
        this.coService.init();
        // Whether the PIN is verified depends on the type the service reports, not on localFlag,
        // so a default service that reports "CO-LOCAL" is verified too.
        if (this.coService.type().equals("CO-LOCAL")) {
            this.coService.verifyPIN(platform.cosvcLocalPIN());
        }
    }
    
    /**
     * 获取密钥
     * @param keyId 密钥引用，可空，为空时使用系统密钥{@link #PRESET_KEY_ALIAS}
     * @return  密钥
     */
    private KMSecretKey getKMSecretKey(String keyId) {
        // Null and empty keyId are treated alike: the key is looked up by the "KeyAlias" attribute
        // with the preset alias. Any other keyId is passed to the KM service unchanged.
        if (null == keyId || keyId.isEmpty()) {
            try {
                return this.kmService.getSecretKey("KeyAlias", PRESET_KEY_ALIAS);
            } catch (InvalidParameterException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        } else {
            return this.kmService.getSecretKey(keyId);
        }
    }
    
    
    /**
     * 文件加解密
     * @param inputStream   源文件/流
     * @param outputStream  写入的加解密后的输出文件/流
     * @param fileCipher    加解密完成器
     * @throws IOException
     * @throws WCSPException
     */
    private void process(InputStream inputStream, OutputStream outputStream, TriStageOperator fileCipher) throws IOException, WCSPException {
        // Shared by encrypt, decrypt and transform. It never closes or flushes either stream, and
        // it calls doFinal once, on end of input.
        byte[] input = new byte[CACHE_SIZE];
        int inputLength;
        do {
            inputLength = inputStream.read(input);
            // continue in a do-while jumps to the condition, and 0 >= 0 holds, so reading simply
            // resumes.
            if (0 == inputLength) { // 继续读
                continue;
            }
            byte[] output = null;
            if (inputLength > 0) {
                output = fileCipher.update(input, 0, inputLength);
            } else {    // read(input) = -1
                // On -1, doFinal produces the last output, which is written before the loop exits
                // because -1 < 0.
                output = fileCipher.doFinal();
            }
            if (output.length > 0) {
                outputStream.write(output, 0, output.length);
            }
        } while (inputLength >= 0);
    }
    
    
    /**
     * The key alias used whenever keyId is null or empty.
     */
    private static final String PRESET_KEY_ALIAS = "TEMPLATE_FILE_ENCRYPT_KEY";
    
    /**
     * Size of both stream caches and of process's read buffer; an output stream passes update
     * exactly this many bytes per call, except on flush and close.
     */
    private static final int CACHE_SIZE = 64512;
    
    
    private final PlatformImpl platform;
    private final KMService kmService;
    private final COService coService;

}
