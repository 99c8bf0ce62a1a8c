/*
 * Carries out the SKE service's signing, encryption and certificate calls by passing each one,
 * with the platform handle, to the WCSPKE native functions. Each method checks its arguments
 * first. It then hands one-slot arrays to the native call as out parameters and reads slot 0 back
 * as its result. The Base64 overloads decode their input and delegate to the byte-array forms. The
 * certificate list is read as one page and then cut down to the requested window, and certInfo
 * turns each row's strings into typed fields.
 */
package cn.com.brineza.wcspsdk.impl.ske;

import cn.com.brineza.wcspsdk.InvalidParameterException;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.ske.SKEService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPKE;
import cn.com.brineza.wcspsdk.util.ConversionUtils;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 云端安全密钥: 经密钥托管(KE)服务的函数运算, 密钥不设PIN码
 */
public class SKEServiceImpl extends ServiceImpl implements SKEService {

    /**
     * Passed in the PIN position of every native call here that takes one. The only
     * caller-supplied PIN is the one in the rekeying overload of requestSignKeyPair.
     */
    private static final String NO_PIN = "";

    /**
     * Private, so instances come only from getInstance; the service type is fixed here as
     * SERVICE_TYPE_SKE.
     */
    private SKEServiceImpl(PlatformImpl platform) {
        super(7, SERVICE_TYPE_SKE, platform);
    }

    /**
     * Builds a new object on every call rather than reusing one, so two calls give two distinct
     * services on the same platform.
     */
    public static SKEServiceImpl getInstance(PlatformImpl platform) {
        return new SKEServiceImpl(platform);
    }

    /**
     * Accepts and ignores any parameters.
     */
    @Override
    public void init(Object... params) {
    }

    @Override
    public KeyPairHolder requestSignKeyPair() throws WCSPException {
        // Both arrays are filled by the native call, and the holder is built from their slot 0,
        // with null as its third part.
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPair(handle(), NO_PIN, pKeyId, pPublicKeyData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }

    @Override
    public KeyPairHolder requestSignKeyPair(String oldKeyId, String pin) throws WCSPException {
        // Only a null pin is refused; an empty pin is passed on, while an empty oldKeyId is
        // refused.
        if (null == oldKeyId || oldKeyId.isEmpty() || null == pin)
            throw new IllegalArgumentException("Argument \"oldKeyId\" or \"pin\" is null");
        String[] pKeyId = new String[1];
        byte[][] pPublicKeyData = new byte[][]{null};
        WCSPKE.WCSP_KE_RequestSignKeyPair(handle(), oldKeyId, pin, pKeyId, pPublicKeyData);
        return new KeyPairHolder(pKeyId[0], pPublicKeyData[0], null);
    }

    @Override
    public void uploadSignCert(String keyId, byte[] cert) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == cert || cert.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"cert\" is null");
        WCSPKE.WCSP_KE_UploadCert(handle(), keyId, cert);
    }

    @Override
    public void uploadSignCert(String keyId, String certBase64) throws InvalidParameterException, WCSPException {
        if (null == certBase64 || certBase64.isEmpty())
            throw new IllegalArgumentException("Argument \"certBase64\" is null");
        // The decoded bytes go through the byte-array overload, which checks keyId and rejects a
        // certificate that decodes to zero bytes.
        uploadSignCert(keyId, ConversionUtils.Data.fromBase64String(certBase64));
    }

    @Override
    public void uploadSignAndEncCert(String keyId, byte[] signCert, byte[] encCert, byte[] encKeyPair)
            throws InvalidParameterException, WCSPException {
        // All four inputs must be present and non-empty. encKeyPair is passed on as it is, without
        // being parsed.
        if (null == keyId || keyId.isEmpty() || null == signCert || signCert.length < 1 || null == encCert
                || encCert.length < 1 || null == encKeyPair || encKeyPair.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"signCert\" or \"encCert\" or \"encKeyPair\" is null");
        WCSPKE.WCSP_KE_UploadSignAndEncCert(handle(), keyId, NO_PIN, signCert, encCert, encKeyPair);
    }

    @Override
    public void uploadSignAndEncCert(String keyId, String signCertBase64, String encCertBase64, byte[] encKeyPair)
            throws InvalidParameterException, WCSPException {
        if (null == signCertBase64 || signCertBase64.isEmpty() || null == encCertBase64 || encCertBase64.isEmpty())
            throw new IllegalArgumentException("Argument \"signCertBase64\" or \"encCertBase64\" is null");
        // Only the Base64 strings are checked here; keyId and encKeyPair are checked by the
        // delegate after decoding.
        uploadSignAndEncCert(keyId, ConversionUtils.Data.fromBase64String(signCertBase64),
                ConversionUtils.Data.fromBase64String(encCertBase64), encKeyPair);
    }

    @Override
    public byte[] sign(String keyId, byte[] data) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"data\" is null");
        byte[][] pSignatureData = new byte[][]{null};
        WCSPKE.WCSP_KE_Sign(handle(), keyId, NO_PIN, data, pSignatureData);
        return pSignatureData[0];
    }

    @Override
    public byte[] signDigest(String keyId, byte[] digest) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == digest || digest.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"digest\" is null");
        byte[][] pSignatureData = new byte[][]{null};
        // Same pattern as sign, but the native call receives an already computed digest instead of
        // the whole message.
        WCSPKE.WCSP_KE_SignDigest(handle(), keyId, NO_PIN, digest, pSignatureData);
        return pSignatureData[0];
    }

    @Override
    public byte[] encrypt(String keyId, byte[] data) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == data || data.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"data\" is null");
        byte[][] pEncData = new byte[][]{null};
        // Unlike sign and decrypt, the native encrypt call takes no PIN argument.
        WCSPKE.WCSP_KE_Encrypt(handle(), keyId, data, pEncData);
        return pEncData[0];
    }

    @Override
    public byte[] decrypt(String keyId, byte[] cipherText) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty() || null == cipherText || cipherText.length < 1)
            throw new IllegalArgumentException("Argument \"keyId\" or \"cipherText\" is null");
        byte[][] pData = new byte[][]{null};
        WCSPKE.WCSP_KE_Decrypt(handle(), keyId, NO_PIN, cipherText, pData);
        return pData[0];
    }

    @Override
    public CertHolder getCert(String keyId) throws InvalidParameterException, WCSPException {
        if (null == keyId || keyId.isEmpty())
            throw new IllegalArgumentException("Argument \"keyId\" is null");
        byte[][] pSignCertData = new byte[][]{null};
        byte[][] pEncCertData = new byte[][]{null};
        WCSPKE.WCSP_KE_GetCert(handle(), keyId, pSignCertData, pEncCertData);
        return new CertHolder(pSignCertData[0], pEncCertData[0]);
    }

    @Override
    public int getCertCount() throws WCSPException {
        int[] pCertCount = new int[]{0};
        WCSPKE.WCSP_KE_GetCertCount(handle(), pCertCount);
        return pCertCount[0];
    }

    @Override
    public CertInfoHolder[] getCertInfoList() throws WCSPException {
        // Reads the count first and then lists from 0, so the two native calls see the store at
        // different moments.
        return getCertInfoList(0, getCertCount());
    }

    /**
     * 取第start个起的count个证书信息: 由KE服务取其第0页(页大小start + count)
     */
    @Override
    public CertInfoHolder[] getCertInfoList(int start, int count) throws WCSPException {
        // Eleven one-slot out arrays, one per column. Column 0 gives each holder's first argument,
        // columns 1 to 5 feed one CertInfo and columns 6 to 10 the other, in the order certInfo
        // reads them.
        String[][][] lists = new String[11][1][];
        // Asks for page 0 with a page size of start + count, so every row up to the end of the
        // window comes back, and the first start rows are dropped below.
        WCSPKE.WCSP_KE_GetCertList(handle(), start + count, 0, lists[0], lists[1], lists[2], lists[3], lists[4],
                lists[5], lists[6], lists[7], lists[8], lists[9], lists[10]);
        // Rows are counted from column 0. If that column is null, or has fewer rows than start,
        // the size is 0. Example: start 2 and count 3 ask for 5 rows; 5 rows give size 3 (rows 2
        // to 4), while 1 row gives size 0.
        int size = null == lists[0][0] ? 0 : Math.max(0, lists[0][0].length - start);
        CertInfoHolder[] certInfoHolders = new CertInfoHolder[size];
        for (int i = 0; i < size; i++) {
            certInfoHolders[i] = new CertInfoHolder(lists[0][0][start + i], certInfo(lists, 1, start + i),
                    certInfo(lists, 6, start + i));
        }
        return certInfoHolders;
    }

    /** 列表中自from起的序列号、颁发者、主体、起止时间组成的证书信息, 序列号为空时为null */
    private static CertInfoHolder.CertInfo certInfo(String[][][] lists, int from, int i) throws WCSPException {
        // An empty serial string stands for a missing certificate, and the holder then gets null
        // instead of a CertInfo.
        if (lists[from][0][i].isEmpty())
            return null;
        try {
            // Both times must match yyyy-MM-dd HH:mm:ss exactly. They are read as local times in
            // the JVM's default zone, so the resulting Instants move with that zone setting.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The serial is read as a hexadecimal number, e.g. "1A" gives 26. The next two columns
            // are passed on unchanged.
            return new CertInfoHolder.CertInfo(new BigInteger(lists[from][0][i], 16), lists[from + 1][0][i],
                    lists[from + 2][0][i], LocalDateTime.parse(lists[from + 3][0][i], df).atZone(ZoneId.systemDefault()).toInstant(),
                    LocalDateTime.parse(lists[from + 4][0][i], df).atZone(ZoneId.systemDefault()).toInstant());
        } catch (Exception e) {
            // Any failure, such as a non-hex serial or a badly formed time, becomes a
            // WCSPException that keeps only the message, not the cause.
            throw new WCSPException(e.getMessage());
        }
    }
}
