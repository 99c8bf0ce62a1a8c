/*
 * Static helpers for the HSM layer: converters from short string codes to FCService enums, hex and
 * string conversions with optional length checks, weak-PIN and digit checks, and small argument
 * validators. Each converter throws IllegalArgumentException for a code it does not list. The
 * length-checking hexToBytes overloads all end in the single-argument decoder, which pairs hex
 * characters through uniteBytes. algFlag is read the same way throughout: "1" or "3DES" means
 * 8-byte blocks and "2" or "SM4" means 16-byte blocks.
 */
package cn.com.brineza.hsm.util;

import cn.com.brineza.wcspsdk.baseservice.fc.FCService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HSMUtils {
    // 密钥类型
    private static final String ZERO = "0";
    /**
     * Codes are compared as strings, so "01" does not match ONE.
     */
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String THREE = "3";
    private static final String FOUR = "4";
    private static final String FIVE = "5";
    private static final String SIX = "6";
    private static final String SEVEN = "7";
    private static final String EIGHT = "8";
    private static final String NINE = "9";
    private static final String TEN = "10";

    // 密钥算法
    private static final String ALG_3DES = "3DES";
    private static final String ALG_SM4 = "SM4";

    private static final String ALG_MODE_ECB = "ECB";
    private static final String ALG_MODE_CBC = "CBC";

    /**
     * Block sizes in bytes: 8 for 3DES and 16 for SM4.
     */
    private static final int BYTE_LENGTH_SIXTEEN = 16;
    private static final int BYTE_LENGTH_EIGHT = 8;

    private HSMUtils(){

    }

    /**
     * Accepts "1" to "9" and upper-case "A" to "E"; "0", "10" and lower-case letters throw. A null
     * code throws NullPointerException from the String switch.
     */
    public static FCService.KeyType switchKeyType(String keyType) {
        switch (keyType) {
            case ONE:
                return FCService.KeyType.LMK;
            case TWO:
                return FCService.KeyType.ZMK;
            case THREE:
                return FCService.KeyType.ZAK;
            case FOUR:
                return FCService.KeyType.ZPK;
            case FIVE:
                return FCService.KeyType.CVK;
            case SIX:
                return FCService.KeyType.PVK;
            case SEVEN:
                return FCService.KeyType.VIPK;
            case EIGHT:
                return FCService.KeyType.DPMAK;
            case NINE:
                return FCService.KeyType.WWK;
            case "A":
                return FCService.KeyType.ZEK;
            case "B":
                return FCService.KeyType.MDKAC;
            case "C":
                return FCService.KeyType.MKENC;
            case "D":
                return FCService.KeyType.MKMAC;
            case "E":
                return FCService.KeyType.KMC;
            default:
                throw new IllegalArgumentException("Argument \"keyType\" is Illegal");
        }
    }

    /**
     * Only "1" (TripleDES) and "2" (SM4); the words "3DES" and "SM4" are not accepted here, unlike
     * in the length helpers below.
     */
    public static FCService.Algorithm switchAlgorithm(String algFlag){
        switch (algFlag) {
            case ONE:
                return FCService.Algorithm.TripleDES;
            case TWO:
                return FCService.Algorithm.SM4;
            default:
                throw new IllegalArgumentException("Argument \"algFlag\" is Illegal");
        }
    }

    public static FCService.KeyBits switchKeyBits(String keyLen){
        switch (keyLen) {
            case ONE:
                return FCService.KeyBits.BIT64;
            case TWO:
                return FCService.KeyBits.BIT128;
            case THREE:
                return FCService.KeyBits.BIT192;
            default:
                throw new IllegalArgumentException("Argument \"keyLen\" is Illegal");
        }
    }

    public static FCService.MACType switchMACType(String macFlag){
        switch (macFlag) {
            case ONE:
                return FCService.MACType.ANSI99;
            case TWO:
                return FCService.MACType.ANSI919;
            case THREE:
                return FCService.MACType.PBOC30;
            default:
                throw new IllegalArgumentException("Argument \"macFlag\" is Illegal");
        }
    }

    /**
     * PIN formats use two-digit codes with a leading zero; "1" alone is rejected.
     */
    public static FCService.PINBlockFormat switchPinFmt(String pinFmt){
        switch (pinFmt) {
            case "01":
                return FCService.PINBlockFormat.ANSI98withPAN;
            case "06":
                return FCService.PINBlockFormat.ANSI98withoutPAN;
            case "07":
                return FCService.PINBlockFormat.PBOC30;
            default:
                throw new IllegalArgumentException("Argument \"pinFmt\" is Illegal");
        }
    }

    /**
     * "X" and "S" match the prefixes keySwitch adds to key strings.
     */
    public static FCService.KeyScheme switchKeyScheme(String keyScheme){
        switch (keyScheme) {
            case "X":
                return FCService.KeyScheme.TDES_2;
            case "Y":
                return FCService.KeyScheme.TDES_3;
            case "Z":
                return FCService.KeyScheme.TDES_1;
            case "S":
                return FCService.KeyScheme.SM4;
            default:
                throw new IllegalArgumentException("Argument \"keyScheme\" is Illegal");
        }
    }

    public static FCService.AlgorithmPadding switchAlgorithmPadding(String padMode){
        switch (padMode) {
            case ZERO:
                return FCService.AlgorithmPadding.NOPadding;
            case ONE:
                return FCService.AlgorithmPadding.PKCS7Padding;
            default:
                throw new IllegalArgumentException("Argument \"padMode\" is Illegal");
        }
    }

    public static FCService.AlgorithmMode switchAlgorithmMode(String algMode){
        switch (algMode) {
            case ONE:
                return FCService.AlgorithmMode.ECB;
            case TWO:
                return FCService.AlgorithmMode.CBC;
            default:
                throw new IllegalArgumentException("Argument \"algMode\" is Illegal");
        }
    }

    /**
     * Reuses the Algorithm enum for hash choices.
     */
    public static FCService.Algorithm switchHashFormat(String hashFlag) {
        switch (hashFlag) {
            case ONE:
                return FCService.Algorithm.SHA1;
            case TWO:
                return FCService.Algorithm.MD5;
            case THREE:
                return FCService.Algorithm.SM3;
            default:
                throw new IllegalArgumentException("Argument \"hashFlag\" is Illegal");
        }
    }

    /**
     * Decodes two characters per byte. An odd trailing character is dropped: "0A1" gives one byte,
     * 0x0A. Null or empty input gives an empty array.
     */
    public static byte[] hexToBytes(String hexString) {
        if (null == hexString || hexString.isEmpty()) {
            return new byte[0];
        } else {
            byte[] ret = new byte[hexString.length() / 2];
            byte[] tmp = hexString.getBytes();
            for (int i = 0; i < ret.length; i++) {
                ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
            }
            return ret;
        }
    }

    /**
     * Each character is parsed as one hex digit, in either case, and a non-hex character throws
     * NumberFormatException. For "A5": 10 shifted left by 4 is 0xA0, and XOR with 5 gives 0xA5.
     */
    private static byte uniteBytes(byte src0, byte src1) {
        byte _b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        _b0 = (byte) (_b0 << 4);
        byte _b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        return (byte) (_b0 ^ _b1);
    }

    public static String byteToHex(byte[] bytes) {
        StringBuilder hexSB = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps negative bytes positive, and single digits get a leading zero, so
            // {0x0A, -1} gives "0aff" in lower case.
            String tmp = Integer.toHexString(b & 0XFF);
            if (tmp.length() == 1) {
                hexSB.append(0);
            }
            hexSB.append(tmp);
        }
        return hexSB.toString();
    }

    /**
     * Each char becomes its code in hex with no padding: "A" gives "41", but a tab gives only "9".
     */
    public static String stringToHex(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            str = str + Integer.toHexString(ch);
        }
        return str;
    }

    /**
     * Needs an even-length hex string; the bytes are then read in the platform default charset.
     */
    public static String hexToString(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (0xff & Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
        }
        return new String(b);
    }

    /**
     * 判断密码是否为弱密
     *
     * @return true : 弱密
     */
    public static boolean isWeakPIN(String pin) {

        // Null or empty counts as weak.
        if (pin == null || pin.isEmpty()) {
            return true;
        }

        byte[] bPIN = pin.getBytes();

        int pinLen = pin.length();

        // AAAAAA, 555555, 000000
        boolean hasDiffDigit = false;
        // Catches repeated characters such as "555555". A one-character PIN never enters the loop
        // and is weak.
        for (int i = 1; i < pinLen; i++) {
            if (bPIN[0] != bPIN[i]) {
                hasDiffDigit = true;
                break;
            }
        }
        if (!hasDiffDigit) {
            return true;
        }

        // 等差数列
        boolean hasUnevenStep = false;
        // Catches a constant step between neighbours, up or down: "13579" (step 2) and "654321"
        // (step -1) are weak. With two characters this loop never runs, so every two-character PIN
        // is weak.
        for (int i = 1; i < pinLen - 1; i++) {
            if ((bPIN[i + 1] - bPIN[i]) != (bPIN[1] - bPIN[0])) {
                hasUnevenStep = true;
                break;
            }
        }
        if (!hasUnevenStep) {
            return true;
        }
        return false;
    }

    /**
     * Duplicates across all arrays are removed, and the result order follows the HashSet, not the
     * input.
     */
    public static String[] mergeArrays(String[]... arrays) {
        Set<String> set = new HashSet<String>();
        for (String[] array : arrays) {
            set.addAll(Arrays.asList(array));
        }
        return set.toArray(new String[] {});
    }


    /**
     *
     * @param type 字母a代表判断pan,p代表判断PIN
     */
    public static boolean isNum(String s, String type) {
        // For type "a", a null or empty s is accepted before any pattern is tried. When type has
        // both "a" and "p", the PIN pattern wins because it is set last. A type with neither
        // returns false.
        String format = null;
        type = type.toLowerCase();
        if(type.contains("a")) {
            if(null ==s || s.isEmpty()) {
                return true;
            }
            format = "^\\d{12,19}$";
        }
        if(type.contains("p")) {
            format = "^\\d{4,12}$";
        }

        if (null == format) {
            return false;
        }

        Pattern pattern = Pattern.compile(format);
        Matcher matcher = pattern.matcher(s);
        return matcher.matches();
    }


    public static byte[] strToBytes(String str, int len) {
        // len is counted in chars, while the bytes come from the platform default charset.
        if (str != null && str.length() != len) {
            throw new IllegalArgumentException("string and length is not match");
        }
        return str.getBytes();
    }

    public static byte[] strToBytes(String str, String len) {
        return HSMUtils.strToBytes(str, Integer.parseInt(len));
    }

    public static byte[] hexToBytes(String hex, int len){
        // len is the decoded byte count, so "A5B6" needs len 2.
        byte[] bytes = hexToBytes(hex);
        if(len != bytes.length) {
            throw new IllegalArgumentException(String.format("%s length and input len is not match",hex));
        }
        return bytes;
    }

    public static byte[] hexToBytes(String hex, int len, int min) {
        // The bound is checked on the len argument, not on the hex string itself.
        if(len < min) {
            throw new IllegalArgumentException("hex length is error");
        }
        return HSMUtils.hexToBytes(hex, len);
    }

    public static byte[] hexToBytes(String hex, int len, int min, int max) {
        // Both bounds apply to the given len; the decoded length is then matched to len exactly.
        if(len < min || len > max) {
            throw new IllegalArgumentException("hex length is error");
        }
        return HSMUtils.hexToBytes(hex, len);
    }

    public static byte[] hexToBytes(String hex, String len){
        return hexToBytes(hex, Integer.parseInt(len));
    }

    public static byte[] hexToBytes(String hex, String len, int min, int max) {
        return HSMUtils.hexToBytes(hex, Integer.parseInt(len), min, max);
    }

    public static byte[] hexToBytes(String hex, String algFlag, boolean isIVOrPinBlock){
        // An IV or PIN block must decode to 8 bytes for 3DES and 16 for SM4. Other flags, or
        // false, decode without a length check. Flag words here are case-sensitive.
        if(isIVOrPinBlock) {
            if(ONE.equals(algFlag)||ALG_3DES.equals(algFlag)) {
                return hexToBytes(hex, BYTE_LENGTH_EIGHT);
            } else if(TWO.equals(algFlag) || ALG_SM4.equals(algFlag)) {
                return hexToBytes(hex, BYTE_LENGTH_SIXTEEN);
            }
        }
        return hexToBytes(hex);
    }

    public static byte[] hexToBytes(String hex, String algFlag, String algMode, boolean isIV){
        if(isIV) {
            // Only mode "2" or "CBC" (any case) takes an IV; any other mode returns null without
            // reading hex.
            if(!TWO.equals(algMode) && !ALG_MODE_CBC.equalsIgnoreCase(algMode)) {
                return null;
            }
            return hexToBytes(hex, algFlag, true);
        }
        return hexToBytes(hex);
    }

    public static int isMultiple(String dataLen, String algFlag){
        int len = Integer.parseInt(dataLen);
        // Returns the parsed length when it is a whole number of blocks: "24" with flag "1" gives
        // 24, while "24" with flag "2" throws. "0" passes, and an unknown flag always throws.
        if((ONE.equals(algFlag) || ALG_3DES.equalsIgnoreCase(algFlag)) && len % BYTE_LENGTH_EIGHT == 0) {
            return len;
        } else if((TWO.equals(algFlag) || ALG_SM4.equalsIgnoreCase(algFlag)) && len % BYTE_LENGTH_SIXTEEN == 0) {
            return len;
        } else {
            throw new IllegalArgumentException("dataLen is fault");
        }
    }

    public static int isMultiple(String dataLen, String algFlag, int min, int max) {
        int len = Integer.parseInt(dataLen);
        // The range is checked before the block multiple.
        if(len < min || len > max) {
            throw new IllegalArgumentException("dataLen is beyond");
        }
        return isMultiple(dataLen, algFlag);
    }

    /**
     * @param isHex 是否是hex形式的字符串
     */
    public static byte[] checkDvf(String dvfNum, String dvfFactor, boolean isHex){
        // Count "0" means no factor, whatever dvfFactor holds. Otherwise hex input is decoded,
        // where null gives an empty array, or raw input is turned into bytes.
        if(ZERO.equals(dvfNum)) {
            return new byte[0];
        } else {
            if(isHex) {
                return hexToBytes(dvfFactor);
            } else {
                if(null != dvfFactor) {
                    return dvfFactor.getBytes();
                } else {
                    throw new IllegalArgumentException("dvfNum and dvfFactor not match");
                }
            }
        }
    }

    public static int yesOrNo(int flag, String type) {
        type = type.toLowerCase();
        // Types starting with s, e, a or i accept 1 or 2; types starting with w accept 0 or 1. So
        // ("0", "winOpt") returns 0, while (0, "storeFlag") throws, as does every other type.
        if(type.startsWith("s") || type.startsWith("e") || type.startsWith("a") || type.startsWith("i")) {
            if(flag == 1 || flag == 2) {
                return flag;
            }
        } else if(type.startsWith("w")) {
            if(flag == 0 || flag == 1) {
                return flag;
            }
        }
        throw new IllegalArgumentException(String.format("%s: %s is fault",type,flag));
    }


    public static int yesOrNo(String flag, String type) {
        return yesOrNo(Integer.parseInt(flag),type);
    }

    /**
     * 功能描述: <br>
     * 根据算法设置首字符
     */
    public static String keySwitch(byte[] keyBates, String alg) {
        // Prefixes "S" for SM4 flags and "X" for 3DES flags; any other flag returns the bytes as
        // text with no prefix.
        if(TWO.equals(alg) || ALG_SM4.equals(alg)) {
            return "S" + new String(keyBates);
        } else if( ONE.equals(alg) || ALG_3DES.equals(alg)){
            return "X" + new String(keyBates);
        }
        return new String(keyBates);
    }


    /**
     *  功能描述: <br>
     *  补0
     * @param bit 补位后的长度
     */
    public static String paddingNum(String num, int bit) {
        // Left-pads with zeros to length bit: ("7", 3) gives "007". A longer string is returned
        // unchanged.
        if(num.length() < bit) {
            String head = "";
            for(int i = 0; i < bit - num.length(); i++) {
                head += "0";
            }
            num = head + num;
        }
        return num;
    }

}
