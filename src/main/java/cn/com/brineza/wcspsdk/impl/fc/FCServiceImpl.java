/*
 * Bridges the FCService interface onto native WCSPFC calls. Each public method checks its
 * arguments, turns interface enums into integer codes through the private get* mappers, and passes
 * them to the native call along with handle(), which is inherited rather than defined here. Native
 * results come back through single-element arrays that the call fills in, and the method returns
 * element zero, so an output the native layer leaves unset comes back as null. The SM2 P1/P7 and
 * PKCS#10 methods build on signHashSM2 and exportPublicKeySM2, reshape signatures with
 * ConversionUtils and wrap them in CMS or certificate-request structures. Their verify
 * counterparts check signatures through SignatureUtils without touching handle(), and
 * paddingPublicKey widens 64-byte public keys to 65 bytes first.
 */
package cn.com.brineza.wcspsdk.impl.fc;

import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService;
import cn.com.brineza.wcspsdk.impl.PlatformImpl;
import cn.com.brineza.wcspsdk.impl.ServiceImpl;
import cn.com.brineza.wcspsdk.impl.base.WCSPFC;
import cn.com.brineza.wcspsdk.util.ConversionUtils;
import cn.com.brineza.wcspsdk.util.SignatureUtils;
import cn.com.brineza.wcspsdk.util.cert.PKCS10CSRequest;
import cn.com.brineza.wcspsdk.util.cert.X501DName;
import cn.com.brineza.wcspsdk.util.cert.X509Certificate;
import cn.com.brineza.wcspsdk.util.cms.CMSException;
import cn.com.brineza.wcspsdk.util.cms.CMSSignedData;

/**
 * The constructor is private, so getInstance is the only way to obtain an instance. All per-call
 * state lives in local out-parameter arrays; apart from what ServiceImpl holds, there are no
 * instance fields here.
 */
public class FCServiceImpl extends ServiceImpl implements FCService {

    /**
     * Creates a fresh instance on every call, with no caching. Two calls with the same platform
     * give two independent objects that share only what that platform object holds.
     */
    public static FCServiceImpl getInstance(PlatformImpl platform) {
        return new FCServiceImpl(platform);
    }

    /**
     * Hands ServiceImpl a fixed numeric identifier, the tag "FC" and the platform; nothing else is
     * initialised here.
     */
    private FCServiceImpl(PlatformImpl platform) {
        super(8, "FC", platform);
    }

    /**
     * Accepts and ignores any arguments; all setup has already happened in the constructor through
     * ServiceImpl.
     */
    @Override
    public void init(Object... args) {
    }

    /**
     * Translates a KeyType into the integer placed in the key-type slot of native calls. The codes
     * do not follow declaration order (ZAK gives 3 but ZPK gives 4), so a new constant needs its
     * own explicit case. For example, ZEK maps to 10 and KMC to 14. A null argument, or a constant
     * with no case, raises IllegalArgumentException before any native work starts.
     */
    private int getKeyType(KeyType keyType) {
        if (null == keyType) {
            throw new IllegalArgumentException("Argument \"keyType\" is null");
        }

        int keyTypeI;
        switch (keyType) {
            case LMK:
                keyTypeI = 1;
                break;
            case ZMK:
                keyTypeI = 2;
                break;
            case ZPK:
                keyTypeI = 4;
                break;
            case ZAK:
                keyTypeI = 3;
                break;
            case ZEK:
                keyTypeI = 10;
                break;
            case PVK:
                keyTypeI = 6;
                break;
            case CVK:
                keyTypeI = 5;
                break;
            case WWK:
                keyTypeI = 9;
                break;
            case VIPK:
                keyTypeI = 7;
                break;
            case DPMAK:
                keyTypeI = 8;
                break;
            case MDKAC:
                keyTypeI = 11;
                break;
            case MKENC:
                keyTypeI = 12;
                break;
            case MKMAC:
                keyTypeI = 13;
                break;
            case KMC:
                keyTypeI = 14;
                break;
            // Reached only by a constant added to KeyType without a matching case above.
            default:
                throw new IllegalArgumentException("Argument \"keyType\" is Illegal");
        }
        return keyTypeI;
    }

    /**
     * Maps a KeyScheme to its native code, out of declaration order: TDES_1 gives 3, TDES_2 gives
     * 1, TDES_3 gives 2 and SM4 gives 4. Only the workkey generate/transform methods use it. A
     * null or unmapped scheme raises IllegalArgumentException.
     */
    private int getKeyScheme(KeyScheme keyScheme) {
        if (null == keyScheme) {
            throw new IllegalArgumentException("Argument \"keyType\" is null");
        }

        int keyTypeI;
        switch (keyScheme) {
            case TDES_1:
                keyTypeI = 3;
                break;
            case TDES_2:
                keyTypeI = 1;
                break;
            case TDES_3:
                keyTypeI = 2;
                break;
            case SM4:
                keyTypeI = 4;
                break;
            default:
                throw new IllegalArgumentException("Argument \"keyType\" is Illegal");
        }
        return keyTypeI;
    }

    /**
     * Maps cipher and digest constants into one integer space, so values collide: TripleDES and
     * SHA1 both give 1, and SM4 and MD5 both give 2. The enum cannot be recovered from the int.
     * SHA256 has no case, so any method routing an algorithm through this mapper rejects SHA256
     * with IllegalArgumentException, while hash() accepts it because it switches on the enum
     * itself.
     */
    private int getAlgorithm(Algorithm algorithm) {
        if (null == algorithm) {
            throw new IllegalArgumentException("Argument \"algorithm\" is null");
        }

        int algorithmI;
        switch (algorithm) {
            case TripleDES:
                algorithmI = 1;
                break;
            case SM4:
                algorithmI = 2;
                break;
            case SHA1:
                algorithmI = 1;
                break;
            case MD5:
                algorithmI = 2;
                break;
            case SM3:
                algorithmI = 5;
                break;
            default:
                throw new IllegalArgumentException("Argument \"algorithm\" is Illegal");
        }
        return algorithmI;
    }

    /**
     * ECB gives 0 and CBC gives 1; any other mode, or null, raises IllegalArgumentException.
     */
    private int getAlgorithmMode(AlgorithmMode algorithmMode) {
        if (null == algorithmMode) {
            throw new IllegalArgumentException("Argument \"algorithmMode\" is null");
        }

        int algorithmModeI;
        switch (algorithmMode) {
            case ECB:
                algorithmModeI = 0;
                break;
            case CBC:
                algorithmModeI = 1;
                break;
            default:
                throw new IllegalArgumentException("Argument \"algorithmMode\" is Illegal");
        }
        return algorithmModeI;
    }

    /**
     * NOPadding gives 0, while PKCS1Padding and PKCS7Padding both give 1. The same mapper feeds
     * the symmetric calls (encryptData, decryptData, transformEncryptData, transformAsym2Symm) and
     * the RSA calls (encryptDataRSA, decryptDataRSA, convertPinBlock).
     */
    private int getAlgorithmPadding(AlgorithmPadding algorithmPadding) {
        if (null == algorithmPadding) {
            throw new IllegalArgumentException("Argument \"algorithmPadding\" is null");
        }

        int algorithmPaddingI;
        switch (algorithmPadding) {
            case NOPadding:
                algorithmPaddingI = 0;
                break;
            case PKCS1Padding:
                algorithmPaddingI = 1;
                break;
            case PKCS7Padding:
                algorithmPaddingI = 1;
                break;
            default:
                throw new IllegalArgumentException("Argument \"algorithmPadding\" is Illegal");
        }
        return algorithmPaddingI;
    }

    //ANSI98withPAN = 1,  --ANSI X9.8 PIN 块，包含 PAN
    //ANSI98withoutPAN = 6,   --ANSI X9.8 PIN 块，不包含 PAN
    //PBOC30 = 7 --PBOC3.0 PIN 块

    private int getPINBlockFormat(PINBlockFormat pinBlockFormat) {
        // A null format fails here; a non-null one is translated according to the table in the
        // comment above.
        if (null == pinBlockFormat) {
            throw new IllegalArgumentException("Argument \"pinBlockFormat\" is null");
        }

        int pinBlockFormatI;
        switch (pinBlockFormat) {
            case ANSI98withPAN:
                pinBlockFormatI = 1;
                break;
            case ANSI98withoutPAN:
                pinBlockFormatI = 6;
                break;
            case PBOC30:
                pinBlockFormatI = 7;
                break;
            default:
                throw new IllegalArgumentException("Argument \"pinBlockFormat\" is Illegal");
        }
        return pinBlockFormatI;
    }

    /**
     * Codes run 10 to 13 in the order ANSI99, ANSI919, PBOC30, XOR. They are used by calculateMAC
     * and verifyMAC only.
     */
    private int getMACType(MACType macType) {
        if (null == macType) {
            throw new IllegalArgumentException("Argument \"macType\" is null");
        }

        int macTypeI;
        switch (macType) {
            case ANSI99:
                macTypeI = 10;
                break;
            case ANSI919:
                macTypeI = 11;
                break;
            case PBOC30:
                macTypeI = 12;
                break;
            case XOR:
                macTypeI = 13;
                break;
            default:
                throw new IllegalArgumentException("Argument \"macType\" is Illegal");
        }
        return macTypeI;
    }

    /**
     * This overload requires only the ZMK location; the key's own app and node ids are sent as
     * empty strings with a trailing flag of 0. The other overload sends real ids with flag 1. A
     * null keyBits causes a NullPointerException when keyBits.value is read.
     */
    @Override
    public WrappedKeyDataHolder generateKey(KeyType keyType, KeyBits keyBits, String zmkAppId, String zmkNodeId, Algorithm algorithm) throws WCSPException {
        if (null == zmkAppId || zmkAppId.isEmpty() || null == zmkNodeId || zmkNodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"zmkAppId\" or \"zmkNodeId\" is null");
        }

        // Each one-element array is an out-parameter that the native call writes into. Starting at
        // null means an output the native side does not set is passed through to the holder as
        // null.
        byte[][] pWrappedKeyDataByLMK = {null};
        byte[][] pWrappedKeyDataByZMK = {null};
        byte[][] pCKV = {null};
        WCSPFC.WCSP_FC_GenerateKey(handle(),
                "",
                "",
                getKeyType(keyType),
                keyBits.value,
                zmkAppId,
                zmkNodeId,
                getAlgorithm(algorithm),
                0,
                pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV);
        // The holder receives the key wrapped under the LMK, the key wrapped under the ZMK, and
        // the check value, in that order.
        return new WrappedKeyDataHolder(pWrappedKeyDataByLMK[0], pWrappedKeyDataByZMK[0], pCKV[0]);
    }

    /**
     * All four ids must be non-null and non-empty; empty strings are rejected here, unlike the
     * first overload, which passes them on purpose. The flag 1 is the only other difference in the
     * native call.
     */
    @Override
    public WrappedKeyDataHolder generateKey(String appId, String nodeId, KeyType keyType, KeyBits keyBits, String zmkAppId, String zmkNodeId, Algorithm algorithm) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == zmkAppId || zmkAppId.isEmpty() || null == zmkNodeId || zmkNodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"zmkAppId\" or \"zmkNodeId\" is null");
        }

        byte[][] pWrappedKeyDataByLMK = {null};
        byte[][] pWrappedKeyDataByZMK = {null};
        byte[][] pCKV = {null};
        WCSPFC.WCSP_FC_GenerateKey(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                keyBits.value,
                zmkAppId,
                zmkNodeId,
                getAlgorithm(algorithm),
                1,
                pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV);
        return new WrappedKeyDataHolder(pWrappedKeyDataByLMK[0], pWrappedKeyDataByZMK[0], pCKV[0]);
    }

    /**
     * Only the ZMK location, the wrapped key and its check value are validated; appId and nodeId
     * go to the native call as given, along with isStore. Only the LMK-wrapped result comes back,
     * not a holder.
     */
    @Override
    public byte[] importKey(String appId, String nodeId, KeyType keyType, int isStore, String zmkAppId, String zmkNodeId, Algorithm algorithm, byte[] wrappedKeyDataByZMK, byte[] keyCKV) throws WCSPException {
        if (null == zmkAppId || zmkAppId.isEmpty() || null == zmkNodeId || zmkNodeId.isEmpty()
                || null == wrappedKeyDataByZMK || wrappedKeyDataByZMK.length < 1 || null == keyCKV || keyCKV.length < 1) {
            throw new IllegalArgumentException("Argument \"zmkAppId\" or \"zmkNodeId\" or \"wrappedKeyDataByZMK\" or \"keyCKV\" is null");
        }

        byte[][] pWrappedKeyDataByLMK = {null};
        WCSPFC.WCSP_FC_ImportKey(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                isStore,
                zmkAppId,
                zmkNodeId,
                getAlgorithm(algorithm),
                wrappedKeyDataByZMK, keyCKV, pWrappedKeyDataByLMK);
        return pWrappedKeyDataByLMK[0];
    }

    /**
     * Needs both the source key location and the ZMK location. It returns the same three-part
     * holder as generateKey, with the LMK-wrapped form, the ZMK-wrapped form and the check value.
     */
    @Override
    public WrappedKeyDataHolder exportKey(String appId, String nodeId, KeyType keyType, String zmkAppId, String zmkNodeId, Algorithm algorithm) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == zmkAppId || zmkAppId.isEmpty() || null == zmkNodeId || zmkNodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"zmkAppId\" or \"zmkNodeId\" is null");
        }

        byte[][] pWrappedKeyDataByLMK = {null};
        byte[][] pWrappedKeyDataByZMK = {null};
        byte[][] pCKV = {null};
        WCSPFC.WCSP_FC_ExportKey(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                zmkAppId,
                zmkNodeId,
                getAlgorithm(algorithm),
                pWrappedKeyDataByLMK, pWrappedKeyDataByZMK, pCKV);
        return new WrappedKeyDataHolder(pWrappedKeyDataByLMK[0], pWrappedKeyDataByZMK[0], pCKV[0]);
    }

    /**
     * Empty data is rejected, but a null IV is replaced by an empty array, so the native call
     * never receives a null IV. The mode and padding mappers run while the native call's arguments
     * are evaluated, so a bad enum fails before the call is made.
     */
    @Override
    public byte[] encryptData(String appId, String nodeId, KeyType keyType, Algorithm algorithm, AlgorithmMode algorithmMode, AlgorithmPadding algorithmPadding, byte[] iv, byte[] data) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"data\" is null");
        }

        if (null == iv) {
            iv = new byte[0];
        }
        byte[][] pEncData = {null};
        WCSPFC.WCSP_FC_SymmEncrypt(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                getAlgorithm(algorithm),
                getAlgorithmMode(algorithmMode),
                getAlgorithmPadding(algorithmPadding),
                iv,
                data,
                pEncData);
        return pEncData[0];
    }

    /**
     * Mirrors encryptData with the same checks and null-IV substitution, returning the plaintext
     * the native call writes into pData.
     */
    @Override
    public byte[] decryptData(String appId, String nodeId, KeyType keyType, Algorithm algorithm, AlgorithmMode algorithmMode, AlgorithmPadding algorithmPadding, byte[] iv, byte[] encData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"encData\" is null");
        }

        if (null == iv) {
            iv = new byte[0];
        }
        byte[][] pData = {null};
        WCSPFC.WCSP_FC_SymmDecrypt(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                getAlgorithm(algorithm),
                getAlgorithmMode(algorithmMode),
                getAlgorithmPadding(algorithmPadding),
                iv,
                encData,
                pData);
        return pData[0];
    }

    /**
     * Decrypts encData under the first key description and re-encrypts it under the second in a
     * single native call. The Java side only ever receives the re-encrypted output. Java evaluates
     * arguments left to right, so the dec* enums are mapped, and can fail, before the enc* ones.
     */
    @Override
    public byte[] transformEncryptData(String decAppId, String decNodeId, KeyType decKeyType, Algorithm decAlgorithm, AlgorithmMode decAlgorithmMode, AlgorithmPadding decAlgorithmPadding, byte[] decIV, String encAppId, String encNodeId, KeyType encKeyType, Algorithm encAlgorithm, AlgorithmMode encAlgorithmMode, AlgorithmPadding encAlgorithmPadding, byte[] encIV, byte[] encData) throws WCSPException {
        if (null == decAppId || decAppId.isEmpty() || null == decNodeId || decNodeId.isEmpty()
                || null == encAppId || encAppId.isEmpty() || null == encNodeId || encNodeId.isEmpty()
                || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"decAppId\" or \"decNodeId\" or \"encAppId\" or \"encNodeId\" or \"encData\" is null");
        }

        // Each IV is substituted independently; for example, a null decIV with a 16-byte encIV
        // sends an empty array and the 16 bytes.
        if (null == decIV) {
            decIV = new byte[0];
        }
        if (null == encIV) {
            encIV = new byte[0];
        }
        byte[][] pEncData = {null};
        WCSPFC.WCSP_FC_SymmEncryptConvertData(handle(),
                decAppId,
                decNodeId,
                getKeyType(decKeyType),
                getAlgorithm(decAlgorithm),
                getAlgorithmMode(decAlgorithmMode),
                getAlgorithmPadding(decAlgorithmPadding),
                decIV,
                encAppId,
                encNodeId,
                getKeyType(encKeyType),
                getAlgorithm(encAlgorithm),
                getAlgorithmMode(encAlgorithmMode),
                getAlgorithmPadding(encAlgorithmPadding),
                encIV,
                encData,
                pEncData);
        return pEncData[0];
    }

    /**
     * pinLength is passed through without a range check, and the native layer decides what lengths
     * it accepts. A null PAN becomes an empty string so formats that ignore the PAN can be called
     * without one.
     */
    @Override
    public byte[] generatePIN(int pinLength, String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        byte[][] pEncPINBlock = {null};
        WCSPFC.WCSP_FC_GeneratePin(handle(),
                pinLength,
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                pEncPINBlock);
        return pEncPINBlock[0];
    }

    /**
     * Unlike generatePIN, this requires a non-empty clear PIN. The PAN defaults to an empty string
     * when null.
     */
    @Override
    public byte[] encryptPIN(String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, String pin) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == pin || pin.isEmpty()
        ) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"pin\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        byte[][] pEncPINBlock = {null};
        WCSPFC.WCSP_FC_EncryptPin(handle(),
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                pin,
                pEncPINBlock);
        return pEncPINBlock[0];
    }

    /**
     * The clear PIN is returned as a String through a String[] out-parameter, rather than the
     * byte[] the other PIN methods return.
     */
    @Override
    public String decryptPIN(String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, byte[] encPINBlock) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encPINBlock || encPINBlock.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"encPINBlock\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        String[] pPIN = {null};
        WCSPFC.WCSP_FC_DecryptPin(handle(),
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                encPINBlock,
                pPIN);
        return pPIN[0];
    }

    /**
     * Converts a PIN block from one key and format to another in one native call. Each side keeps
     * its own PAN, and each PAN independently defaults to an empty string.
     */
    @Override
    public byte[] transformEncryptPIN(String decAppId, String decNodeId, Algorithm decAlgorithm, PINBlockFormat decPINBlockFormat, String decPAN, String encAppId, String encNodeId, Algorithm encAlgorithm, PINBlockFormat encPINBlockFormat, String encPAN, byte[] encPINBlock) throws WCSPException {
        if (null == decAppId || decAppId.isEmpty() || null == decNodeId || decNodeId.isEmpty()
                || null == encAppId || encAppId.isEmpty() || null == encNodeId || encNodeId.isEmpty()
                || null == encPINBlock || encPINBlock.length < 1) {
            throw new IllegalArgumentException("Argument \"decAppId\" or \"decNodeId\" or \"encAppId\" or \"encNodeId\" or \"encPINBlock\" is null");
        }

        if (null == decPAN) {
            decPAN = "";
        }
        if (null == encPAN) {
            encPAN = "";
        }
        byte[][] pEncPINBlock = {null};
        WCSPFC.WCSP_FC_EncryptConvertPin(handle(),
                decAppId,
                decNodeId,
                getAlgorithm(decAlgorithm),
                getPINBlockFormat(decPINBlockFormat),
                decPAN,
                encAppId,
                encNodeId,
                getAlgorithm(encAlgorithm),
                getPINBlockFormat(encPINBlockFormat),
                encPAN,
                encPINBlock,
                pEncPINBlock);
        return pEncPINBlock[0];
    }

    /**
     * Two key locations are involved: pvkAppId/pvkNodeId for the verification key, and
     * appId/nodeId for the key the PIN block is encrypted under. All four ids and the block must
     * be present.
     */
    @Override
    public byte[] calculatePINOffset(String pvkAppId, String pvkNodeId, String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, byte[] encPINBlock) throws WCSPException {
        if (null == pvkAppId || pvkAppId.isEmpty() || null == pvkNodeId || pvkNodeId.isEmpty()
                || null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encPINBlock || encPINBlock.length < 1) {
            throw new IllegalArgumentException("Argument \"pvkAppId\" or \"pvkNodeId\" or \"appId\" or \"nodeId\" or \"encPINBlock\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        byte[][] pPINOffset = {null};
        WCSPFC.WCSP_FC_GeneratePinOffset(handle(),
                pvkAppId,
                pvkNodeId,
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                encPINBlock,
                pPINOffset);
        return pPINOffset[0];
    }

    /**
     * Backed by WCSP_FC_ChangePin. The old block, the old offset and the new block must all be
     * non-empty, and the new offset is returned.
     */
    @Override
    public byte[] recalculatePINOffset(String pvkAppId, String pvkNodeId, String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, byte[] oldEncPINBlock, byte[] oldPINOffset, byte[] newEncPINBlock) throws WCSPException {
        if (null == pvkAppId || pvkAppId.isEmpty() || null == pvkNodeId || pvkNodeId.isEmpty()
                || null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == oldEncPINBlock || oldEncPINBlock.length < 1
                || null == oldPINOffset || oldPINOffset.length < 1
                || null == newEncPINBlock || newEncPINBlock.length < 1) {
            throw new IllegalArgumentException("Argument \"pvkAppId\" or \"pvkNodeId\" or \"appId\" or \"nodeId\"" +
                    " or \"oldEncPINBlock\"  or \"oldPINOffset\" or \"newEncPINBlock\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        byte[][] pNewPINOffset = {null};
        WCSPFC.WCSP_FC_ChangePin(handle(),
                pvkAppId,
                pvkNodeId,
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                oldEncPINBlock,
                oldPINOffset,
                newEncPINBlock,
                pNewPINOffset);
        return pNewPINOffset[0];
    }

    /**
     * pResult starts at 0, so the method returns true only when the native side writes exactly 1.
     * Any other value, or no write at all, gives false.
     */
    @Override
    public boolean verifyPINOffset(String pvkAppId, String pvkNodeId, String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, byte[] encPINBlock, byte[] pinOffset) throws WCSPException {
        if (null == pvkAppId || pvkAppId.isEmpty() || null == pvkNodeId || pvkNodeId.isEmpty()
                || null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encPINBlock || encPINBlock.length < 1
                || null == pinOffset || pinOffset.length < 1) {
            throw new IllegalArgumentException("Argument \"pvkAppId\" or \"pvkNodeId\" or \"appId\" or \"nodeId\" or \"encPINBlock\" or \"pinOffset\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        int[] pResult = {0};
        WCSPFC.WCSP_FC_VerifyPin(handle(),
                pvkAppId,
                pvkNodeId,
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                encPINBlock,
                pinOffset,
                pResult);
        return pResult[0] == 1;
    }

    /**
     * Checks the encrypted PIN against an optional list of words. A null checkWords sends an empty
     * string rather than null.
     */
    @Override
    public boolean checkWeakPIN(String appId, String nodeId, Algorithm algorithm, PINBlockFormat pinBlockFormat, String pan, byte[] encPINBlock, String[] checkWords) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encPINBlock || encPINBlock.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"encPINBlock\" is null");
        }

        if (null == pan) {
            pan = "";
        }
        int[] pResult = {0};
        // Builds entries of a 1-based, zero-padded three-digit index, a colon, the word and a
        // trailing bar. For example, {"1234","0000"} becomes "001:1234|002:0000|".
        StringBuilder stringBuilder = new StringBuilder();
        if (null != checkWords) {
            // The loop is 1-based so the printed index starts at 001. Past 999 the index widens to
            // four digits, since %03d only sets a minimum width. A null element is appended as the
            // text "null".
            for (int i = 1; i <= checkWords.length; ++i) {
                stringBuilder.append(String.format("%03d", i))
                        .append(":").append(checkWords[i - 1]).append("|");
            }
        }
        WCSPFC.WCSP_FC_CheckPin(handle(),
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getPINBlockFormat(pinBlockFormat),
                pan,
                encPINBlock,
                stringBuilder.toString(),
                pResult);
        return pResult[0] == 1;
    }

    /**
     * Unlike encryptData, a null or empty IV is rejected rather than replaced with an empty array.
     */
    @Override
    public byte[] calculateMAC(String appId, String nodeId, Algorithm algorithm, MACType macType, byte[] iv, byte[] data) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == iv || iv.length < 1
                || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"iv\" or \"data\" is null");
        }

        byte[][] pMacData = {null};
        WCSPFC.WCSP_FC_GenerateMac(handle(),
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getMACType(macType),
                iv,
                data,
                pMacData);
        return pMacData[0];
    }

    /**
     * A true result requires the native side to write 1 into pResult, as in verifyPINOffset.
     */
    @Override
    public boolean verifyMAC(String appId, String nodeId, Algorithm algorithm, MACType macType, byte[] iv, byte[] data, byte[] macData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == iv || iv.length < 1
                || null == data || data.length < 1
                || null == macData || macData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"iv\" or \"data\" or \"macData\" is null");
        }

        int[] pResult = {0};
        WCSPFC.WCSP_FC_VerifyMac(handle(),
                appId,
                nodeId,
                getAlgorithm(algorithm),
                getMACType(macType),
                iv,
                data,
                macData,
                pResult);
        return pResult[0] == 1;
    }

    /**
     * Dispatches directly on the enum instead of going through getAlgorithm. This is the only path
     * that accepts SHA256, and here TripleDES and SM4 are rejected by the default branch.
     */
    @Override
    public byte[] hash(Algorithm algorithm, byte[] data) throws WCSPException {
        if (null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"data\" is null");
        }

        // Checked after data, so a call with both arguments missing reports the data problem.
        if (null == algorithm) {
            throw new IllegalArgumentException("Argument \"algorithm\" is null");
        }

        byte[][] pHashData = {null};
        switch (algorithm) {
            case SHA1:
                WCSPFC.WCSP_FC_HashSha1(handle(), data, pHashData);
                break;
            case MD5:
                WCSPFC.WCSP_FC_HashMd5(handle(), data, pHashData);
                break;
            case SM3:
                WCSPFC.WCSP_FC_HashSm3(handle(), data, pHashData);
                break;
            case SHA256:
                WCSPFC.WCSP_FC_HashSha256(handle(), data, pHashData);
                break;
            default:
                throw new IllegalArgumentException("Argument \"macType\" is Illegal");
        }
        return pHashData[0];
    }

    /**
     * Performs SM2 digest preprocessing natively with the key stored at appId/nodeId. The P1/P7
     * methods below instead use SignatureUtils.sm2PreprocessSM3 on explicit public-key bytes.
     */
    @Override
    public byte[] hashSM2Preprocess(String appId, String nodeId, byte[] data) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"data\" is null");
        }

        byte[][] pHashData = {null};
        WCSPFC.WCSP_FC_HashSm2(handle(), appId, nodeId, data, pHashData);
        return pHashData[0];
    }

    /**
     * Only the public part is returned; the key pair itself is held at appId/nodeId on the native
     * side.
     */
    @Override
    public byte[] generateKeyPairSM2(String appId, String nodeId) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] pPublicKeyData = {null};
        WCSPFC.WCSP_FC_GenerateKeyPairSm2(handle(), appId, nodeId, pPublicKeyData);
        return pPublicKeyData[0];
    }

    /**
     * Encrypts with the SM2 key stored at appId/nodeId, unlike encryptSm2ByPublicKey, which takes
     * raw public-key bytes.
     */
    @Override
    public byte[] encryptDataSM2(String appId, String nodeId, byte[] data) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"data\" is null");
        }

        byte[][] pEncData = {null};
        WCSPFC.WCSP_FC_EncryptSm2(handle(), appId, nodeId, data, pEncData);
        return pEncData[0];
    }

    @Override
    public byte[] decryptDataSM2(String appId, String nodeId, byte[] encData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"encData\" is null");
        }

        byte[][] pData = {null};
        WCSPFC.WCSP_FC_DecryptSm2(handle(), appId, nodeId, encData, pData);
        return pData[0];
    }

    /**
     * Signs an already-computed digest without preprocessing; signHashSM2P1, the P7 signers and
     * the CSR builder all go through here.
     */
    @Override
    public byte[] signHashSM2(String appId, String nodeId, byte[] hashData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == hashData || hashData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"hashData\" is null");
        }

        byte[][] pSignatureData = {null};
        WCSPFC.WCSP_FC_SignSm2(handle(), appId, nodeId, hashData, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * True only when the native side writes 1.
     */
    @Override
    public boolean verifyHashSM2(String appId, String nodeId, byte[] hashData, byte[] signatureData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == hashData || hashData.length < 1
                || null == signatureData || signatureData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"hashData\" or \"signatureData\" is null");
        }

        int[] pResult = {0};
        WCSPFC.WCSP_FC_VerifySm2(handle(), appId, nodeId, hashData, signatureData, pResult);
        return pResult[0] == 1;
    }

    /**
     * The returned bytes may be 64 bytes long; callers here run them through paddingPublicKey
     * before local use.
     */
    @Override
    public byte[] exportPublicKeySM2(String appId, String nodeId) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] pPublicKeyData = {null};
        WCSPFC.WCSP_FC_ExportPublicKeySm2(handle(), appId, nodeId, pPublicKeyData);
        return pPublicKeyData[0];
    }

    /**
     * keyBits and exponent are not mapped but dereferenced for .value, so a null for either throws
     * NullPointerException rather than IllegalArgumentException.
     */
    @Override
    public byte[] generateKeyPairRSA(String appId, String nodeId, KeyBits keyBits, RSAExponent exponent) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] pPublicKeyData = {null};
        WCSPFC.WCSP_FC_GenerateKeyPairRsa(handle(), appId, nodeId, keyBits.value, exponent.value, pPublicKeyData);
        return pPublicKeyData[0];
    }

    /**
     * Padding goes through getAlgorithmPadding, so PKCS1Padding and PKCS7Padding send the same
     * code.
     */
    @Override
    public byte[] encryptDataRSA(String appId, String nodeId, AlgorithmPadding algorithmPadding, byte[] data) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == data || data.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"data\" is null");
        }

        byte[][] pEncData = {null};
        WCSPFC.WCSP_FC_EncryptRsa(handle(), appId, nodeId, getAlgorithmPadding(algorithmPadding), data, pEncData);
        return pEncData[0];
    }

    @Override
    public byte[] decryptDataRSA(String appId, String nodeId, AlgorithmPadding algorithmPadding, byte[] encData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == encData || encData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"encData\" is null");
        }

        byte[][] pData = {null};
        WCSPFC.WCSP_FC_DecryptRsa(handle(), appId, nodeId, getAlgorithmPadding(algorithmPadding), encData, pData);
        return pData[0];
    }

    /**
     * There is no padding or hash-type argument, unlike encryptDataRSA; the native call receives
     * only the digest.
     */
    @Override
    public byte[] signHashRSA(String appId, String nodeId, byte[] hashData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == hashData || hashData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"hashData\" is null");
        }

        byte[][] pSignatureData = {null};
        WCSPFC.WCSP_FC_SignRsa(handle(), appId, nodeId, hashData, pSignatureData);
        return pSignatureData[0];
    }

    /**
     * True only when the native side writes 1.
     */
    @Override
    public boolean verifyHashRSA(String appId, String nodeId, byte[] hashData, byte[] signatureData) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
                || null == hashData || hashData.length < 1
                || null == signatureData || signatureData.length < 1) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"hashData\" or \"signatureData\" is null");
        }

        int[] pResult = {0};
        WCSPFC.WCSP_FC_VerifyRsa(handle(), appId, nodeId, hashData, signatureData, pResult);
        return pResult[0] == 1;
    }

    @Override
    public byte[] exportPublicKeyRSA(String appId, String nodeId) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] pPublicKeyData = {null};
        WCSPFC.WCSP_FC_ExportPublicKeyRsa(handle(), appId, nodeId, pPublicKeyData);
        return pPublicKeyData[0];
    }

    /**
     * Allocates the buffer here and lets the native call fill it in place, so the requested length
     * fixes the output size. Zero or negative lengths are rejected before allocation.
     */
    @Override
    public byte[] generateRandom(int length) throws WCSPException {
        if (length <= 0) {
            throw new IllegalArgumentException("length is null");
        }

        byte[] random = new byte[length];
        WCSPFC.WCSP_FC_GenerateRandom(handle(), random);
        return random;
    }

    /**
     * Performs no argument validation of its own. Null enums still fail in
     * getKeyType/getKeyScheme, while null ids or a null public key go straight to the native call.
     * The holder carries the LMK-wrapped key, the public-key-wrapped key and the check value.
     */
    @Override
    public WrappedKeyDataHolder generateAndExportWorkkey(String appId, String nodeId,
                                                         KeyType keyType, KeyScheme keyScheme,
                                                         byte[] publicKey, int isStore, int winOpt)
            throws WCSPException {
        byte[][] keyByLMK = {null};
        byte[][] keyByPk = {null};
        byte[][] keyKcv = {null};
        WCSPFC.WCSP_FC_GenerateAndExportWorkkey(handle(),
                appId,
                nodeId,
                getKeyType(keyType),
                getKeyScheme(keyScheme),
                publicKey,
                isStore,
                winOpt,
                keyByLMK, keyByPk, keyKcv);
        return new WrappedKeyDataHolder(keyByLMK[0], keyByPk[0], keyKcv[0]);
    }

    /**
     * Imports a key wrapped under a public key, using the private key at skAppId/skNodeId, and
     * stores it under appId/nodeId. The holder's middle slot is always null here, since the native
     * call only returns the LMK-wrapped key and a new check value.
     */
    @Override
    public WrappedKeyDataHolder transformWorkkeyAndImport(String skAppId, String skNodeId,
                                                          String appId, String nodeId,
                                                          KeyType keyType, KeyScheme keyScheme,
                                                          byte[] keyByPk, byte[] keyKcv,
                                                          int isStore, int winOpt) throws WCSPException {
        byte[][] keyByLMK = {null};
        byte[][] keyNewKcv = {null};
        WCSPFC.WCSP_FC_TransformWorkkeyAndImport(handle(),
                skAppId,
                skNodeId,
                appId,
                nodeId,
                getKeyType(keyType),
                getKeyScheme(keyScheme),
                keyByPk,
                keyKcv,
                isStore,
                winOpt,
                keyByLMK, keyNewKcv);
        return new WrappedKeyDataHolder(keyByLMK[0], null, keyNewKcv[0]);
    }

    /**
     * Only the sk ids are checked; the pik ids and cipherData pass through unchecked. A null IV
     * becomes an empty array, as in encryptData.
     */
    @Override
    public byte[] transformAsym2Symm(String skAppId, String skNodeId, String pikAppId, String pikNodeId,
                                     KeyType keyType, AlgorithmMode algMode, byte[] iv, AlgorithmPadding algorithmPadding, byte[] cipherData) throws WCSPException {
        if (null == skAppId || skAppId.isEmpty() || null == skNodeId || skNodeId.isEmpty()) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        if (null == iv) {
            iv = new byte[0];
        }
        byte[][] newCipherData = {null};
        WCSPFC.WCSP_FC_TransformAsym2Symm(handle(), skAppId, skNodeId, pikAppId, pikNodeId, getKeyType(keyType),
                getAlgorithmMode(algMode), iv, getAlgorithmPadding(algorithmPadding), cipherData, newCipherData);
        return newCipherData[0];
    }

    /**
     * The public key is sent exactly as given; it is not widened through paddingPublicKey as the
     * local verify methods do.
     */
    @Override
    public byte[] encryptSm2ByPublicKey(byte[] publicKey, byte[] plainData) throws WCSPException {
        if (null == publicKey || null == plainData) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] cipherData = {null};
        WCSPFC.WCSP_FC_EncryptSm2ByPublicKey(handle(), publicKey, plainData, cipherData);
        return cipherData[0];
    }

    /**
     * Only publicKey and signData are checked, so a null data array goes to the native call. True
     * requires a result of 1.
     */
    @Override
    public boolean verifySm2ByPublicKey(byte[] publicKey, byte[] data, byte[] signData) throws WCSPException {
        if (null == publicKey || null == signData) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        int[] verifyRst = {0};
        WCSPFC.WCSP_FC_VerifySm2ByPublicKey(handle(), publicKey, data, signData, verifyRst);
        return verifyRst[0] == 1;
    }

    /**
     * Only null ids are rejected; empty strings pass. Both algType and hashFlag go through
     * getAlgorithm, so hashFlag cannot be SHA256, and SHA1 reaches the native call as the same
     * code as TripleDES.
     */
    @Override
    public byte[] convertPinHash(String appId, String nodeId, Algorithm algType, String pan,
                                 PINBlockFormat pinFormat, byte[] pinBlock, Algorithm hashFlag, byte[] random) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] pinHash = {null};
        WCSPFC.WCSP_FC_ConvertPinHash(handle(), appId, nodeId, getAlgorithm(algType), pan, getPINBlockFormat(pinFormat),
                pinBlock, getAlgorithm(hashFlag), random, pinHash);
        return pinHash[0];
    }

    /**
     * Here checkWords is passed as a ready-made string, not built from an array as checkWeakPIN
     * does, so the caller must supply whatever layout the native call expects.
     */
    @Override
    public byte[] convertPinWithCheck(String appId, String nodeId, Algorithm decAlgType, PINBlockFormat inPinFormat,
                                      String inPan, byte[] inPinBlock, String checkWords, String encAppId, String encNodeId,
                                      Algorithm encAlgType, PINBlockFormat outPinFormat, String outPan) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] outPinBlock = {null};
        WCSPFC.WCSP_FC_ConvertPinWithCheck(handle(), appId, nodeId, getAlgorithm(decAlgType), getPINBlockFormat(inPinFormat),
                inPan, inPinBlock, checkWords, encAppId, encNodeId, getAlgorithm(encAlgType),
                getPINBlockFormat(outPinFormat), outPan, outPinBlock);
        return outPinBlock[0];
    }

    /**
     * Only null sk ids are rejected; the pik ids and inPinBlock pass through unchecked.
     */
    @Override
    public byte[] convertPinBlock(String skAppId, String skNodeId, String pikAppId, String pikNodeId,
                                  AlgorithmPadding algorithmPadding, byte[] inPinBlock) throws WCSPException {
        if (null == skAppId || null == skNodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] newPinBlock = {null};
        WCSPFC.WCSP_FC_ConvertPinBlock(handle(), skAppId, skNodeId, pikAppId, pikNodeId,
                getAlgorithmPadding(algorithmPadding), inPinBlock, newPinBlock);
        return newPinBlock[0];
    }

    /**
     * Only the cmk ids are checked; the pk ids are passed as given. The two diversification counts
     * and algorithm flags are raw integers passed through unchanged.
     */
    @Override
    public WrappedKeyDataHolder generateDvsKey(Algorithm algType, String cmkAppId, String cmkNodeId, KeyType cmkKeyType,
                                               int cmkDvfAlgFlag, int cmkDvfNum,
                                               byte[] cmkDvfFactor, String pkAppId, String pkNodeId, KeyType pkKeyType,
                                               int pkDvfAlgFlag, int pkDvfNum, byte[] pkDvfFactor) throws WCSPException {
        if (null == cmkAppId || null == cmkNodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        // Null diversification factors become empty arrays, so the native call never receives null
        // for either.
        if (null == cmkDvfFactor) {
            cmkDvfFactor = new byte[0];
        }
        if (null == pkDvfFactor) {
            pkDvfFactor = new byte[0];
        }
        byte[][] checkValue = {null};
        byte[][] dvsKeyCipher = {null};
        // The native call takes the ciphertext out-parameter before the check value, which is the
        // reverse of the order the arrays are declared in.
        WCSPFC.WCSP_FC_GenerateDvsKey(handle(), getAlgorithm(algType), cmkAppId, cmkNodeId, getKeyType(cmkKeyType),
                cmkDvfAlgFlag, cmkDvfNum, cmkDvfFactor, pkAppId, pkNodeId, getKeyType(pkKeyType), pkDvfAlgFlag,
                pkDvfNum, pkDvfFactor, dvsKeyCipher, checkValue);
        // The LMK slot is always null; the diversified key ciphertext sits in the middle slot and
        // the check value last.
        return new WrappedKeyDataHolder(null, dvsKeyCipher[0], checkValue[0]);
    }

    /**
     * Only null ids are rejected; icCardType and all byte arrays pass through unchecked, and the
     * ARPC is returned.
     */
    @Override
    public byte[] checkAndGenerateArpc(String appId, String nodeId, Algorithm algType, int icCardType, byte[] cardDvfFactor,
                                       byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc, byte[] arc) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] arpc = {null};
        WCSPFC.WCSP_FC_CheckAndGenerateArpc(handle(), appId, nodeId, getAlgorithm(algType), icCardType, cardDvfFactor,
                sessionDvfFactor, arqcData, arqc, arc, arpc);
        return arpc[0];
    }

    /**
     * True requires the native result to be exactly 1.
     */
    @Override
    public boolean checkArqc(String appId, String nodeId, Algorithm algType, int icCardType, byte[] cardDvfFactor,
                             byte[] sessionDvfFactor, byte[] arqcData, byte[] arqc) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        int[] verifyRst = {0};
        WCSPFC.WCSP_FC_CheckArqc(handle(), appId, nodeId, getAlgorithm(algType), icCardType, cardDvfFactor,
                sessionDvfFactor, arqcData, arqc, verifyRst);
        return verifyRst[0] == 1;
    }

    @Override
    public byte[] generateCardMac(String appId, String nodeId, KeyType keyType, Algorithm algType, int icCardType,
                                  byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] macData) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        byte[][] mac = {null};
        WCSPFC.WCSP_FC_GenerateCardMac(handle(), appId, nodeId, getAlgorithm(algType), icCardType, cardDvfFactor,
                sessionDvfFactor, macData, mac);
        return mac[0];
    }

    /**
     * A null IV becomes an empty array; the remaining byte arrays, including plain, go through as
     * given.
     */
    @Override
    public byte[] encryptCardData(String appId, String nodeId, Algorithm algType, AlgorithmMode algMode, int icCardType,
                                  byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] plain) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        if (null == iv) {
            iv = new byte[0];
        }
        byte[][] cipher = {null};
        WCSPFC.WCSP_FC_EncryptCardData(handle(), appId, nodeId, getAlgorithm(algType), getAlgorithmMode(algMode),
                icCardType, cardDvfFactor, sessionDvfFactor, iv, plain, cipher);
        return cipher[0];
    }

    /**
     * Same substitution and pass-through as encryptCardData, returning the native call's
     * plaintext.
     */
    @Override
    public byte[] decryptCardData(String appId, String nodeId, Algorithm algType, AlgorithmMode algMode, int icCardType,
                                  byte[] cardDvfFactor, byte[] sessionDvfFactor, byte[] iv, byte[] data) throws WCSPException {
        if (null == appId || null == nodeId) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }

        if (null == iv) {
            iv = new byte[0];
        }
        byte[][] plain = {null};
        WCSPFC.WCSP_FC_DecryptCardData(handle(), appId, nodeId, getAlgorithm(algType), getAlgorithmMode(algMode),
                icCardType, cardDvfFactor, sessionDvfFactor, iv, data, plain);
        return plain[0];
    }


    @Override
    public byte[] generateCvn(String nodeApp, String nodeID, Algorithm algFlag, String accNo, String srvCode, String vldTime) throws WCSPException {
        byte[][] Cvn = {null};
        WCSPFC.WCSP_FC_GenerateCvn(handle(), nodeApp, nodeID, getAlgorithm(algFlag), accNo, vldTime, srvCode, Cvn);
        return Cvn[0];
    }

    @Override
    public boolean verifyCVN(String nodeApp, String nodeID, Algorithm algFlag, String accNo, String srvCode, String vldTime, String CVN) throws WCSPException {
        WCSPFC.WCSP_FC_VerifyCvn(handle(), nodeApp, nodeID, CVN, getAlgorithm(algFlag), accNo, vldTime, srvCode);
        return true;
    }

    /**
     * Success is read from the native return code: 0 gives true and any other value gives false.
     * No out-parameter is involved. pinBlock is not checked, and the PAN defaults to an empty
     * string.
     */
    @Override
    public boolean zOldSystemSoftVerifyPIN(String appId, String nodeId, int algType, String pin, byte[] pinBlock, String pan, int checkflag) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty() || null == pin || pin.isEmpty()
        ) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" or \"pin\" is null");
        }
        if (null == pan) {
            pan = "";
        }
        byte[] checkvalue = new byte[0];
        // String.getBytes() with no argument encodes with the platform default charset, so
        // non-ASCII PIN characters can produce different bytes on different hosts.
        int check = WCSPFC.WCSP_FC_ZOldSystemSoftVerifyPIN(handle(), appId, nodeId, algType, pin.getBytes(),
                pinBlock, pan, checkflag, checkvalue);
        return check == 0;
    }

    /**
     * Takes no key location at all; the native call receives only the handle and the clear PIN.
     */
    @Override
    public byte[] zEncryptPIN(String pin) throws WCSPException {
        if (null == pin || pin.isEmpty()) {
            throw new IllegalArgumentException("Argument \"pin\" is null");
        }
        byte[][] pinBlock = {null};
        byte[] checkvalue = new byte[0];
        WCSPFC.WCSP_FC_ZEncryptPin(handle(), pin, pinBlock);
        return pinBlock[0];
    }

    /**
     * flag and targetFmt are raw integers passed through without mapping. An empty checkvalue
     * array is sent, and the result comes back in outData.
     */
    @Override
    public byte[] zTransformPIN(String appId, String nodeId, int flag, byte[] pinBlock, String pan, int targetFmt) throws WCSPException {
        if (null == appId || appId.isEmpty() || null == nodeId || nodeId.isEmpty()
        ) {
            throw new IllegalArgumentException("Argument \"appId\" or \"nodeId\" is null");
        }
        if (null == pan) {
            pan = "";
        }
        byte[][] outData = {null};
        byte[] checkvalue = new byte[0];
        WCSPFC.WCSP_FC_ZTransformPIN(handle(), appId, nodeId, flag, pinBlock, pan, targetFmt, checkvalue, outData);
        return outData[0];
    }

    /**
     * Performs no validation; data and keyFlag go straight to the native call.
     */
    @Override
    public byte[] zCalculateCVN(byte[] data, int keyFlag) throws WCSPException {
        byte[][] cvnData = {null};
        WCSPFC.WCSP_FC_ZCalculateCVN(handle(), data, keyFlag, cvnData);
        return cvnData[0];
    }

    /**
     * Signs through signHashSM2, then reshapes the signature into GMT 0009 form. A signature of
     * any shape that neither branch handles leaves signP1 as the empty array created first, which
     * is what gets returned.
     */
    @Override
    public byte[] signHashSM2P1(String appId, String nodeId, byte[] hashData) throws WCSPException {
        byte[] signP1 = new byte[0];
        byte[] originalSign = signHashSM2(appId, nodeId, hashData);
        // An empty or null native signature is reported as WCSPException here, before any
        // conversion is attempted.
        if ((originalSign == null) || (originalSign.length == 0)) {
            throw new WCSPException("signHashSM2P1 failed");
        }
        // If ConversionUtils accepts the bytes as they are, they convert directly; otherwise only
        // a 128-byte signature is tried, first going through fromGMT0016.
        if (ConversionUtils.SM2SignatureData.check(originalSign)) {
            signP1 = ConversionUtils.SM2SignatureData.toGMT0009(originalSign);
        } else if (originalSign.length == 128) {
            byte[] fromGMT0016 = ConversionUtils.SM2SignatureData.fromGMT0016(originalSign);
            signP1 = ConversionUtils.SM2SignatureData.toGMT0009(fromGMT0016);
        }
        return signP1;
    }

    /**
     * Runs entirely in Java via SignatureUtils with no handle(), so it works without a native
     * session. The signature is converted back from GMT 0009 and the public key is widened before
     * checking.
     */
    @Override
    public boolean verifyHashSM2P1(byte[] publicKeyData, byte[] hashData, byte[] signatureData) {
        byte[] fromGMT0009 = ConversionUtils.SM2SignatureData.fromGMT0009(signatureData);
        return SignatureUtils.sm2VerifyDigest(paddingPublicKey(publicKeyData), hashData, fromGMT0009);
    }

    /**
     * The SM3 preprocessing uses the caller-supplied public key rather than one read from
     * appId/nodeId, so the digest is bound to publicKey as given, after widening.
     */
    @Override
    public byte[] signSM2P1(String appId, String nodeId, byte[] publicKey, byte[] data) throws WCSPException {
        byte[] hashData = SignatureUtils.sm2PreprocessSM3(paddingPublicKey(publicKey), data);
        return signHashSM2P1(appId, nodeId, hashData);
    }

    /**
     * The local counterpart of signSM2P1: data is verified in full with SignatureUtils.sm2Verify,
     * rather than as a digest.
     */
    @Override
    public boolean verifySM2P1(byte[] publicKeyData, byte[] data, byte[] signatureData) {
        byte[] fromGMT0009 = ConversionUtils.SM2SignatureData.fromGMT0009(signatureData);
        return SignatureUtils.sm2Verify(paddingPublicKey(publicKeyData), data, fromGMT0009);
    }

    /**
     * Builds a CMS SignedData whose signature over hashData comes from the native SM2 key, with
     * the signer certificate embedded; the final false is passed as the attach choice. A
     * CMSException from the generator becomes WCSPException.
     */
    @Override
    public byte[] signHashSM2P7(String appId, String nodeId, byte[] signerCertificateData, byte[] hashData) throws WCSPException {
        try {
            CMSSignedData.Generator generator = new CMSSignedData.Generator();
            generator.addSigner(signerCertificateData);
            CMSSignedData cmsSignedData = generator.generate(hashData,
                    (i, publicKeyData) -> {
                        try {
                            return signHashSM2(appId, nodeId, hashData);
                        } catch (Exception e) {
                            // The lambda cannot throw the checked WCSPException, so it is wrapped
                            // in RuntimeException; whether that reaches the caller unchanged
                            // depends on how the generator treats it.
                            throw new RuntimeException(e);
                        }
                    },
                    verifyParameters -> SignatureUtils.sm2VerifyDigest(verifyParameters[0], hashData, verifyParameters[2]),
                    false);
            return cmsSignedData.getEncoded();
        } catch (CMSException e) {
            throw new WCSPException("signHashSM2P7 failed", e);
        }
    }

    /**
     * Verifies against the first embedded certificate only. Every exception, including an index
     * error when no certificate is present and a RuntimeException from the callback, is caught and
     * reported as WCSPException.
     */
    @Override
    public boolean verifyHashSM2P7(byte[] hashData, byte[] signatureData) throws WCSPException {
        try {
            CMSSignedData signedData = CMSSignedData.getInstance(signatureData);
            byte[][] certificates = signedData.getCertificates();
            return signedData.verify(hashData,
                    certificates[0],
                    verifyParameters ->
                    {
                        try {
                            return SignatureUtils.sm2VerifyDigest(verifyParameters[0], hashData, verifyParameters[2]);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        } catch (Exception e) {
            throw new WCSPException("verifyCMSSignedData failed", e);
        }
    }

    /**
     * Unlike signHashSM2P7, the callback hashes the full data with SM3 preprocessing using the
     * public key the generator supplies, then signs that digest natively. attach is passed through
     * to the generator.
     */
    @Override
    public byte[] signSM2P7(String appId, String nodeId, byte[] signerCertificateData, byte[] data, boolean attach) throws WCSPException {
        try {
            CMSSignedData.Generator generator = new CMSSignedData.Generator();
            generator.addSigner(signerCertificateData);
            CMSSignedData cmsSignedData = generator.generate(data,
                    (i, publicKeyData) -> {
                        try {
                            // Uses the generator's publicKeyData rather than exporting a key from
                            // appId/nodeId, so the digest is tied to the key the generator derives
                            // from the signer certificate.
                            return signHashSM2(appId, nodeId, SignatureUtils.sm2PreprocessSM3(publicKeyData, data));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    },
                    attach);
            return cmsSignedData.getEncoded();
        } catch (CMSException e) {
            throw new WCSPException("signHashSM2P7 failed", e);
        }
    }

    /**
     * Picks one of three paths. With no key and no certificate, the CMS structure verifies itself
     * against its first embedded certificate. Otherwise the raw signature for that certificate is
     * checked with SignatureUtils, using publicKey when given or the key from
     * signerCertificateData when not. Failures inside the try become RuntimeException.
     */
    @Override
    public boolean verifySM2P7(byte[] data, byte[] signatureData, byte[] publicKey, byte[] signerCertificateData) {
        boolean verifyResult = false;
        // Parsing happens outside the try, so an exception from getInstance reaches the caller
        // without the "verifySM2P7 fail" wrapper.
        CMSSignedData cmsSignedData = CMSSignedData.getInstance(signatureData);
        byte[][] certificates = new byte[0][];
        try {
            certificates = cmsSignedData.getCertificates();
            if ((publicKey == null) && (signerCertificateData == null)) {
                verifyResult = cmsSignedData.verify(data,
                        certificates[0]);
            } else {
                byte[] signature = cmsSignedData.getSignature(certificates[0]);
                // publicKey takes precedence; the certificate is parsed only when no key is given.
                if (publicKey == null) {
                    X509Certificate instance = X509Certificate.getInstance(signerCertificateData);
                    publicKey = instance.getSubjectPublicKey().getKeyData();
                }
                verifyResult = SignatureUtils.sm2Verify(paddingPublicKey(publicKey), data, signature);
            }
        } catch (Exception e) {
            throw new RuntimeException("verifySM2P7 fail", e);
        }
        return verifyResult;
    }

    /**
     * Pulls the embedded content out of the signature and delegates to the four-argument overload.
     * Only a CMSException from getContent is wrapped here; exceptions from the delegate pass
     * through as they are.
     */
    @Override
    public boolean verifySM2P7(byte[] signatureData, byte[] publicKey, byte[] signerCertificateData) {
        CMSSignedData cmsSignedData = CMSSignedData.getInstance(signatureData);
        byte[] content = new byte[0];
        try {
            content = cmsSignedData.getContent();
            return verifySM2P7(content, signatureData, publicKey, signerCertificateData);
        } catch (CMSException e) {
            throw new RuntimeException("verifySM2P7 fail", e);
        }
    }

    /**
     * No arguments are checked; the wrapped key, indexes, passwords and new protecting key all go
     * to the native call as given.
     */
    @Override
    public byte[] transformWorkKeyByIndex(byte[] wrapkeyData, int protectedkeyIndex, byte[] password,
                                          byte[] newProtectedKey, int newProtectedkeyIndex, byte[] newPassword) throws WCSPException {
        byte[][] newWrapkeyData = {null};
        WCSPFC.WCSP_FC_TransformWorkKeyByIndex(handle(), wrapkeyData, protectedkeyIndex,
                password, newProtectedKey, newProtectedkeyIndex,
                newPassword, newWrapkeyData);
        return newWrapkeyData[0];
    }

    /**
     * Also unchecked; it re-wraps wrapkeyData from the appId/nodeId key to a new protecting key at
     * newAppId/newNodeId.
     */
    @Override
    public byte[] transformWorkKey(byte[] wrapkeyData, String appId, String nodeId, byte[] newProtectedKey, String newAppId, String newNodeId) throws WCSPException {
        byte[][] newWrapkeyData = {null};
        WCSPFC.WCSP_FC_TransformWorkKey(handle(), wrapkeyData, appId, nodeId,
                newProtectedKey, newAppId, newNodeId, newWrapkeyData);
        return newWrapkeyData[0];
    }

    /**
     * Builds a DER-encoded certificate request for the SM2 key at appId/nodeId. The public key is
     * exported and widened, and the builder's signer callback signs through the native key.
     */
    @Override
    public byte[] buildPKCS10CSRequest(String appId, String nodeId, X501DName subjectDN) {
        try {
            // The widened key is used both as the request's subject key and in the SM3
            // preprocessing inside the callback, so both see identical bytes.
            byte[] exportPublicKeySM2 = paddingPublicKey(exportPublicKeySM2(appId, nodeId));
            PKCS10CSRequest csRequest = new PKCS10CSRequest.Builder().build(subjectDN, exportPublicKeySM2, data -> {
                try {
                    // A WCSPException inside the callback becomes RuntimeException, which is not
                    // caught by the outer catch and so reaches the caller unwrapped.
                    return signHashSM2(appId, nodeId, SignatureUtils.sm2PreprocessSM3(exportPublicKeySM2, data));
                } catch (WCSPException e) {
                    throw new RuntimeException(e);
                }
            });
            return csRequest.getEncoded();
        } catch (WCSPException e) {
            // Only a failure of exportPublicKeySM2 arrives here, rewrapped as RuntimeException
            // because this method declares no checked exception.
            throw new RuntimeException("export sm2 publickey fail", e);
        }
    }

    /**
     * Only a 64-byte key is changed: it is copied into a new 65-byte array behind a leading byte
     * 4. For example, 64 input bytes b0..b63 become 4, b0..b63. Null or any other length is
     * returned as the same reference, unchanged.
     */
    public static byte[] paddingPublicKey(byte[] publicKeyData) {
        byte[] newPublicKey = publicKeyData;
        if ((publicKeyData != null) && (publicKeyData.length == 64)) {
            newPublicKey = new byte[65];
            newPublicKey[0] = 4;
            System.arraycopy(publicKeyData, 0, newPublicKey, 1, publicKeyData.length);
        }
        return newPublicKey;
    }
}
