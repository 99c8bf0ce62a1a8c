/*
 * Adapts string-based HSM requests onto the SDK's FCService, so callers pass flags, lengths, hex
 * strings and key node names and get back lists of strings. Each method follows the same path. It
 * maps flag strings to SDK enums through HSMUtils, turns hex or text into byte arrays, calls
 * either the FCService interface or the same object cast to FCServiceImpl for calls the interface
 * lacks, and then packs the result into a List. Verification methods report "0" for success and
 * "1" for failure. The constructors must finish the static HSMApiConfigInit setup before fetching
 * the service, so the configuration belongs to that class and not to any one instance.
 */
package cn.com.brineza.hsm.service.impl;

import cn.com.brineza.hsm.service.HSMApiService;
import cn.com.brineza.hsm.util.HSMApiConfigInit;
import cn.com.brineza.hsm.util.HSMUtils;
import cn.com.brineza.wcspsdk.WCSPException;
import cn.com.brineza.wcspsdk.baseservice.fc.FCService;
import cn.com.brineza.wcspsdk.impl.fc.FCServiceImpl;
import cn.com.brineza.wcspsdk.util.SignatureUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Most operations return a new ArrayList whose entry order is fixed per method. The callers rely
 * on this order, so changing what is added, or the order it is added in, changes the public
 * contract.
 */
public final class HSMApiServiceImpl implements HSMApiService {

    /**
     * Service obtained from HSMApiConfigInit after configuration; used for every call that the
     * FCService interface declares.
     */
    private final FCService fcService;
    /**
     * The same object as fcService, cast once so that methods found only on FCServiceImpl can be
     * reached. The cast in each constructor throws ClassCastException if HSMApiConfigInit supplies
     * some other FCService implementation.
     */
    private final FCServiceImpl fcServiceImpl;


    /**
     * the length of 2 bytes.
     */
    private static final int BYTE_LENGTH_TWO = 2;

    /**
     * the length of 4 bytes.
     */
    private static final int BYTE_LENGTH_FOUR = 4;

    /**
     * the length of 8 bytes.
     */
    private static final int BYTE_LENGTH_EIGHT = 8;

    /**
     * the length of 16 bytes.
     */
    private static final int BYTE_LENGTH_SIXTEEN = 16;

    /**
     * the length of 32 bytes.
     */
    private static final int BYTE_LENGTH_THREETWO = 32;

    /**
     * Configures from explicit files and a work directory before the service is read. getFcService
     * is called last because it should see the state that the three earlier calls set up.
     */
    public HSMApiServiceImpl(final String iniFile, final String workDir, final String pinblockFile) {
        // Step one of a fixed order: main configuration, then work directory, then PIN block
        // configuration, then fetching the service.
        HSMApiConfigInit.initConfig(iniFile);
        HSMApiConfigInit.setWorkDir(workDir);
        HSMApiConfigInit.initPinBlockConfig(pinblockFile);
        fcService = HSMApiConfigInit.getFcService();
        fcServiceImpl = (FCServiceImpl) fcService;
    }


    /**
     * Same order as the three-argument constructor, but passes null for the PIN block file, so
     * HSMApiConfigInit decides what a missing file means.
     */
    public HSMApiServiceImpl(final String iniFile, final String workDir) {
        HSMApiConfigInit.initConfig(iniFile);
        HSMApiConfigInit.setWorkDir(workDir);
        HSMApiConfigInit.initPinBlockConfig(null);
        fcService = HSMApiConfigInit.getFcService();
        fcServiceImpl = (FCServiceImpl) fcService;
    }

    /**
     * Passes null for every setting, leaving all defaults to HSMApiConfigInit; the order of the
     * calls is the same as in the other constructors.
     */
    public HSMApiServiceImpl() {
        HSMApiConfigInit.initConfig(null);
        HSMApiConfigInit.setWorkDir(null);
        HSMApiConfigInit.initPinBlockConfig(null);
        fcService = HSMApiConfigInit.getFcService();
        fcServiceImpl = (FCServiceImpl) fcService;
    }


    /**
     * Generates a symmetric key under the given ZMK. It returns three entries: the key under the
     * LMK, the key under the ZMK (each passed through keySwitch with algFlag), and the check value
     * as text.
     */
    @Override
    public List<String> HSM_GenSymKey(final String zmkNodeApp, final String zmkNodeID, final String wkNodeApp, final String wkNodeID,
                                      final String keyType, final String keyLen, final String algFlag, final String storeFlag,
                                      final String winOpt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.KeyBits keyBits = HSMUtils.switchKeyBits(keyLen);
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.WrappedKeyDataHolder wrappedKeyDataHolder = null;
        // Storing is chosen only when yesOrNo returns 2 for storeFlag; any other result only
        // generates and wraps the key, and the wkNode names are not used.
        boolean isStore = HSMUtils.yesOrNo(storeFlag, "s") == 2;
        if (isStore) {
            // This overload also stores the key under wkNodeApp/wkNodeID; the one in the else
            // branch has no storage node parameters.
            wrappedKeyDataHolder = fcService.generateKey(wkNodeApp, wkNodeID, keyTypeSwitch, keyBits, zmkNodeApp, zmkNodeID, algorithm);
        } else {
            wrappedKeyDataHolder = fcService.generateKey(keyTypeSwitch, keyBits, zmkNodeApp, zmkNodeID, algorithm);
        }
        list.add(HSMUtils.keySwitch(wrappedKeyDataHolder.byLMK(), algFlag));
        list.add(HSMUtils.keySwitch(wrappedKeyDataHolder.byZMK(), algFlag));
        list.add(new String(wrappedKeyDataHolder.ckv()));
        return list;
    }

    /**
     * Imports a key wrapped under the ZMK and returns one entry, the key as re-wrapped under the
     * LMK in text form.
     */
    @Override
    public List<String> HSM_ImportSymKey(final String zmkNodeApp, final String zmkNodeID, String wkNodeApp,
                                         String wkNodeID,
                                         final String keyType, String keyByZmk, String keyCKV, final String algFlag,
                                         final String storeFlag,
                                         final String winOpt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        // A 33-character input loses its first character, so a one-character prefix followed by 32
        // key characters becomes exactly the 32 characters. Inputs of any other length are passed
        // on unchanged.
        if (keyByZmk != null && keyByZmk.length() == 33) {
            keyByZmk = keyByZmk.substring(1);
        }
        // The boolean is also turned into the 1/0 integer that importKey expects as its store
        // argument.
        boolean isStore = 2 == HSMUtils.yesOrNo(storeFlag, "s");
        int store = isStore ? 1 : 0;
        // When not storing, both node fields become a single space instead of the caller's values,
        // so importKey always receives a non-empty name.
        wkNodeApp = isStore ? wkNodeApp : " ";
        wkNodeID = isStore ? wkNodeID : " ";
        // A null or empty check value is sent as a single space; the key and the check value go to
        // the SDK as the bytes of their text, not as decoded hex.
        if (keyCKV == null || keyCKV.length() < 1) {
            keyCKV = " ";
        }
        byte[] keyByLmkBytes =
                fcService.importKey(wkNodeApp, wkNodeID, keyTypeSwitch, store, zmkNodeApp, zmkNodeID, algorithm,
                        keyByZmk.getBytes(), keyCKV.getBytes());
        list.add(new String(keyByLmkBytes));
        return list;
    }

    /**
     * Exports a stored working key under the ZMK. It returns two entries: the wrapped key (via
     * keySwitch with algFlag) and the check value.
     */
    @Override
    public List<String> HSM_ExportSymKey(final String zmkNodeApp, final String zmkNodeID, final String wkNodeApp,
                                         final String wkNodeID,
                                         final String keyType, final String algFlag) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.WrappedKeyDataHolder wrappedKeyDataHolder = fcService.exportKey(wkNodeApp, wkNodeID, keyTypeSwitch, zmkNodeApp, zmkNodeID, algorithm);
        list.add(HSMUtils.keySwitch(wrappedKeyDataHolder.byZMK(), algFlag));
        list.add(new String(wrappedKeyDataHolder.ckv()));
        return list;
    }

    /**
     * Generates a working key, exports it under the caller's public key, and stores it if
     * requested. It returns the key under the LMK, the key under the public key, and the check
     * value, each as text.
     */
    @Override
    public List<String> HSM_GenWorkKeyAndExport(String nodeApp, String nodeId, final String keyScheme,
                                                final String keyType, final String publicKey, final boolean isStore,
                                                final String winOpt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.KeyScheme keySchemeSwitch = HSMUtils.switchKeyScheme(keyScheme);
        int store = isStore ? 1 : 0;
        // The same rule as in import: without storing, the node name and ID are replaced by single
        // spaces.
        nodeApp = isStore ? nodeApp : " ";
        nodeId = isStore ? nodeId : " ";
        // The window option is parsed only when storing; otherwise 0 is sent and winOpt is never
        // read.
        int winOptInt = isStore ? HSMUtils.yesOrNo(winOpt, "w") : 0;
        FCService.WrappedKeyDataHolder wrappedKeyDataHolder = fcServiceImpl.generateAndExportWorkkey(nodeApp,
                nodeId, keyTypeSwitch,
                keySchemeSwitch,
                HSMUtils.hexToBytes(publicKey),
                store,
                winOptInt);
        list.add(new String(wrappedKeyDataHolder.byLMK()));
        list.add(new String(wrappedKeyDataHolder.byZMK()));
        list.add(new String(wrappedKeyDataHolder.ckv()));
        return list;
    }

    /**
     * Unwraps a working key encrypted under the skNode key pair and imports it under the LMK. It
     * returns the LMK-wrapped key and the check value.
     */
    @Override
    public List<String> HSM_ConvertWorkKeyAndImport(final String skNodeApp, final String skNodeId, final String wkNodeApp,
                                                    final String wkNodeId, final String keyScheme, final String keyType,
                                                    final String keyByPk,
                                                    final String inKcv, final boolean isStore, final String winOpt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.KeyScheme keySchemeSwitch = HSMUtils.switchKeyScheme(keyScheme);
        int store = isStore ? 1 : 0;
        // As in HSM_GenWorkKeyAndExport, the window option counts only when storing; otherwise it
        // is 0 and the target node fields become single spaces.
        int winOptInt = isStore ? HSMUtils.yesOrNo(winOpt, "w") : 0;
        String wkNodeAppIs = isStore ? wkNodeApp : " ";
        String wkNodeIdIs = isStore ? wkNodeId : " ";
        FCService.WrappedKeyDataHolder wrappedKeyDataHolder = fcServiceImpl.transformWorkkeyAndImport(skNodeApp, skNodeId,
                wkNodeAppIs, wkNodeIdIs, keyTypeSwitch, keySchemeSwitch,
                keyByPk.getBytes(), inKcv.getBytes(), store, winOptInt);
        list.add(new String(wrappedKeyDataHolder.byLMK()));
        list.add(new String(wrappedKeyDataHolder.ckv()));
        return list;
    }

    /**
     * Calculates a MAC with the key at nodeApp/nodeID and returns it as text in one entry.
     */
    @Override
    public List<String> HSM_GenMAC(final String nodeApp, final String nodeID, final String algFlag, final String macFlag,
                                   final String keyType, final String IV, final String macDataLen,
                                   final String macData) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.MACType macType = HSMUtils.switchMACType(macFlag);
        // The IV is decoded with algFlag as context; the trailing true is a flag for HSMUtils
        // whose effect is not visible here.
        byte[] iv = HSMUtils.hexToBytes(IV, algFlag, true);
        byte[] macBytes = fcService.calculateMAC(nodeApp, nodeID, algorithm, macType, iv, HSMUtils.hexToBytes(macData,
                Integer.parseInt(macDataLen)));
        list.add(new String(macBytes));
        return list;
    }

    /**
     * Recomputes and compares the MAC inside the HSM; the supplied mac goes in as text bytes.
     */
    @Override
    public List<String> HSM_VerifyMAC(final String nodeApp, final String nodeID, final String algFlag, final String macFlag,
                                      final String keyType, final String IV, final String macDataLen,
                                      final String macData, final String mac) throws Exception {
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.MACType macType = HSMUtils.switchMACType(macFlag);
        byte[] iv = HSMUtils.hexToBytes(IV, algFlag, true);
        boolean verifyMAC = fcService.verifyMAC(nodeApp, nodeID, algorithm, macType, iv,
                HSMUtils.hexToBytes(macData, macDataLen), mac.getBytes());
        // Arrays.asList returns a fixed-size list, so callers cannot add entries to this result,
        // unlike the ArrayList results elsewhere.
        String[] result = new String[1];
        result[0] = verifyMAC ? "0" : "1";
        return Arrays.asList(result);
    }

    /**
     * Encrypts a clear PIN into a PIN block. It returns the block length in bytes, the block as
     * text, and optionally a weak-PIN flag.
     */
    @Override
    public List<String> HSM_EncryptPIN(final String nodeApp, final String nodeID, final String algFlag,
                                       final String pinFmt, final String pinLen, String pin,
                                       final String accNum,
                                       final String weakPinChkFlag) throws Exception {
        List<String> list = new ArrayList<>();
        int pLen = Integer.parseInt(pinLen);
        // pinLen must be between 4 and 20 and no longer than pin. For example, pinLen "6" with pin
        // "12345678" passes, while pinLen "9" with the same pin is rejected.
        if (pLen < 4 || pLen > 20 || pLen > pin.length()) {
            throw new IllegalArgumentException("pinLen or pin is invalid");
        }
        // The digit check runs on the whole string before truncation, so characters beyond pinLen
        // must also pass it.
        if (!HSMUtils.isNum(pin, "p")) {
            throw new IllegalArgumentException("pin  must be number");
        }
        // Only the first pLen digits are encrypted and checked for weakness; "12345678" with
        // pinLen 6 becomes "123456".
        pin = pin.substring(0, pLen);
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        byte[] pinBlockBytes = fcService.encryptPIN(nodeApp, nodeID, algorithm, pinBlockFormat, accNum, pin);
        // The block comes back as text with two characters per byte, so halving its length gives
        // bytes. For example, a 16-character block gives "8", which is then padded to width two.
        list.add(HSMUtils.paddingNum(Integer.toString(pinBlockBytes.length / 2), BYTE_LENGTH_TWO));
        list.add(new String(pinBlockBytes));
        // The third entry exists only when yesOrNo gives 1 for the weak-check flag: "1" means
        // weak, "0" not. Callers must therefore handle a list of two or three entries.
        if (HSMUtils.yesOrNo(weakPinChkFlag, "w") == 1) {
            list.add(HSMUtils.isWeakPIN(pin) ? "1" : "0");
        }
        return list;
    }

    /**
     * Decrypts a PIN block under one key and format and re-encrypts it under another. It returns
     * the new block's byte length and the block as text.
     */
    @Override
    public List<String> HSM_ConvertPIN(final String decKeyNodeApp, final String decKeyNodeID, final String decKeyAlgFlag,
                                       final String inPinFmt, final String inAccNum, final String inPinBlockLen,
                                       final String inPinBlock, final String encKeyNodeApp, final String encKeyNodeID, final String encKeyAlgFlag,
                                       final String outPinFmt, final String outAccNum) throws Exception {
        List<String> list = new ArrayList<>();

        FCService.Algorithm decAlgorithm = HSMUtils.switchAlgorithm(decKeyAlgFlag);
        FCService.Algorithm encAlgorithm = HSMUtils.switchAlgorithm(encKeyAlgFlag);

        FCService.PINBlockFormat decPINBlockFormat = HSMUtils.switchPinFmt(inPinFmt);
        FCService.PINBlockFormat encPINBlockFormat = HSMUtils.switchPinFmt(outPinFmt);

        byte[] outPinBlockBytes =
                fcService.transformEncryptPIN(decKeyNodeApp, decKeyNodeID, decAlgorithm, decPINBlockFormat,
                        inAccNum,
                        encKeyNodeApp, encKeyNodeID, encAlgorithm, encPINBlockFormat, outAccNum,
                        HSMUtils.strToBytes(inPinBlock, Integer.parseInt(inPinBlockLen) * 2));
        list.add(HSMUtils.paddingNum(Integer.toString(outPinBlockBytes.length / 2), BYTE_LENGTH_TWO));
        list.add(new String(outPinBlockBytes));
        return list;
    }


    /**
     * Turns an encrypted PIN block into a hash, optionally mixed with random data. It returns the
     * hash length in bytes as an unpadded decimal string, then the hash in hex.
     */
    @Override
    public List<String> HSM_ConvertPINHash(final String nodeApp, final String nodeID, final String algFlag,
                                           final String pinFmt, final String accNum, final String pinBlockLen,
                                           final String pinBlock, final String hashFlag, final String randNum) throws Exception {
        List<String> list = new ArrayList<>();
        // A null randNum leaves this as an empty array, so the SDK never receives null for the
        // random input.
        byte[] randNumBytes = new byte[0];
        if (null != randNum) {
            int rand = randNum.length() / 2;
            // The bound is on randNum.length() / 2 with integer division. For example, 8 hex
            // characters give 4 and pass; 12 give 6 and pass; 6 give 3, which is odd and rejected;
            // 2 give 1, which is below the minimum of 2.
            if (rand < 2 || rand > 256 || rand % 2 != 0) {
                throw new IllegalArgumentException("randNum len is error");
            }
            randNumBytes = HSMUtils.hexToBytes(randNum);
        }
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        FCService.Algorithm hashAlgorithm = HSMUtils.switchHashFormat(hashFlag);
        byte[] pinHash = fcServiceImpl.convertPinHash(nodeApp, nodeID, algorithm, accNum, pinBlockFormat, HSMUtils.strToBytes(pinBlock,
                Integer.parseInt(pinBlockLen) * 2), hashAlgorithm, randNumBytes);
        list.add(Integer.toString(pinHash.length));
        list.add(HSMUtils.byteToHex(pinHash));
        return list;
    }


    /**
     * Computes a PIN offset from a PIN block. Note that the SDK takes the pkNode pair before the
     * nodeApp/nodeID pair, the reverse of this method's parameter order.
     */
    @Override
    public List<String> HSM_GenerateOffset(final String nodeApp, final String nodeID, final String pkNodeApp,
                                           final String pkNodeID, final String algFlag,
                                           final String pan, final String pinBlock,
                                           final String pinFmt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        byte[] pinOffsetBytes = fcService.calculatePINOffset(pkNodeApp, pkNodeID, nodeApp, nodeID, algorithm, pinBlockFormat, pan,
                pinBlock.getBytes());
        list.add(new String(pinOffsetBytes));
        return list;
    }


    /**
     * Checks a PIN block against a stored offset; the result is "0" if it matches and "1" if not.
     * Node arguments are reordered in the same way as in HSM_GenerateOffset.
     */
    @Override
    public List<String> HSM_VerifyPIN(final String nodeApp, final String nodeID, final String pkNodeApp,
                                      final String pkNodeID, final String algFlag, final String pan, final String pinBlock, final String pinFmt,
                                      final String offset) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        boolean result = fcService.verifyPINOffset(pkNodeApp, pkNodeID, nodeApp, nodeID, algorithm, pinBlockFormat, pan,
                pinBlock.getBytes(), offset.getBytes());
        list.add(result ? "0" : "1");
        return list;
    }


    /**
     * Changes a PIN in two HSM calls: it first verifies the old PIN against oldOffset, and only
     * then derives the offset for the new PIN block.
     */
    @Override
    public List<String> HSM_ChangePIN(final String nodeApp, final String nodeID, final String pkNodeApp,
                                      final String pkNodeID, final String algFlag,
                                      final String pan, final String oldPinBlock,
                                      final String newPinBlock, final String pinFmt, final String oldOffset) throws Exception {
        List<String> list = new ArrayList<>();
        List<String> verifyResult = HSM_VerifyPIN(nodeApp, nodeID, pkNodeApp,
                pkNodeID, algFlag, pan, oldPinBlock, pinFmt, oldOffset);
        // Any result except "0" stops the change with WCSPException, so recalculatePINOffset is
        // never reached for an old PIN that does not match.
        if (!Objects.equals(verifyResult.get(0), "0")) {
            throw new WCSPException("verify pin failed");
        }
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        byte[] newPinOffset = fcService.recalculatePINOffset(pkNodeApp, pkNodeID, nodeApp, nodeID, algorithm, pinBlockFormat,
                pan, oldPinBlock.getBytes(), oldOffset.getBytes(), newPinBlock.getBytes());
        list.add(new String(newPinOffset));
        return list;
    }

    /**
     * Generates a random PIN of the requested length and returns its encrypted PIN block as text.
     */
    @Override
    public List<String> HSM_GenPIN(final String nodeApp, final String nodeID, final String algFlag, final String pan, final String pinFmt,
                                   final String pinLen) throws Exception {
        List<String> list = new ArrayList<>();
        // The length must be between 4 and 12; this range is narrower than the 4 to 20 that
        // HSM_EncryptPIN accepts. Non-numeric input fails in parseInt before the range check.
        if (Integer.parseInt(pinLen) < 4 || Integer.parseInt(pinLen) > 12) {
            throw new IllegalArgumentException("pinLen is error");
        }
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);
        byte[] pinBlockBytes = fcService.generatePIN(Integer.parseInt(pinLen), nodeApp, nodeID, algorithm, pinBlockFormat, pan);
        list.add(new String(pinBlockBytes));
        return list;
    }

    /**
     * Decrypts a PIN block and returns the PIN length (padded to width two) and the clear PIN.
     */
    @Override
    public List<String> HSM_DecryptPIN(final String nodeApp, final String nodeID,
                                       final String algFlag,
                                       final String pPinBlock, final String pan,
                                       final String pinFmt) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(pinFmt);

        String pin = fcService.decryptPIN(nodeApp, nodeID, algorithm, pinBlockFormat,
                pan, pPinBlock.getBytes());
        // The length counts characters of the decrypted PIN string, so a six-digit PIN gives "6"
        // before padding.
        list.add(HSMUtils.paddingNum(Integer.toString(pin.length()), BYTE_LENGTH_TWO));
        list.add(pin);
        return list;
    }

    /**
     * Asks the HSM whether the PIN inside an encrypted block equals any of the supplied check
     * values, and returns the SDK's boolean directly.
     */
    @Override
    public boolean HSM_CheckPIN(final String decKeyNodeApp, final String decKeyNodeID,
                                final String decKeyAlgFlag, final String inPinFmt,
                                final String inAccNum, final String checkDataLen,
                                final String checkData, final String inPinBlockLen,
                                final String inPinBlock) throws Exception {
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(decKeyAlgFlag);
        FCService.PINBlockFormat pinBlockFormat = HSMUtils.switchPinFmt(inPinFmt);
        byte[] inPinBlockBytes = HSMUtils.strToBytes(inPinBlock, Integer.parseInt(inPinBlockLen) * 2);

        // checkData holds '|'-separated "key:value" groups, and only the part after the first
        // colon is kept. For example, "a:111111|b:123456" gives ["111111", "123456"]. A group
        // without a colon makes check[1] throw ArrayIndexOutOfBoundsException.
        String[] groups = checkData.split("\\|");
        String[] checkValues = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            String[] check = groups[i].split(":");
            checkValues[i] = check[1];
        }
        return fcService.checkWeakPIN(decKeyNodeApp, decKeyNodeID, algorithm, pinBlockFormat, inAccNum,
                inPinBlockBytes, checkValues);
    }


    /**
     * Converts a PIN block between keys and formats while letting the HSM compare the PIN with a
     * list of values. It returns the new block's byte length and the block as text.
     */
    @Override
    public List<String> HSM_ConvertPIN_CheckPin(final String inKeyNodeApp, final String inKeyNodeID, final String inAlgFlag,
                                                final String inPinFormat, final String inAccNum,
                                                final String checkDataLen,
                                                String checkData, final String inPinBlockLen, final String inPinBlock,
                                                final String outKeyNodeApp, final String outKeyNodeID,
                                                final String outAlgFlag, final String outPinFormat, final String outAccNum)
            throws Exception {
        int checkLen = Integer.parseInt(checkDataLen);
        // checkDataLen must lie between 0 and 61440 characters and must not exceed checkData's
        // actual length, since it is used directly as the substring end below.
        if (checkLen < 0 || checkLen > 61440 || checkLen > checkData.length()) {
            throw new IllegalArgumentException("Argument checkDataLen is invalid");
        }

        int inPinBlockLenInt = Integer.parseInt(inPinBlockLen);
        // Only two combinations pass: algorithm flag "1" with an 8-byte block, or flag "2" with a
        // 16-byte block. Any other flag is rejected here, before switchAlgorithm is reached.
        if (!(("1".equals(inAlgFlag) && inPinBlockLenInt == BYTE_LENGTH_EIGHT)
                || ("2".equals(inAlgFlag) && inPinBlockLenInt == BYTE_LENGTH_SIXTEEN))) {
            throw new IllegalArgumentException("Argument inPinBlockLen is invalid");
        }

        List<String> list = new ArrayList<>();
        FCService.Algorithm inAlg = HSMUtils.switchAlgorithm(inAlgFlag);
        FCService.PINBlockFormat inPinFmt = HSMUtils.switchPinFmt(inPinFormat);
        FCService.Algorithm outAlg = HSMUtils.switchAlgorithm(outAlgFlag);
        FCService.PINBlockFormat outPinFmt = HSMUtils.switchPinFmt(outPinFormat);
        // renumber the "key:value" groups as "001:value|002:value|..."
        checkData = checkData.substring(0, checkLen);
        String[] groups = checkData.split("\\|");
        String[] checkValues = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            String[] check = groups[i].split(":");
            checkValues[i] = check[1];
        }
        String[] checkDataArr = checkValues;
        StringBuilder stringBuilder = new StringBuilder();
        // %03d gives three digits up to 999; beyond that the number simply grows, and 1000 prints
        // as "1000". The last group gets no trailing '|', so "x:111111|y:000000" becomes
        // "001:111111|002:000000".
        for (int i = 1; i <= checkDataArr.length; i++) {
            if (i == checkDataArr.length) {
                stringBuilder.append(String.format("%03d", i)).append(":").append(checkDataArr[i - 1]);
            } else {
                stringBuilder.append(String.format("%03d", i)).append(":").append(checkDataArr[i - 1]).append("|");
            }
        }

        byte[] outPinBlock = fcServiceImpl.convertPinWithCheck(inKeyNodeApp, inKeyNodeID, inAlg, inPinFmt, inAccNum,
                HSMUtils.strToBytes(inPinBlock, Integer.parseInt(inPinBlockLen) * 2),
                stringBuilder.toString(),
                outKeyNodeApp, outKeyNodeID, outAlg, outPinFmt, outAccNum);
        list.add(HSMUtils.paddingNum(Integer.toString(outPinBlock.length / 2), BYTE_LENGTH_TWO));
        list.add(new String(outPinBlock));
        return list;
    }


    /**
     * Moves a PIN block from encryption under the skNode SM2 key to encryption under the pikNode
     * key. Input and output are both hex.
     */
    @Override
    public List<String> HSM_EncryptPinBlockFromSM2toSM4(final String skNodeApp, final String skNodeId,
                                                        final String pikNodeApp,
                                                        final String pikNodeId, final String padMode, final String pinBlockByPk)
            throws Exception {
        List<String> list = new ArrayList<>();
        FCService.AlgorithmPadding algPadding = HSMUtils.switchAlgorithmPadding(padMode);
        byte[] pinBlock = fcServiceImpl.convertPinBlock(skNodeApp, skNodeId,
                pikNodeApp, pikNodeId,
                algPadding, HSMUtils.hexToBytes(pinBlockByPk));
        list.add(HSMUtils.byteToHex(pinBlock));
        return list;
    }

    /**
     * Computes a card verification value from account number, service code and validity date, and
     * returns it as text in one entry.
     */
    @Override
    public List<String> HSM_GenCVN(final String nodeApp, final String nodeID, final String algFlag, final String accNo,
                                   final String srvCode,
                                   final String vldTime) throws Exception {
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        byte[] cvn = fcServiceImpl.generateCvn(nodeApp, nodeID, algType, accNo, srvCode, vldTime);
        List<String> list = new ArrayList<>();
        list.add(new String(cvn));
        return list;
    }

    /**
     * Recomputes the card verification value inside the HSM and compares it with CVN, reporting
     * "0" on match and "1" otherwise.
     */
    @Override
    public List<String> HSM_VerifyCVN(final String nodeApp, final String nodeID, final String algFlag, final String accNo,
                                      final String srvCode,
                                      final String vldTime, final String CVN) throws Exception {
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        boolean result = fcServiceImpl.verifyCVN(nodeApp, nodeID, algType, accNo, srvCode, vldTime, CVN);
        List<String> list = new ArrayList<>();
        list.add(result ? "0" : "1");
        return list;
    }

    /**
     * Derives a key from the cmkNode master key and returns it wrapped under the derived
     * protection key, with its check value. Both derivation levels have their own algorithm flag,
     * factor count and factor data.
     */
    @Override
    public List<String> HSM_GenDvsKey(final String algFlag, final String cmkNodeApp, final String cmkNodeID,
                                      final String cmkKeyType,
                                      final String cmkDvfAlgFlag, final String cmkDvfNum, final String cmkDvfFactor,
                                      final String proNodeApp, final String proNodeID, final String proKeyType,
                                      final String pkDvfAlgFlag,
                                      final String pkDvfNum, final String pkDvfFactor) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        FCService.KeyType cmkKeyTypeSwitch = HSMUtils.switchKeyType(cmkKeyType);
        FCService.KeyType pkKeyType = HSMUtils.switchKeyType(proKeyType);
        // checkDvf turns each factor string into bytes using the declared count. The count and the
        // algorithm flags are also parsed as integers below, so any non-numeric value throws
        // NumberFormatException.
        byte[] cmkDvf = HSMUtils.checkDvf(cmkDvfNum, cmkDvfFactor, true);
        byte[] pkDvf = HSMUtils.checkDvf(pkDvfNum, pkDvfFactor, true);
        FCService.WrappedKeyDataHolder wrappedKeyDataHolder = fcServiceImpl.generateDvsKey(algType,
                cmkNodeApp, cmkNodeID, cmkKeyTypeSwitch,
                Integer.parseInt(cmkDvfAlgFlag),
                Integer.parseInt(cmkDvfNum),
                cmkDvf,
                proNodeApp, proNodeID, pkKeyType,
                Integer.parseInt(pkDvfAlgFlag),
                Integer.parseInt(pkDvfNum),
                pkDvf);
        list.add(new String(wrappedKeyDataHolder.byZMK()));
        list.add(new String(wrappedKeyDataHolder.ckv()));
        return list;
    }

    /**
     * Verifies an ARQC and, in the same HSM call, produces the ARPC for the given ARC, returned as
     * hex.
     */
    @Override
    public List<String> HSM_GenARPC(final String nodeApp, final String nodeID, final String algFlag,
                                    final String icCardType,
                                    final String cardDvfFactor, final String sessionDvfFactor,
                                    final String arqcDataLen, final String arqcData, final String ARQC,
                                    final String ARC) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        byte[] arpc =
                fcServiceImpl.checkAndGenerateArpc(nodeApp, nodeID, algType, Integer.parseInt(icCardType),
                        HSMUtils.hexToBytes(cardDvfFactor),
                        HSMUtils.hexToBytes(sessionDvfFactor), HSMUtils.hexToBytes(arqcData, arqcDataLen, 0, 1024)
                        , ARQC.getBytes(), HSMUtils.hexToBytes(ARC, BYTE_LENGTH_FOUR));
        list.add(HSMUtils.byteToHex(arpc));
        return list;
    }

    /**
     * Checks an ARQC against the card's derived key, with the same input encodings as HSM_GenARPC,
     * and returns "0" or "1".
     */
    @Override
    public List<String> HSM_VerifyARQC(final String nodeApp, final String nodeID, final String algFlag,
                                       final String icCardType,
                                       final String cardDvfFactor, final String sessionDvfFactor,
                                       final String arqcDataLen,
                                       final String arqcData, final String ARQC) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        boolean result = fcServiceImpl.checkArqc(nodeApp, nodeID, algType, Integer.parseInt(icCardType),
                HSMUtils.hexToBytes(cardDvfFactor), HSMUtils.hexToBytes(sessionDvfFactor),
                HSMUtils.hexToBytes(arqcData, arqcDataLen, 0, 1024), ARQC.getBytes());
        list.add(result ? "0" : "1");
        return list;
    }

    /**
     * Computes a MAC with a key derived for the card and session, and returns it as text.
     */
    @Override
    public List<String> HSM_GenICardMAC(final String nodeApp, final String nodeID, final String keyType,
                                        final String algFlag, final String icCardType, final String cardDvfFactor,
                                        final String sessionDvfFactor, final String macDataLen,
                                        final String macData) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        // When yesOrNo reads the algorithm flag as 2, only card type "1" is allowed, as the
        // message says for SM4.
        if (HSMUtils.yesOrNo(algFlag, "a") == 2 && !"1".equals(icCardType)) {
            throw new IllegalArgumentException("SM4 icCardType must be 1");
        }
        byte[] mac =
                fcServiceImpl.generateCardMac(nodeApp, nodeID, keyTypeSwitch, algType,
                        Integer.parseInt(icCardType), cardDvfFactor.getBytes(),
                        sessionDvfFactor.getBytes(),
                        HSMUtils.hexToBytes(macData, macDataLen, 0, 1024));
        list.add(new String(mac));
        return list;
    }

    /**
     * Encrypts or decrypts card data with a key derived for the card and session, chosen by
     * encDecFlag. It returns the output byte count (width four) and the output in hex.
     */
    @Override
    public List<String> HSM_EncryptDecryptICard(final String encDecFlag, final String nodeApp, final String nodeID,
                                                final String algFlag, final String algMode,
                                                final String icCardType, final String cardDvfFactor,
                                                final String sessionDvfFactor,
                                                final String IV,
                                                final String inDataLen, final String inData) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.Algorithm algType = HSMUtils.switchAlgorithm(algFlag);
        FCService.AlgorithmMode algorithmMode = HSMUtils.switchAlgorithmMode(algMode);
        // An IV is decoded only when algMode is exactly "2"; every other mode sends null to the
        // SDK.
        byte[] iv = ("2".equals(algMode)) ? HSMUtils.hexToBytes(IV) : null;

        byte[] outData = null;
        int encDec = HSMUtils.yesOrNo(encDecFlag, "e");
        int inDataParseLen = Integer.parseInt(inDataLen);
        if (encDec == 1) {
            // For encryption the declared length must lie between 0 and 255.
            if (inDataParseLen < 0 || inDataParseLen > 255) {
                throw new IllegalArgumentException("inDataLen is error");
            }
            outData = fcServiceImpl.encryptCardData(nodeApp, nodeID,
                    algType, algorithmMode,
                    Integer.parseInt(icCardType), cardDvfFactor.getBytes(),
                    sessionDvfFactor.getBytes(),
                    iv, HSMUtils.hexToBytes(inData, inDataParseLen));
        }
        if (encDec == 2) {
            // For decryption the declared length must be a multiple of 8, so 16 passes and 12 is
            // rejected; there is no upper bound on this path.
            if (inDataParseLen % BYTE_LENGTH_EIGHT != 0) {
                throw new IllegalArgumentException("inDataLen is error");
            }
            outData = fcServiceImpl.decryptCardData(nodeApp, nodeID,
                    algType, algorithmMode,
                    Integer.parseInt(icCardType), cardDvfFactor.getBytes(),
                    sessionDvfFactor.getBytes(),
                    iv, HSMUtils.hexToBytes(inData, inDataParseLen));
        }
        list.add(HSMUtils.paddingNum(Integer.toString(outData.length), BYTE_LENGTH_FOUR));
        list.add(HSMUtils.byteToHex(outData));
        return list;
    }

    /**
     * Draws ranLen random bytes from the HSM and returns them as hex. For example, "16" gives 32
     * hex characters.
     */
    @Override
    public List<String> HSM_GenRandomData(final String ranLen) throws Exception {
        int len = Integer.parseInt(ranLen);
        // Only lengths from 1 to 256 are allowed; non-numeric input fails earlier, in parseInt.
        if (len < 1 || len > 256) {
            throw new IllegalArgumentException("Argument ranLen is invalid");
        }
        List<String> list = new ArrayList<>();
        byte[] random = fcServiceImpl.generateRandom(len);
        list.add(HSMUtils.byteToHex(random));
        return list;
    }

    /**
     * Encrypts or decrypts data with a stored key and no padding, chosen by encDecFlag. It returns
     * the output byte count (width four) and the output in hex.
     */
    @Override
    public List<String> HSM_EncryptDecryptData(final String keyType, final String encDecFlag, final String nodeApp,
                                               final String nodeID, final String algFlag,
                                               final String algMode, final String IV, final String dataLen,
                                               final String data) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        FCService.Algorithm algorithm = HSMUtils.switchAlgorithm(algFlag);
        FCService.AlgorithmMode algorithmMode = HSMUtils.switchAlgorithmMode(algMode);
        // The IV is always decoded, whatever the mode, unlike HSM_EncryptDecryptICard, which
        // decodes it only for mode "2".
        byte[] iv = HSMUtils.hexToBytes(IV);
        byte[] outData = null;
        int encDec = HSMUtils.yesOrNo(encDecFlag, "e");
        if (encDec == 1) {
            outData = fcService.encryptData(nodeApp, nodeID, keyTypeSwitch, algorithm, algorithmMode,
                    FCService.AlgorithmPadding.NOPadding, iv, HSMUtils.hexToBytes(data,
                            HSMUtils.isMultiple(dataLen, algFlag)));
        }
        if (encDec == 2) {
            outData = fcService.decryptData(nodeApp, nodeID, keyTypeSwitch, algorithm, algorithmMode,
                    FCService.AlgorithmPadding.NOPadding, iv, HSMUtils.hexToBytes(data,
                            HSMUtils.isMultiple(dataLen, algFlag)));
        }
        list.add(HSMUtils.paddingNum(Integer.toString(outData.length), BYTE_LENGTH_FOUR));
        list.add(HSMUtils.byteToHex(outData));
        return list;
    }

    /**
     * Decrypts data under one key and re-encrypts it under another inside the HSM, with no padding
     * on either side. It returns the output byte count and hex.
     */
    @Override
    public List<String> HSM_EncryptConvertData(final String decNodeApp, final String decNodeID,
                                               final String decKeyType,
                                               final String decAlgFlag, final String decAlgMode, final String encNodeApp,
                                               final String encNodeID, final String encKeyType,
                                               final String encAlgFlag, final String encAlgMode,
                                               final String inIV, final String inDataLen, final String inData,
                                               final String outIV) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType decKeyTypeSwitch = HSMUtils.switchKeyType(decKeyType);
        FCService.Algorithm decAlgorithm = HSMUtils.switchAlgorithm(decAlgFlag);
        // Mode strings are normalised through parseInt and toString, so "01" becomes "1" before
        // lookup. A non-numeric mode throws NumberFormatException.
        FCService.AlgorithmMode decAlgorithmMode = HSMUtils.switchAlgorithmMode(Integer.toString(Integer.parseInt(decAlgMode)));
        // Each IV is decoded with its own side's algorithm flag and normalised mode, so the input
        // and output IVs can differ in length.
        byte[] inIVBytes = HSMUtils.hexToBytes(inIV, decAlgFlag, Integer.toString(Integer.parseInt(decAlgMode)), true);
        byte[] outIVBytes = HSMUtils.hexToBytes(outIV, encAlgFlag, Integer.toString(Integer.parseInt(encAlgMode)), true);

        FCService.KeyType encKeyTypeSwitch = HSMUtils.switchKeyType(encKeyType);
        FCService.Algorithm encAlgorithm = HSMUtils.switchAlgorithm(encAlgFlag);
        FCService.AlgorithmMode encAlgorithmMode = HSMUtils.switchAlgorithmMode(Integer.toString(Integer.parseInt(encAlgMode)));

        byte[] outData = fcService.transformEncryptData(decNodeApp, decNodeID, decKeyTypeSwitch, decAlgorithm,
                decAlgorithmMode, FCService.AlgorithmPadding.NOPadding, inIVBytes, encNodeApp, encNodeID, encKeyTypeSwitch, encAlgorithm,
                encAlgorithmMode, FCService.AlgorithmPadding.NOPadding, outIVBytes,
                HSMUtils.hexToBytes(inData, HSMUtils.isMultiple(inDataLen, decAlgFlag, 0, 1024)));
        list.add(HSMUtils.paddingNum(Integer.toString(outData.length), BYTE_LENGTH_FOUR));
        list.add(HSMUtils.byteToHex(outData));
        return list;
    }

    /**
     * Re-encrypts data from the skNode SM2 key pair under a symmetric key at pikNode, and returns
     * the result as hex.
     */
    @Override
    public List<String> HSM_EncryptDataFromSM2toSM4(final String skNodeApp, final String skNodeId, final String pikNodeApp,
                                                    final String pikNodeId,
                                                    final String keyType, final String encryptMode, final String iv, final String padMode,
                                                    final String dataByPk) throws Exception {
        List<String> list = new ArrayList<>();
        FCService.KeyType keyTypeSwitch = HSMUtils.switchKeyType(keyType);
        // The caller's mode is shifted up by one to match the mode codes that switchAlgorithmMode
        // uses: "0" becomes "1" and "1" becomes "2".
        String enMode = Integer.toString(Integer.parseInt(encryptMode) + 1);
        FCService.AlgorithmMode algMode = HSMUtils.switchAlgorithmMode(enMode);
        if ("0".equals(padMode)) {
            // With padMode "0" the hex length must be a multiple of 32 characters, that is of 16
            // bytes. For example, 64 characters pass and 48 are rejected.
            if (dataByPk.length() % BYTE_LENGTH_THREETWO != 0) {
                throw new IllegalArgumentException("nopadding: dataByPk byte must be 16n");
            }
        }
        FCService.AlgorithmPadding algPadding = HSMUtils.switchAlgorithmPadding(padMode);
        // The IV is decoded against "SM4" and the shifted mode, not the caller's raw encryptMode.
        byte[] ivByte = HSMUtils.hexToBytes(iv, "SM4", enMode, true);
        byte[] dataByKek = fcServiceImpl.transformAsym2Symm(skNodeApp, skNodeId, pikNodeApp, pikNodeId, keyTypeSwitch
                , algMode, ivByte, algPadding, HSMUtils.hexToBytes(dataByPk));
        list.add(HSMUtils.byteToHex(dataByKek));
        return list;
    }

    /**
     * Hashes hex-encoded data with SM3 inside the HSM and returns the digest in hex.
     */
    @Override
    public List<String> HSM_SM3Digest(final String inData) throws Exception {
        List<String> list = new ArrayList<>();
        // The limit counts characters of the hex string, not decoded bytes.
        if (inData.length() > 16000) {
            throw new IllegalArgumentException("inData is beyond");
        }
        byte[] outData = fcService.hash(FCService.Algorithm.SM3, HSMUtils.hexToBytes(inData));
        list.add(HSMUtils.byteToHex(outData));
        return list;
    }

    /**
     * Reports whether pin exactly equals one of the configured check words, matching whole strings
     * case-sensitively. Null or empty input is rejected before the loop.
     */
    @Override
    public boolean HSM_PinBlock_Check(final String pin) throws Exception {
        if (pin == null || pin.isEmpty()) {
            throw new IllegalArgumentException("pin is null");
        }
        boolean isWeakPin = false;
        for (String checkWord : HSMApiConfigInit.getCheckWords()) {
            if (pin.equals(checkWord)) {
                isWeakPin = true;
                break;
            }
        }
        return isWeakPin;
    }

    /**
     * Signs with the SM2 private key at nodeApp/nodeID and returns the signature in hex. hashFlag
     * 1 signs a ready 32-byte hash. Flag 2 hashes data with the caller's user ID, and flag 3
     * hashes it with the fixed ID below.
     */
    @Override
    public List<String> HSM_SM2Sign(final String nodeApp, final String nodeID, final int hashFlag, final String userId,
                                    final String data) throws Exception {
        List<String> list = new ArrayList<>();
        if (2 == hashFlag && (userId == null || userId.isEmpty())) {
            throw new IllegalArgumentException("userId is null");
        }
        // Every flag except 2 uses the fixed ID string, but it only matters for flag 3, because
        // flag 1 skips preprocessing.
        String userIdIs = (hashFlag == 2) ? userId : "1234567812345678";
        byte[] hashData = new byte[0];
        if (hashFlag == 1) {
            hashData = HSMUtils.hexToBytes(data, BYTE_LENGTH_THREETWO);
        } else if (hashFlag == 2 || hashFlag == 3) {
            // For flags 2 and 3 the public key is first fetched from the same node and padded,
            // costing an extra HSM call before the signing call.
            hashData = SignatureUtils.sm2PreprocessSM3(FCServiceImpl.paddingPublicKey(fcService.exportPublicKeySM2(nodeApp, nodeID)),
                    userIdIs, HSMUtils.hexToBytes(data));
        }
        // With any hashFlag other than 1, 2 or 3, hashData stays as the empty array created above,
        // and that is what gets signed.
        byte[] signHashSM2 = fcService.signHashSM2(nodeApp, nodeID, hashData);
        list.add(HSMUtils.byteToHex(signHashSM2));
        return list;
    }

    /**
     * Verifies a hex signature with the SM2 key at nodeApp/nodeID. The hash is prepared exactly as
     * in HSM_SM2Sign, and the result is "0" for valid and "1" otherwise.
     */
    @Override
    public List<String> HSM_SM2Verify(String nodeApp, String nodeID, int hashFlag, String userId,
                                      String data, String signature) throws Exception {
        String[] tmp = new String[1];
        if (2 == hashFlag && (userId == null || userId.isEmpty())) {
            throw new IllegalArgumentException("please input correct userId");
        }

        String userIdIs = (hashFlag == 2) ? userId : "1234567812345678";
        byte[] hashData = new byte[0];
        if (hashFlag == 1) {
            hashData = HSMUtils.hexToBytes(data, BYTE_LENGTH_THREETWO);
        } else if (hashFlag == 2 || hashFlag == 3) {
            hashData = SignatureUtils.sm2PreprocessSM3(FCServiceImpl.paddingPublicKey(fcService.exportPublicKeySM2(nodeApp, nodeID)),
                    userIdIs, HSMUtils.hexToBytes(data));
        }

        byte[] signatureData = HSMUtils.hexToBytes(signature);
        boolean result = fcService.verifyHashSM2(nodeApp, nodeID, hashData, signatureData);
        tmp[0] = result ? "0" : "1";
        return Arrays.asList(tmp);
    }

    /**
     * Verifies an SM2 signature with a hex public key supplied by the caller instead of a stored
     * key. The hashFlag rules are the same as for HSM_SM2Sign.
     */
    @Override
    public List<String> HSM_SM2ExternalVerify(String publicKey, int hashFlag, String userId,
                                              String data, String signData) throws Exception {
        String[] tmp = new String[1];
        if (2 == hashFlag && (userId == null || userId.isEmpty())) {
            throw new IllegalArgumentException("please input correct userId");
        }

        String userIdIs = (hashFlag == 2) ? userId : "1234567812345678";
        byte[] hashData = new byte[0];
        if (hashFlag == 1) {
            hashData = HSMUtils.hexToBytes(data, BYTE_LENGTH_THREETWO);
        } else if (hashFlag == 2 || hashFlag == 3) {
            // The caller's key is hex-decoded and padded for preprocessing; it is decoded again,
            // unpadded, for the verification call.
            hashData = SignatureUtils.sm2PreprocessSM3(FCServiceImpl.paddingPublicKey(HSMUtils.hexToBytes(publicKey)), userIdIs,
                    HSMUtils.hexToBytes(data));
        }

        boolean result = fcServiceImpl.verifySm2ByPublicKey(HSMUtils.hexToBytes(publicKey),
                hashData, HSMUtils.hexToBytes(signData));
        tmp[0] = result ? "0" : "1";
        return Arrays.asList(tmp);
    }

    /**
     * Encrypts hex-decoded data with the SM2 public key at nodeApp/nodeID and returns the
     * ciphertext in hex.
     */
    @Override
    public List<String> HSM_SM2PubKeyEncryptData(String nodeApp, String nodeID, String inData) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] inDataBytes = HSMUtils.hexToBytes(inData);
        byte[] outDataBytes = fcService.encryptDataSM2(nodeApp, nodeID, inDataBytes);
        list.add(HSMUtils.byteToHex(outDataBytes));
        return list;
    }

    /**
     * Encrypts hex-decoded data with a hex SM2 public key supplied by the caller, and returns the
     * ciphertext in hex.
     */
    @Override
    public List<String> HSM_SM2ExternalEncrypt(String publicKey, String plainData) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] cipher = fcServiceImpl.encryptSm2ByPublicKey(HSMUtils.hexToBytes(publicKey),
                HSMUtils.hexToBytes(plainData));
        list.add(HSMUtils.byteToHex(cipher));
        return list;
    }

    /**
     * Decrypts hex ciphertext with the SM2 private key at nodeApp/nodeID and returns the plaintext
     * in hex.
     */
    @Override
    public List<String> HSM_SM2PriKeyDecryptData(String nodeApp, String nodeID, String cipherData) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] inDataBytes = HSMUtils.hexToBytes(cipherData);
        byte[] outDataBytes = fcService.decryptDataSM2(nodeApp, nodeID, inDataBytes);
        list.add(HSMUtils.byteToHex(outDataBytes));
        return list;
    }

    @Override
    public List<String> HSM_GenTKAndStore(String nodeApp, String nodeID, String algFlag, String keyType) throws Exception {
        return null;
    }

    /**
     * Decrypts with the SM2 key at nodeApp/nodeID like the three-argument overload, except that
     * inData is decoded with its declared length.
     */
    @Override
    public List<String> HSM_SM2PriKeyDecryptData(String keyIndex, String keyPwd, String nodeApp, String nodeID, String
            inDataLen, String inData) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] outDataBytes = fcService.decryptDataSM2(nodeApp, nodeID, HSMUtils.hexToBytes(inData, inDataLen));
        list.add(HSMUtils.byteToHex(outDataBytes));
        return list;
    }

    /**
     * Decrypts with the RSA private key at nodeApp/nodeID using PKCS#1 padding. inData is decoded
     * with its declared length and the plaintext is returned in hex.
     */
    @Override
    public List<String> HSM_RSAPriKeyDecryptData(String keyIndex, String nodeApp, String nodeID, String inDataLen, String inData) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] outDataBytes = fcService.decryptDataRSA(nodeApp, nodeID, FCService.AlgorithmPadding.PKCS1Padding,
                HSMUtils.hexToBytes(inData, inDataLen));
        list.add(HSMUtils.byteToHex(outDataBytes));
        return list;
    }

    @Override
    public List<String> HSM_SoftConvertPIN(String algFlag, String encDecFlag, String decKeyAppId, String decKeyNodeId,
                                           String inPinFormat, String inAccNum, String inPinBlock,
                                           String encKeyNodeApp, String encKeyNodeID, String outPinFormat, String outAccNum) throws Exception {
        return null;
    }

    /**
     * Fetches the SM2 public key stored at the given node and returns it hex-encoded in a single
     * entry.
     */
    @Override
    public List<String> HSM_ExportPublicKeySM2(String appId, String nodeId) throws Exception {
        List<String> list = new ArrayList<>();
        byte[] publicKeySM2 = fcService.exportPublicKeySM2(appId, nodeId);
        list.add(HSMUtils.byteToHex(publicKeySM2));
        return list;
    }


}
