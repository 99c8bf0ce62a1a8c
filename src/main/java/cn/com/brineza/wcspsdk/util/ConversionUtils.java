/*
 * Converts between raw byte forms and several encodings: Base64, hex and UTF-8 text; SM2 public
 * keys, ciphertexts and signatures in their raw form, in GMT0009 DER form and in the
 * GMT0016/GMT0018 fixed-offset layouts; RSA public keys between a DER SEQUENCE of two INTEGERs and
 * the GMT0016/GMT0018 fixed layouts; and certificates and certificate requests to and from PEM
 * text. Each nested class is a static-only holder with a private constructor, and nothing here
 * keeps any state. In the SM2 public key, ciphertext and signature groups and in the RSA group,
 * each conversion first calls the matching check method and throws IllegalArgumentException when
 * it fails. It then rebuilds the bytes by fixed offsets or through Bouncy Castle ASN.1 objects.
 * The SM2 GMT0018 methods pass straight through to their GMT0016 counterparts, so the two share
 * one layout.
 */
package cn.com.brineza.wcspsdk.util;

import cn.com.brineza.wcspsdk.impl.base.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 编码转换工具类,所有转码操作都调用此类中定义的静态方法完成.
 */
public final class ConversionUtils {

    /**
     * Only static members exist, so the constructor is private and the class cannot be
     * instantiated.
     */
    private ConversionUtils() {

    }

    /**
     * Thin wrappers over Bouncy Castle encoders and the JDK UTF-8 charset, for plain byte-to-text
     * conversion with no format checks of their own.
     */
    public static final class Data {

        /**
         * 将原始离散数据转换为base64编码字符串.
         *
         * @param data 原始离散数据
         * @return base64编码字符串
         */
        public static String toBase64String(byte[] data) {
            // The output is standard Base64 with padding, for example the three bytes 0x01 0x02
            // 0x03 become "AQID".
            return Base64.toBase64String(data);
        }

        /**
         * 将base64编码字符串转换为原始离散数据.
         *
         * @param data base64编码字符串
         * @return 原始离散数据
         */
        public static byte[] fromBase64String(String data) {
            // Malformed input is left to the Bouncy Castle decoder, which throws rather than
            // returning partial data.
            return Base64.decode(data);
        }

        /**
         * 将原始离散数据转换为小写16进制字符串.
         *
         * @param data 原始离散数据
         * @return 小写16进制字符串
         */
        public static String toHexString(byte[] data) {
            // Each byte becomes two lowercase hex digits, so a 32-byte hash turns into a
            // 64-character string.
            return Hex.toHexString(data);
        }

        /**
         * 将小写16进制字符串转换为原始离散数据.
         *
         * @param data 小写16进制字符串
         * @return 原始离散数据
         */
        public static byte[] fromHexString(String data) {
            // The string needs an even number of hex digits; decoding of odd or non-hex input is
            // left to the Bouncy Castle decoder.
            return Hex.decode(data);
        }

        /**
         * 将UTF8编码的原始离散数据转换为字符串.
         *
         * @param data UTF8编码的原始离散数据
         * @return 字符串
         */
        public static String toUTF8String(byte[] data) {
            // Bytes that are not valid UTF-8 are replaced by the JDK decoder rather than rejected,
            // so this never throws for malformed input.
            return new String(data, StandardCharsets.UTF_8);
        }

        /**
         * 将字符串转换为UTF8编码的原始离散数据.
         *
         * @param data 字符串
         * @return UTF8编码的原始离散数据
         */
        public static byte[] fromUTF8String(String data) {
            // A null argument throws NullPointerException here, since getBytes is called on it
            // directly.
            return data.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Private so the holder cannot be instantiated.
         */
        private Data() {

        }
    }

    /**
     * Raw SM2 public key form here is one leading byte followed by 32-byte X and 32-byte Y, as
     * fromGMT0016 rebuilds it with the leading byte 4; every other form is converted to and from
     * this one.
     */
    public static final class SM2PublicKeyData {

        /**
         * 判断指定参数是否是合法的SM2公钥数据.
         *
         * @param publicKeyData 合法的SM2公钥数据
         * @return 当且仅当指定参数是合法的SM2公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean check(byte[] publicKeyData) {
            // Validity is left entirely to the shared 256-bit EC point check, and every conversion
            // into another format calls this first.
            return Utils.checkECPoint(256, publicKeyData);
        }

        /**
         * 判断指定参数是否是合法的GMT0009标准下的SM2公钥数据.
         *
         * @param publicKeyDataGMT0009 GMT0009标准下的SM2公钥数据
         * @return 当且仅当指定参数是合法的GMT0009标准下的SM2公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0009(byte[] publicKeyDataGMT0009) {
            // A one-element array stands in for an in/out offset, so the DER helper can move the
            // position forward as it reads.
            int[] pOffset = {0};
            // The value returned is compared with the whole array length, so only a single BIT
            // STRING (tag 0x03) spanning the entire input passes.
            int length = Utils.checkDERTag(0x03, publicKeyDataGMT0009, pOffset);
            // A value below 3 counts as rejected, which also covers a wrong tag; any trailing
            // bytes after the BIT STRING also fail. The point inside is not checked here, and
            // fromGMT0009 does that afterwards.
            if (length < 3 || publicKeyDataGMT0009.length != length) {
                return false;
            }
            return true;
        }

        /**
         * 将合法的SM2公钥数据转换为GMT0009标准下的SM2公钥数据.
         *
         * @param publicKeyData 合法的SM2公钥数据
         * @return GMT0009标准下的SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2公钥数据时抛出该异常
         */
        public static byte[] toGMT0009(byte[] publicKeyData) {
            // The point is validated before encoding so that only a proper raw key ever gets
            // wrapped.
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }
            try {
                // The raw key becomes the content of a DER BIT STRING with zero unused bits, e.g.
                // 65 key bytes give 03 42 00 followed by the key.
                return new DERBitString(publicKeyData).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                // Encoding an in-memory DER object raises no real IO error, so a checked
                // IOException is turned into an unchecked one.
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * 将合法的GMT0009标准下的SM2公钥数据转换为SM2公钥数据.
         *
         * @param publicKeyDataGMT0009 合法的GMT0009标准下的SM2公钥数据
         * @return SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0009标准下的SM2公钥数据时抛出该异常
         */
        public static byte[] fromGMT0009(byte[] publicKeyDataGMT0009) {
            // The envelope check runs first; it only confirms the BIT STRING framing.
            if (!checkGMT0009(publicKeyDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0009\" is illegal");
            }
            // getBytes returns the bit string contents without the unused-bits byte, which is the
            // raw key candidate.
            byte[] publicKeyData = DERBitString.getInstance(publicKeyDataGMT0009).getBytes();
            //此处需要判定公钥合法性
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Illegal public key");
            }
            return publicKeyData;
        }

        /**
         * 判断指定参数是否是合法的GMT0016标准下的SM2公钥数据.
         *
         * @param publicKeyDataGMT0016 GMT0016标准下的SM2公钥数据
         * @return 当且仅当指定参数是合法的GMT0016标准下的SM2公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0016(byte[] publicKeyDataGMT0016) {
            // Accepts exactly 132 bytes: a 4-byte bit count of 256 read in either byte order, then
            // zeros at offsets 4-35 and 68-99, the two reserved areas in front of X and Y. The X
            // and Y values themselves are not checked.
            if (132 == publicKeyDataGMT0016.length
                    && (256 == Utils.byteArrayToIntB(publicKeyDataGMT0016)
                    || 256 == Utils.byteArrayToIntL(publicKeyDataGMT0016))
                    && Utils.arrayEquals(publicKeyDataGMT0016, 4, 32, (byte) 0x00)
                    && Utils.arrayEquals(publicKeyDataGMT0016, 68, 32, (byte) 0x00)) {
                return true;
            }
            return false;
        }

        /**
         * 将合法的SM2公钥数据转换为GMT0016标准下的SM2公钥数据.
         *
         * @param publicKeyData 合法的SM2公钥数据
         * @return GMT0016标准下的SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2公钥数据时抛出该异常
         */
        public static byte[] toGMT0016(byte[] publicKeyData) {
            // A bad point is rejected up front, because the copies below read fixed offsets 1 to
            // 64 of the input.
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }
            //4Bytes BitCount 256,32Bytes Reserved,32Bytes X,32Bytes Reserved,32Bytes Y
            byte[] publicKeyDataGMT0016 = new byte[4 + 32 + 32 + 32 + 32];
            // The bit count 256 is written big-endian, even though checkGMT0016 also accepts it
            // little-endian.
            System.arraycopy(Utils.intToByteArrayB(256), 0, publicKeyDataGMT0016, 0, 4);
            // X (raw bytes 1-32) goes to offset 36, right after the count and the first 32-byte
            // reserved area, which stays zero from the array allocation.
            System.arraycopy(publicKeyData, 1, publicKeyDataGMT0016, 4 + 32, 32);
            // Y (raw bytes 33-64) goes to offset 100, after the second zero reserved area at
            // 68-99.
            System.arraycopy(publicKeyData, 1 + 32, publicKeyDataGMT0016, 4 + 32 + 32 + 32, 32);
            return publicKeyDataGMT0016;
        }

        /**
         * 将合法的GMT0016标准下的SM2公钥数据转换为SM2公钥数据.
         *
         * @param publicKeyDataGMT0016 合法的GMT0016标准下的SM2公钥数据
         * @return SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0016标准下的SM2公钥数据时抛出该异常
         */
        public static byte[] fromGMT0016(byte[] publicKeyDataGMT0016) {
            // The layout check runs first so that the fixed-offset copies below cannot read
            // outside a 132-byte array.
            if (!checkGMT0016(publicKeyDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0016\" is illegal");
            }
            // The result is 65 bytes: one prefix byte plus X and Y.
            byte[] publicKeyData = new byte[1 + 32 + 32];
            // The prefix 4 marks an uncompressed point, matching the leading byte that toGMT0016
            // skips.
            publicKeyData[0] = 4;
            // X sits at offset 36, after the 4-byte count and 32 reserved bytes.
            System.arraycopy(publicKeyDataGMT0016, 4 + 32, publicKeyData, 1, 32);
            // Y sits at offset 100; the result is not run through check, so only the layout has
            // been verified.
            System.arraycopy(publicKeyDataGMT0016, 4 + 32 + 32 + 32, publicKeyData, 1 + 32, 32);
            return publicKeyData;
        }

        /**
         * 判断指定参数是否是合法的GMT0018标准下的SM2公钥数据.
         *
         * @param publicKeyDataGMT0018 GMT0018标准下的SM2公钥数据
         * @return 当且仅当指定参数是合法的GMT0018标准下的SM2公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0018(byte[] publicKeyDataGMT0018) {
            // GMT0018 uses the same 132-byte layout, so the GMT0016 check is reused unchanged.
            return checkGMT0016(publicKeyDataGMT0018);
        }

        /**
         * 将合法的SM2公钥数据转换为GMT0018标准下的SM2公钥数据.
         *
         * @param publicKeyData 合法的SM2公钥数据
         * @return GMT0018标准下的SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2公钥数据时抛出该异常
         */
        public static byte[] toGMT0018(byte[] publicKeyData) {
            // Produces the same 132-byte layout as toGMT0016, bit count 256 included.
            return toGMT0016(publicKeyData);
        }

        /**
         * 将合法的GMT0018标准下的SM2公钥数据转换为SM2公钥数据.
         *
         * @param publicKeyDataGMT0018 合法的GMT0018标准下的SM2公钥数据
         * @return SM2公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0018标准下的SM2公钥数据时抛出该异常
         */
        public static byte[] fromGMT0018(byte[] publicKeyDataGMT0018) {
            // Delegates, so the same layout checks and IllegalArgumentException apply.
            return fromGMT0016(publicKeyDataGMT0018);
        }

        /**
         * Private so the holder cannot be instantiated.
         */
        private SM2PublicKeyData() {

        }
    }

    /**
     * Raw SM2 ciphertext form here is 04, X (32), Y (32), a 32-byte hash, then the encrypted data,
     * which toGMT0009 and toGMT0016 both slice at offsets 1, 33, 65 and 97.
     */
    public static final class SM2CipherData {

        /**
         * 判断指定参数是否是合法的SM2密文数据.
         *
         * @param cipherData 合法的SM2密文数据
         * @return 当且仅当指定参数是合法的SM2密文数据时返回{@code true},否则返回{@code false}
         */
        public static boolean check(byte[] cipherData) {
            // The shared EC point helper is run from offset 0, and the input passes only when its
            // result is above 32.
            return Utils.checkECPoint(256, cipherData, 0) > 32;
        }

        /**
         * 判断指定参数是否是合法的GMT0009标准下的SM2密文数据.
         *
         * @param cipherDataGMT0009 GMT0009标准下的SM2密文数据
         * @return 当且仅当指定参数是合法的GMT0009标准下的SM2密文数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0009(byte[] cipherDataGMT0009) {
            // A shared one-element offset lets each DER helper call continue where the previous
            // one stopped.
            int[] pOffset = {0};
            // The outer element must be a SEQUENCE (tag 0x30) whose encoded length equals the
            // whole array.
            int length = Utils.checkDERTag(0x30, cipherDataGMT0009, pOffset);
            if (length < 3 || cipherDataGMT0009.length != length) {
                return false;
            }
            // The four children must appear in this exact order: INTEGER X, INTEGER Y, OCTET
            // STRING hash, OCTET STRING ciphertext. Each call advances pOffset past one element.
            if (!Utils.checkDERElement(0x02, cipherDataGMT0009, pOffset)) {
                return false;
            }
            if (!Utils.checkDERElement(0x02, cipherDataGMT0009, pOffset)) {
                return false;
            }
            if (!Utils.checkDERElement(0x04, cipherDataGMT0009, pOffset)) {
                return false;
            }
            if (!Utils.checkDERElement(0x04, cipherDataGMT0009, pOffset)) {
                return false;
            }
            // After the four children the offset must land exactly on the end, so extra elements
            // or trailing bytes fail.
            if (cipherDataGMT0009.length != pOffset[0]) {
                return false;
            }
            return true;
        }

        /**
         * 将合法的SM2密文数据转换为GMT0009标准下的SM2密文数据.
         *
         * @param cipherData 合法的SM2密文数据
         * @return GMT0009标准下的SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2密文数据时抛出该异常
         */
        public static byte[] toGMT0009(byte[] cipherData) {
            // Validation comes first, since the slices below assume at least the 97-byte prefix.
            if (!check(cipherData)) {
                throw new IllegalArgumentException("Argument \"cipherData\" is illegal");
            }
            //优化List中初始Capacity
            ASN1EncodableVector vector = new ASN1EncodableVector(4);
            //BigInteger指定符号位为正,避免坐标被解析为负数
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherData, 1, 33))));
            // Y is likewise read as an unsigned 32-byte value, so a leading byte of 0x80 or above
            // still encodes as a positive INTEGER.
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherData, 33, 65))));
            // The 32-byte hash is kept as raw octets, not as a number.
            vector.add(new DEROctetString(Arrays.copyOfRange(cipherData, 65, 97)));
            // Everything after offset 97 is the ciphertext, so a 100-byte input yields a 3-byte
            // OCTET STRING.
            vector.add(new DEROctetString(Arrays.copyOfRange(cipherData, 97, cipherData.length)));
            try {
                // The DER encoding of the four-element SEQUENCE is the GMT0009 form that
                // checkGMT0009 accepts.
                return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                // In-memory encoding raises no real IO error, so the checked exception becomes
                // unchecked.
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * 将合法的GMT0009标准下的SM2密文数据转换为SM2密文数据.
         *
         * @param cipherDataGMT0009 合法的GMT0009标准下的SM2密文数据
         * @return SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0009标准下的SM2密文数据时抛出该异常
         */
        public static byte[] fromGMT0009(byte[] cipherDataGMT0009) {
            // The DER structure check runs first, so the casts on each child below match their
            // tags.
            if (!checkGMT0009(cipherDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"cipherDataGMT0009\" is illegal");
            }
            // The sequence is parsed again by Bouncy Castle to reach the child values.
            ASN1Sequence sequence = ASN1Sequence.getInstance(cipherDataGMT0009);
            // The size is rechecked on the parsed sequence before fixed indexes 0 to 3 are used.
            if (4 != sequence.size()) {
                throw new IllegalArgumentException("Malformed cipher");
            }
            // The ciphertext is read first because its length sets the output size.
            byte[] cipherText = DEROctetString.getInstance(sequence.getObjectAt(3)).getOctets();
            // An empty ciphertext is rejected, since the raw form needs at least one data byte
            // after the hash.
            if (cipherText.length < 1) {
                throw new IllegalArgumentException("Illegal cipher CipherText");
            }
            // The output is 97 fixed bytes plus the ciphertext, e.g. 3 data bytes give 100 bytes.
            byte[] cipherData = new byte[1 + 32 + 32 + 32 + cipherText.length];
            //设置X,Y坐标未压缩标识
            cipherData[0] = 4;
            //复制密文数据到指定位置
            System.arraycopy(cipherText, 0, cipherData, 1 + 32 + 32 + 32, cipherText.length);
            //复制X坐标数据到指定位置,位数向左补零
            if (Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue(),
                    cipherData, 1, 32) < 1) {
                throw new IllegalArgumentException("Illegal cipher X");
            }
            //复制Y坐标数据到指定位置,位数向左补零
            if (Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue(),
                    cipherData, 1 + 32, 32) < 1) {
                throw new IllegalArgumentException("Illegal cipher Y");
            }
            // Up to here the hash slot at 65-96 is still zero.
            byte[] hash = DEROctetString.getInstance(sequence.getObjectAt(2)).getOctets();
            // The hash must be exactly 32 bytes to fill its fixed slot; a longer or shorter OCTET
            // STRING is rejected rather than padded or cut.
            if (32 != hash.length) {
                throw new IllegalArgumentException("Illegal cipher HASH");
            }
            //复制哈希数据到指定位置
            System.arraycopy(hash, 0, cipherData, 1 + 32 + 32, 32);
            return cipherData;
        }

        /**
         * 判断指定参数是否是合法的GMT0016标准下的SM2密文数据.
         *
         * @param cipherDataGMT0016 GMT0016标准下的SM2密文数据
         * @return 当且仅当指定参数是合法的GMT0016标准下的SM2密文数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0016(byte[] cipherDataGMT0016) {
            // The data length is what remains after 164 fixed bytes: two 64-byte
            // reserved-plus-coordinate blocks, the 32-byte hash and a 4-byte length. For a
            // 167-byte input this gives 3.
            int cipherLength = cipherDataGMT0016.length - (32 + 32) - (32 + 32)
                    - 32 - 4;
            // At least one data byte is required, the reserved areas at 0-31 and 64-95 must be
            // zero, and the length field at offset 160 must equal the computed data length in
            // either byte order.
            if (cipherLength >= 1
                    && Utils.arrayEquals(cipherDataGMT0016, 0, 32, (byte) 0x00)
                    && Utils.arrayEquals(cipherDataGMT0016, 64, 32, (byte) 0x00)
                    && (Utils.byteArrayToIntB(cipherDataGMT0016, 160) == cipherLength
                    || Utils.byteArrayToIntL(cipherDataGMT0016, 160) == cipherLength)) {
                return true;
            }
            return false;
        }

        /**
         * 将合法的SM2密文数据转换为GMT0016标准下的SM2密文数据.
         *
         * @param cipherData 合法的SM2密文数据
         * @return GMT0016标准下的SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2密文数据时抛出该异常
         */
        public static byte[] toGMT0016(byte[] cipherData) {
            // The point check runs first, so the fixed offsets below fall inside the input.
            if (!check(cipherData)) {
                throw new IllegalArgumentException("Argument \"cipherData\" is illegal");
            }
            //32Bytes Reserved,32Bytes X,32Bytes Reserved,32Bytes Y,32Bytes Hash,4Bytes Cipher Length,N Bytes Cipher
            int dataLength = cipherData.length - 1 - 32 - 32 - 32;
            // Size is 164 fixed bytes plus the data, e.g. a 100-byte raw input gives dataLength 3
            // and 167 bytes out; both reserved areas stay zero.
            byte[] cipherDataGMT0016 = new byte[32 + 32 + 32 + 32 + 32 + 4 + dataLength];
            // X moves from raw offset 1 to 32, after the first reserved block.
            System.arraycopy(cipherData, 1, cipherDataGMT0016, 32, 32);
            System.arraycopy(cipherData, 1 + 32, cipherDataGMT0016, 32 + 32 + 32, 32);
            System.arraycopy(cipherData, 1 + 32 + 32, cipherDataGMT0016, 32 + 32 + 32 + 32, 32);
            // The length is written big-endian at offset 160, e.g. 3 becomes 00 00 00 03.
            System.arraycopy(Utils.intToByteArrayB(dataLength), 0, cipherDataGMT0016, 32 + 32 + 32 + 32 + 32, 4);
            // The encrypted data starts at offset 164 right after the length field.
            System.arraycopy(cipherData, 1 + 32 + 32 + 32, cipherDataGMT0016, 32 + 32 + 32 + 32 + 32 + 4, dataLength);
            return cipherDataGMT0016;
        }

        /**
         * 将合法的GMT0016标准下的SM2密文数据转换为SM2密文数据.
         *
         * @param cipherDataGMT0016 合法的GMT0016标准下的SM2密文数据
         * @return SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0016标准下的SM2密文数据时抛出该异常
         */
        public static byte[] fromGMT0016(byte[] cipherDataGMT0016) {
            // The layout check confirms the length field before any copying is done.
            if (!checkGMT0016(cipherDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"cipherDataGMT0016\" is illegal");
            }
            // The data length is taken from the array size, not from the stored field;
            // checkGMT0016 has already made the two agree.
            int dataLength = cipherDataGMT0016.length - (32 + 32) - (32 + 32)
                    - 32 - 4;
            // The raw form is 97 fixed bytes plus the data, with the leading byte set to 4 next.
            byte[] cipherData = new byte[1 + 32 + 32 + 32 + dataLength];
            cipherData[0] = 4;
            System.arraycopy(cipherDataGMT0016, 32, cipherData, 1, 32);
            System.arraycopy(cipherDataGMT0016, 32 + 32 + 32, cipherData, 1 + 32, 32);
            System.arraycopy(cipherDataGMT0016, 32 + 32 + 32 + 32, cipherData, 1 + 32 + 32, 32);
            // Copying the data from offset 164 into raw offset 97 completes the inverse of
            // toGMT0016.
            System.arraycopy(cipherDataGMT0016, 32 + 32 + 32 + 32 + 32 + 4,
                    cipherData, 1 + 32 + 32 + 32, dataLength);
            return cipherData;
        }

        /**
         * 判断指定参数是否是合法的GMT0018标准下的SM2密文数据.
         *
         * @param cipherDataGMT0018 GMT0018标准下的SM2密文数据
         * @return 当且仅当指定参数是合法的GMT0018标准下的SM2密文数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0018(byte[] cipherDataGMT0018) {
            // GMT0018 ciphertext uses the same layout, so validation is shared.
            return checkGMT0016(cipherDataGMT0018);
        }

        /**
         * 将合法的SM2密文数据转换为GMT0018标准下的SM2密文数据.
         *
         * @param cipherData 合法的SM2密文数据
         * @return GMT0018标准下的SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2密文数据时抛出该异常
         */
        public static byte[] toGMT0018(byte[] cipherData) {
            // Output is byte-for-byte what toGMT0016 produces.
            return toGMT0016(cipherData);
        }

        /**
         * 将合法的GMT0018标准下的SM2密文数据转换为SM2密文数据.
         *
         * @param cipherDataGMT0018 合法的GMT0018标准下的SM2密文数据
         * @return SM2密文数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0018标准下的SM2密文数据时抛出该异常
         */
        public static byte[] fromGMT0018(byte[] cipherDataGMT0018) {
            // Shares the GMT0016 parsing and its exceptions.
            return fromGMT0016(cipherDataGMT0018);
        }

        /**
         * Private so the holder cannot be instantiated.
         */
        private SM2CipherData() {

        }
    }

    /**
     * Raw SM2 signature form here is 64 bytes, R then S, each a 32-byte unsigned big-endian value.
     */
    public static final class SM2SignatureData {

        /**
         * 判断指定参数是否是合法的SM2签名数据.
         *
         * @param signatureData 合法的SM2签名数据
         * @return 当且仅当指定参数是合法的SM2签名数据时返回{@code true},否则返回{@code false}
         */
        public static boolean check(byte[] signatureData) {
            //签名数据只校验是否是定长数据,不对数据内容具体值做校验
            if (64 != signatureData.length) {
                return false;
            }
            return true;
        }

        /**
         * 判断指定参数是否是合法的GMT0009标准下的SM2签名数据.
         *
         * @param signatureDataGMT0009 GMT0009标准下的SM2签名数据
         * @return 当且仅当指定参数是合法的GMT0009标准下的SM2签名数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0009(byte[] signatureDataGMT0009) {
            // The offset starts at zero and is advanced by each DER helper call below.
            int[] pOffset = {0};
            int length = Utils.checkDERTag(0x30, signatureDataGMT0009, pOffset);
            if (length < 3 || signatureDataGMT0009.length != length) {
                return false;
            }
            if (!Utils.checkDERElement(0x02, signatureDataGMT0009, pOffset)) {
                return false;
            }
            if (!Utils.checkDERElement(0x02, signatureDataGMT0009, pOffset)) {
                return false;
            }
            // Only a SEQUENCE of exactly two INTEGERs with no trailing bytes passes; the values
            // are range-checked later in fromGMT0009.
            if (signatureDataGMT0009.length != pOffset[0]) {
                return false;
            }
            return true;
        }

        /**
         * 将合法的SM2签名数据转换为GMT0009标准下的SM2签名数据.
         *
         * @param signatureData 合法的SM2签名数据
         * @return GMT0009标准下的SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2签名数据时抛出该异常
         */
        public static byte[] toGMT0009(byte[] signatureData) {
            // The length check runs first; the range checks on R and S follow below.
            if (!check(signatureData)) {
                throw new IllegalArgumentException("Argument \"signatureData\" is illegal");
            }
            //优化List中初始Capacity
            ASN1EncodableVector vector = new ASN1EncodableVector(2);
            // The order n of the sm2p256v1 curve bounds both halves of the signature.
            BigInteger n = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1).getN();
            // The first 32 bytes are read as an unsigned integer, so the sign bit of the top byte
            // is ignored.
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signatureData, 0, 32));
            //R必须小于SM2曲线阶n,否则认为这是非法的原始签名数据
            if (r.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature R value");
            }
            // ASN1Integer adds a leading zero byte where needed in DER, so R may encode as up to
            // 33 content bytes.
            vector.add(new ASN1Integer(r));
            // The last 32 bytes are S, read the same unsigned way as R.
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signatureData, 32, 64));
            //S必须小于SM2曲线阶n,否则认为这是非法的原始签名数据
            if (s.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature S value");
            }
            vector.add(new ASN1Integer(s));
            try {
                // The two-INTEGER SEQUENCE is what checkGMT0009 accepts on the way back.
                return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * 将合法的GMT0009标准下的SM2签名数据转换为SM2签名数据.
         *
         * @param signatureDataGMT0009 合法的GMT0009标准下的SM2签名数据
         * @return SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0009标准下的SM2签名数据时抛出该异常
         */
        public static byte[] fromGMT0009(byte[] signatureDataGMT0009) {
            // The structure is verified before parsing, so the children below are known to be
            // INTEGERs.
            if (!checkGMT0009(signatureDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"signatureDataGMT0009\" is illegal");
            }
            // Parsing again gives access to the two INTEGER values.
            ASN1Sequence sequence = ASN1Sequence.getInstance(signatureDataGMT0009);
            if (2 != sequence.size()) {
                throw new IllegalArgumentException("Malformed signature");
            }
            // Both values are compared against the curve order before they are copied.
            BigInteger n = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1).getN();
            // The output starts zeroed, so short values stay left-padded with zeros when they are
            // copied right-aligned.
            byte[] signatureData = new byte[32 + 32];
            //R必须小于SM2曲线阶n
            BigInteger r = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
            if (r.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature R value");
            }
            //复制签名R到指定位置,位数向左补零
            if (Utils.copyBigIntegerToByteArray(r, signatureData, 0, 32) < 1) {
                throw new IllegalArgumentException("Illegal signature R");
            }
            //S必须小于SM2曲线阶n
            BigInteger s = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
            if (s.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature S value");
            }
            //复制签名S到指定位置,位数向左补零
            if (Utils.copyBigIntegerToByteArray(s, signatureData, 32, 32) < 1) {
                throw new IllegalArgumentException("Illegal signature S");
            }
            // Layout is R at 0-31 and S at 32-63, the same form that toGMT0009 reads.
            return signatureData;
        }

        /**
         * 判断指定参数是否是合法的GMT0016标准下的SM2签名数据.
         *
         * @param signatureDataGMT0016 GMT0016标准下的SM2签名数据
         * @return 当且仅当指定参数是合法的GMT0016标准下的SM2签名数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0016(byte[] signatureDataGMT0016) {
            // Accepts exactly 128 bytes whose reserved areas at 0-31 and 64-95 are zero. R and S
            // at 32 and 96 are not range-checked.
            if (128 == signatureDataGMT0016.length
                    && Utils.arrayEquals(signatureDataGMT0016, 0, 32, (byte) 0x00)
                    && Utils.arrayEquals(signatureDataGMT0016, 64, 32, (byte) 0x00)) {
                return true;
            }
            return false;
        }

        /**
         * 将合法的SM2签名数据转换为GMT0016标准下的SM2签名数据.
         *
         * @param signatureData 合法的SM2签名数据
         * @return GMT0016标准下的SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2签名数据时抛出该异常
         */
        public static byte[] toGMT0016(byte[] signatureData) {
            // Only the 64-byte length is verified here; R and S are not compared against the curve
            // order.
            if (!check(signatureData)) {
                throw new IllegalArgumentException("Argument \"signatureData\" is illegal");
            }
            //32Bytes Reserved,32Bytes R,32Bytes Reserved,32Bytes S
            byte[] signatureDataGMT0016 = new byte[32 + 32 + 32 + 32];
            // R goes to offset 32, after the first zero reserved block.
            System.arraycopy(signatureData, 0, signatureDataGMT0016, 32, 32);
            // S goes to offset 96, after the second zero reserved block.
            System.arraycopy(signatureData, 32, signatureDataGMT0016, 32 + 32 + 32, 32);
            return signatureDataGMT0016;
        }

        /**
         * 将合法的GMT0016标准下的SM2签名数据转换为SM2签名数据.
         *
         * @param signatureDataGMT0016 合法的GMT0016标准下的SM2签名数据
         * @return SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0016标准下的SM2签名数据时抛出该异常
         */
        public static byte[] fromGMT0016(byte[] signatureDataGMT0016) {
            // The layout check guarantees 128 bytes before copying from offsets 32 and 96.
            if (!checkGMT0016(signatureDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"signatureDataGMT0016\" is illegal");
            }
            byte[] signatureData = new byte[32 + 32];
            // Copies R from offset 32; the next copy takes S from offset 96.
            System.arraycopy(signatureDataGMT0016, 32, signatureData, 0, 32);
            System.arraycopy(signatureDataGMT0016, 32 + 32 + 32, signatureData, 32, 32);
            return signatureData;
        }

        /**
         * 判断指定参数是否是合法的GMT0018标准下的SM2签名数据.
         *
         * @param signatureDataGMT0018 GMT0018标准下的SM2签名数据
         * @return 当且仅当指定参数是合法的GMT0018标准下的SM2签名数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0018(byte[] signatureDataGMT0018) {
            // GMT0018 signatures use the same 128-byte layout.
            return checkGMT0016(signatureDataGMT0018);
        }

        /**
         * 将合法的SM2签名数据转换为GMT0018标准下的SM2签名数据.
         *
         * @param signatureData 合法的SM2签名数据
         * @return GMT0018标准下的SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的SM2签名数据时抛出该异常
         */
        public static byte[] toGMT0018(byte[] signatureData) {
            // Same output as the GMT0016 form.
            return toGMT0016(signatureData);
        }

        /**
         * 将合法的GMT0018标准下的SM2签名数据转换为SM2签名数据.
         *
         * @param signatureDataGMT0018 合法的GMT0018标准下的SM2签名数据
         * @return SM2签名数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0018标准下的SM2签名数据时抛出该异常
         */
        public static byte[] fromGMT0018(byte[] signatureDataGMT0018) {
            // Same parsing and exceptions as the GMT0016 form.
            return fromGMT0016(signatureDataGMT0018);
        }

        private SM2SignatureData() {

        }
    }

    public static final class SM2EnvelopedKeyPairData {

        /**
         * 判断指定参数是否是合法的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairData 合法的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static boolean check(byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * 判断指定参数是否是合法的GMT0009标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0009 GMT0009标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static boolean checkGMT0009(byte[] envelopedKeyPairDataGMT0009) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的SM2密钥对数字信封数据转换为GMT0009标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairData 合法的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] toGMT0009(byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的GMT0009标准下的SM2密钥对数字信封数据转换为SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0009 合法的GMT0009标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] fromGMT0009(byte[] envelopedKeyPairDataGMT0009) {
            throw new UnsupportedOperationException();
        }

        /**
         * 判断指定参数是否是合法的GMT0016标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0016 GMT0016标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static boolean checkGMT0016(byte[] envelopedKeyPairDataGMT0016) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的SM2密钥对数字信封数据转换为GMT0016标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairData 合法的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] toGMT0016(byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的GMT0016标准下的SM2密钥对数字信封数据转换为SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0016 合法的GMT0016标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] fromGMT0016(byte[] envelopedKeyPairDataGMT0016) {
            throw new UnsupportedOperationException();
        }

        /**
         * 判断指定参数是否是合法的GMT0018标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0018 GMT0018标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static boolean checkGMT0018(byte[] envelopedKeyPairDataGMT0018) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的SM2密钥对数字信封数据转换为GMT0018标准下的SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairData 合法的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] toGMT0018(byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * 将合法的GMT0018标准下的SM2密钥对数字信封数据转换为SM2密钥对数字信封数据.
         *
         * @param envelopedKeyPairDataGMT0018 合法的GMT0018标准下的SM2密钥对数字信封数据
         * @throws UnsupportedOperationException 暂不支持此操作,始终抛出该异常
         */
        public static byte[] fromGMT0018(byte[] envelopedKeyPairDataGMT0018) {
            throw new UnsupportedOperationException();
        }

        private SM2EnvelopedKeyPairData() {

        }
    }

    /**
     * Raw RSA public key form here is a DER SEQUENCE of modulus and public exponent INTEGERs; the
     * GMT0016 form is 268 bytes and the GMT0018 form 516 bytes, both with fixed offsets.
     */
    public static final class RSAPublicKeyData {

        /**
         * 判断指定参数是否是合法的RSA公钥数据.
         *
         * @param publicKeyData 合法的RSA公钥数据
         * @return 当且仅当指定参数是合法的RSA公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean check(byte[] publicKeyData) {
            // The shared offset is advanced past the SEQUENCE header and then past each INTEGER.
            int[] pOffset = {0};
            int length = Utils.checkDERTag(0x30, publicKeyData, pOffset);
            if (length < 3 || publicKeyData.length != length) {
                return false;
            }
            if (!Utils.checkDERElement(0x02, publicKeyData, pOffset)) {
                return false;
            }
            if (!Utils.checkDERElement(0x02, publicKeyData, pOffset)) {
                return false;
            }
            if (publicKeyData.length != pOffset[0]) {
                return false;
            }
            return true;
        }

        /**
         * 判断指定参数是否是合法的GMT0016标准下的RSA公钥数据.
         *
         * @param publicKeyDataGMT0016 GMT0016标准下的RSA公钥数据
         * @return 当且仅当指定参数是合法的GMT0016标准下的RSA公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0016(byte[] publicKeyDataGMT0016) {
            // Requires 268 bytes (4 header, 4 bit count, 256 modulus, 4 exponent) with a header of
            // 65536 read in either byte order.
            if (4 + 4 + 256 + 4 != publicKeyDataGMT0016.length
                    || (65536 != Utils.byteArrayToIntB(publicKeyDataGMT0016)
                    && 65536 != Utils.byteArrayToIntL(publicKeyDataGMT0016))) {
                return false;
            }
            //模位数只支持1024或2048
            int modulusBits = Utils.byteArrayToIntB(publicKeyDataGMT0016, 4);
            // The bit count is tried big-endian first and then little-endian; only 1024 or 2048
            // are accepted.
            if (2048 != modulusBits && 1024 != modulusBits) {
                modulusBits = Utils.byteArrayToIntL(publicKeyDataGMT0016, 4);
                if (2048 != modulusBits && 1024 != modulusBits) {
                    return false;
                }
            }
            //1024位模的高128字节必须为零
            if (1024 == modulusBits && !Utils.arrayEquals(publicKeyDataGMT0016, 4 + 4, 128, (byte) 0x00)) {
                return false;
            }
            // The exponent at offset 264 must be 65537 or 3 in either byte order.
            int publicExponent = Utils.byteArrayToIntB(publicKeyDataGMT0016, 4 + 4 + 256);
            if (65537 != publicExponent && 3 != publicExponent) {
                publicExponent = Utils.byteArrayToIntL(publicKeyDataGMT0016, 4 + 4 + 256);
                if (65537 != publicExponent && 3 != publicExponent) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 将合法的RSA公钥数据转换为GMT0016标准下的RSA公钥数据.
         *
         * @param publicKeyData 合法的RSA公钥数据
         * @return GMT0016标准下的RSA公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的RSA公钥数据时抛出该异常
         */
        public static byte[] toGMT0016(byte[] publicKeyData) {
            // The DER structure is checked first so that the INTEGER casts below hold.
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }
            //4Bytes Header 65536,4Bytes BitCount,256Bytes Modulus Big-Endian,4Bytes Public Exponent Big-Endian
            ASN1Sequence sequence = ASN1Sequence.getInstance(publicKeyData);
            if (2 != sequence.size()) {
                throw new IllegalArgumentException("Malformed publicKey");
            }
            // The output is 268 bytes, starting zeroed so that a short modulus is left-padded.
            byte[] publicKeyDataGMT0016 = new byte[4 + 4 + 256 + 4];
            //写入固定头部值65536
            System.arraycopy(Utils.intToByteArrayB(65536), 0, publicKeyDataGMT0016, 0, 4);
            //复制模(右对齐,左边补零)到指定位置
            int length = Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue(),
                    publicKeyDataGMT0016, 4 + 4, 256);
            // The returned value is used as the number of modulus bytes written; below 1 means the
            // copy failed.
            if (length < 1) {
                throw new IllegalArgumentException("Illegal modulus");
            }
            //设置模位数
            if (length <= 128) {
                System.arraycopy(Utils.intToByteArrayB(1024), 0, publicKeyDataGMT0016, 4, 4);
            } else {
                System.arraycopy(Utils.intToByteArrayB(2048), 0, publicKeyDataGMT0016, 4, 4);
            }
            //复制传入公钥幂指数到指定位置(右对齐)
            if (Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue(), publicKeyDataGMT0016, 4 + 4 + 256, 4) < 1) {
                // A copy result below 1 means the exponent did not fit in its 4-byte slot.
                throw new IllegalArgumentException("Illegal publicExponent");
            }
            //公钥幂指数只支持65537或3,即[00 01 00 01],[00 00 00 03]
            if (!Utils.arrayEquals(publicKeyDataGMT0016, 4 + 4 + 256, new byte[]{0x00, 0x01, 0x00, 0x01}, 0, 4)
                    && !Utils.arrayEquals(publicKeyDataGMT0016, 4 + 4 + 256, new byte[]{0x00, 0x00, 0x00, 0x03}, 0, 4)) {
                // Only 65537 (00 01 00 01) or 3 (00 00 00 03) is accepted; any other exponent
                // fails here after the copy.
                throw new IllegalArgumentException("Illegal publicExponent");
            }
            return publicKeyDataGMT0016;
        }

        /**
         * 将合法的GMT0016标准下的RSA公钥数据转换为RSA公钥数据.
         *
         * @param publicKeyDataGMT0016 合法的GMT0016标准下的RSA公钥数据
         * @return RSA公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0016标准下的RSA公钥数据时抛出该异常
         */
        public static byte[] fromGMT0016(byte[] publicKeyDataGMT0016) {
            // The layout check runs first, so both fields below sit at known offsets.
            if (!checkGMT0016(publicKeyDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0016\" is illegal");
            }
            //优化List中初始Capacity
            ASN1EncodableVector vector = new ASN1EncodableVector(2);
            //注意BigInteger采用大端法编码,默认补码,为正数时首字节需占位
            BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(publicKeyDataGMT0016, 4 + 4, 4 + 4 + 256));
            // The full 256-byte slot is read as one unsigned value, so a 1024-bit modulus with
            // zeroed high bytes comes out as a 1024-bit integer.
            vector.add(new ASN1Integer(modulus));
            //注意BigInteger采用大端法编码,默认补码,为正数时首字节需占位
            BigInteger publicExponent = new BigInteger(1, Arrays.copyOfRange(publicKeyDataGMT0016, 4 + 4 + 256, 4 + 4 + 256 + 4));
            // The exponent slot at 264-267 is read as an unsigned big-endian integer, e.g. 00 01
            // 00 01 gives 65537.
            vector.add(new ASN1Integer(publicExponent));
            try {
                // The result is a DER SEQUENCE of two INTEGERs, the same form that check accepts.
                return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * 判断指定参数是否是合法的GMT0018标准下的RSA公钥数据.
         *
         * @param publicKeyDataGMT0018 GMT0018标准下的RSA公钥数据
         * @return 当且仅当指定参数是合法的GMT0018标准下的RSA公钥数据时返回{@code true},否则返回{@code false}
         */
        public static boolean checkGMT0018(byte[] publicKeyDataGMT0018) {
            //4个字节Modulus位数+256个字节Modulus+252个字节填充+4个字节Public Exponent
            if (516 != publicKeyDataGMT0018.length) {
                // The fixed size is 516 bytes; any other length is rejected before any field is
                // read.
                return false;
            }
            //模位数只支持1024或2048
            int modulusBits = Utils.byteArrayToIntB(publicKeyDataGMT0018);
            // The bit count is read from offset 0 in either byte order, and must be 1024 or 2048.
            if (2048 != modulusBits && 1024 != modulusBits) {
                modulusBits = Utils.byteArrayToIntL(publicKeyDataGMT0018);
                if (2048 != modulusBits && 1024 != modulusBits) {
                    return false;
                }
            }
            //1024位模的高128字节必须为零
            if (1024 == modulusBits && !Utils.arrayEquals(publicKeyDataGMT0018, 4, 128, (byte) 0x00)) {
                return false;
            }
            // The 252 bytes in front of the exponent (offsets 260-511) must be zero, so the
            // exponent fits in its last 4 bytes.
            if (!Utils.arrayEquals(publicKeyDataGMT0018, 4 + 256, 252, (byte) 0x00)) {
                return false;
            }
            // The exponent at offset 512 must be 65537 or 3 in either byte order.
            int publicExponent = Utils.byteArrayToIntB(publicKeyDataGMT0018, 4 + 256 + 252);
            if (65537 != publicExponent && 3 != publicExponent) {
                publicExponent = Utils.byteArrayToIntL(publicKeyDataGMT0018, 4 + 256 + 252);
                if (65537 != publicExponent && 3 != publicExponent) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 将合法的RSA公钥数据转换为GMT0018标准下的RSA公钥数据.
         *
         * @param publicKeyData 合法的RSA公钥数据
         * @return GMT0018标准下的RSA公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的RSA公钥数据时抛出该异常
         */
        public static byte[] toGMT0018(byte[] publicKeyData) {
            // The DER structure is checked before the sequence is parsed.
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }
            // The two parsed INTEGERs are the modulus and then the exponent.
            ASN1Sequence sequence = ASN1Sequence.getInstance(publicKeyData);
            if (2 != sequence.size()) {
                throw new IllegalArgumentException("Malformed publicKey");
            }
            //4Bytes BitCount,256Bytes Modulus Big-Endian,256Bytes Public Exponent Big-Endian
            byte[] publicKeyDataGMT0018 = new byte[4 + 256 + 256];
            //复制模(右对齐,左边补零)到指定位置
            int length = Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue(),
                    publicKeyDataGMT0018, 4, 256);
            // A copy result below 1 means the modulus did not fit in 256 bytes.
            if (length < 1) {
                throw new IllegalArgumentException("Illegal modulus");
            }
            //设置模位数
            if (length <= 128) {
                System.arraycopy(Utils.intToByteArrayB(1024), 0, publicKeyDataGMT0018, 0, 4);
            } else {
                System.arraycopy(Utils.intToByteArrayB(2048), 0, publicKeyDataGMT0018, 0, 4);
            }
            //复制传入公钥幂指数到指定位置(右对齐,左边补零)
            if (Utils.copyBigIntegerToByteArray(ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue(), publicKeyDataGMT0018, 4 + 256, 256) < 1) {
                // The exponent is copied right-aligned into the 256-byte slot starting at offset
                // 260.
                throw new IllegalArgumentException("Illegal publicExponent");
            }
            // The leading 252 bytes of the exponent slot must stay zero, so the value has to fit
            // in its last 4 bytes; 65537 lands as 00 01 00 01 at offsets 512-515.
            if (!Utils.arrayEquals(publicKeyDataGMT0018, 4 + 256, 252, (byte) 0x00)) {
                throw new IllegalArgumentException("Illegal publicExponent");
            }
            //公钥幂指数只支持65537或3
            if (!Utils.arrayEquals(publicKeyDataGMT0018, 4 + 256 + 252, new byte[]{0x00, 0x01, 0x00, 0x01}, 0, 4)
                    && !Utils.arrayEquals(publicKeyDataGMT0018, 4 + 256 + 252, new byte[]{0x00, 0x00, 0x00, 0x03}, 0, 4)) {
                throw new IllegalArgumentException("Illegal publicExponent");
            }
            return publicKeyDataGMT0018;
        }

        /**
         * 将合法的GMT0018标准下的RSA公钥数据转换为RSA公钥数据.
         *
         * @param publicKeyDataGMT0018 合法的GMT0018标准下的RSA公钥数据
         * @return RSA公钥数据
         * @throws IllegalArgumentException 当且仅当执行此操作时指定参数不是合法的GMT0018标准下的RSA公钥数据时抛出该异常
         */
        public static byte[] fromGMT0018(byte[] publicKeyDataGMT0018) {
            // The layout check runs first, so the bit count, padding and exponent are known to be
            // in range.
            if (!checkGMT0018(publicKeyDataGMT0018)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0018\" is illegal");
            }
            //优化List中初始Capacity
            ASN1EncodableVector vector = new ASN1EncodableVector(2);
            //注意BigInteger采用大端法编码,默认补码,为正数时首字节需占位
            BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(publicKeyDataGMT0018, 4, 4 + 256));
            // The modulus is read from the 256-byte slot at offset 4 as an unsigned value.
            vector.add(new ASN1Integer(modulus));
            //注意BigInteger采用大端法编码,默认补码,为正数时首字节需占位
            BigInteger publicExponent = new BigInteger(1, Arrays.copyOfRange(publicKeyDataGMT0018, 4 + 256, 4 + 256 + 256));
            // The whole 256-byte exponent slot is read, but its leading 252 bytes are zero, so the
            // value equals the last 4 bytes.
            vector.add(new ASN1Integer(publicExponent));
            try {
                return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }
        private RSAPublicKeyData() {

        }
    }

    /**
     * Wraps certificate bytes as PEM blocks labelled CERTIFICATE and reads them back, rejecting
     * blocks with any other label.
     */
    public static final class CertData {

        /**
         * 将证书数据序列化为PEM代码(箭头模式).
         *
         * @param certData 证书数据
         * @param writer   PEM编码代码输出Writer
         * @throws IOException       执行此操作发生的IO异常
         * @throws RuntimeException  执行此操作发生的异常
         */
        public static void toPEM(byte[] certData, Writer writer) throws IOException {
            // The caller's Writer is wrapped and never closed here, so it stays open for further
            // output.
            PemWriter pemWriter = new PemWriter(writer);
            // PemWriter Base64-encodes the bytes between BEGIN/END CERTIFICATE lines.
            pemWriter.writeObject(new PemObject("CERTIFICATE", certData));
            // The flush pushes the buffered PEM text into the caller's Writer; without it the
            // output could remain in the wrapper's buffer.
            pemWriter.flush();
        }

        /**
         * 将证书PEM代码(箭头模式)反序列化为证书数据.
         *
         * @param reader PEM编码代码输入Reader
         * @return 证书数据
         * @throws IOException       执行此操作发生的IO异常
         * @throws RuntimeException  执行此操作发生的异常
         */
        public static byte[] fromPEM(Reader reader) throws IOException {
            // Only the first PEM block in the stream is read; anything after it is left unread.
            PemReader pemReader = new PemReader(reader);
            PemObject pemObject = pemReader.readPemObject();
            // A null result means the reader held no PEM block at all, which is reported as an
            // IOException.
            if (null == pemObject) {
                throw new IOException("Invalid PEM reader");
            }
            // Any label other than CERTIFICATE, such as a key block, is rejected.
            if (!pemObject.getType().equals("CERTIFICATE")) {
                throw new IOException("Invalid PEM object type");
            }
            // The content is the Base64-decoded DER, with no further check that it parses as a
            // certificate.
            return pemObject.getContent();
        }

        /**
         * 将证书PEM代码(箭头模式)反序列化为证书数据表(支持多个证书数据).
         *
         * @param reader PEM编码代码输入Reader
         * @return 证书数据表
         * @throws IOException       执行此操作发生的IO异常
         * @throws RuntimeException  执行此操作发生的异常
         */
        public static byte[][] fromPEMS(Reader reader) throws IOException {
            // Collects every CERTIFICATE block in order, for example a chain in one file.
            List<PemObject> list = new ArrayList<>();
            PemReader pemReader = new PemReader(reader);
            // The first block is mandatory and must be a certificate; otherwise an IOException is
            // thrown.
            PemObject pemObject = pemReader.readPemObject();
            if (null == pemObject) {
                throw new IOException("Invalid PEM reader");
            }
            if (!pemObject.getType().equals("CERTIFICATE")) {
                throw new IOException("Invalid PEM object type");
            }
            // The first certificate is added before the loop, which then reads the remaining
            // blocks.
            list.add(pemObject);
            // The loop ends when the reader returns null at the end of the stream.
            while (pemObject != null) {
                pemObject = pemReader.readPemObject();
                // Later blocks with other labels are skipped silently instead of failing.
                if (pemObject != null && pemObject.getType().equals("CERTIFICATE")) {
                    list.add(pemObject);
                }
            }
            // The list is copied into an array in read order, so the first certificate in the file
            // is at index 0.
            int size = list.size();
            byte[][] certs = new byte[size][];
            for (int i = 0; i < size; i++) {
                certs[i] = list.get(i).getContent();
            }
            return certs;
        }

        private CertData() {

        }
    }

    /**
     * Same PEM handling as the certificate holder, but with the CERTIFICATE REQUEST label and only
     * a single block.
     */
    public static final class CSRData {

        /**
         * 将证书请求数据序列化为PEM代码(箭头模式).
         *
         * @param csrData 证书请求数据
         * @param writer  PEM编码代码输出Writer
         * @throws IOException       执行此操作发生的IO异常
         * @throws RuntimeException  执行此操作发生的异常
         */
        public static void toPEM(byte[] csrData, Writer writer) throws IOException {
            // As with certificates, the Writer is flushed but not closed.
            PemWriter pemWriter = new PemWriter(writer);
            pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", csrData));
            pemWriter.flush();
        }

        /**
         * 将证书请求PEM代码(箭头模式)反序列化为证书请求数据.
         *
         * @param reader PEM编码代码输入Reader
         * @return 证书请求数据
         * @throws IOException       执行此操作发生的IO异常
         * @throws RuntimeException  执行此操作发生的异常
         */
        public static byte[] fromPEM(Reader reader) throws IOException {
            // Only the first PEM block is read, and an empty reader raises an IOException.
            PemReader pemReader = new PemReader(reader);
            PemObject pemObject = pemReader.readPemObject();
            if (null == pemObject) {
                throw new IOException("Invalid PEM reader");
            }
            // The label must be exactly CERTIFICATE REQUEST, so a NEW CERTIFICATE REQUEST header
            // is rejected.
            if (!pemObject.getType().equals("CERTIFICATE REQUEST")) {
                throw new IOException("Invalid PEM object type");
            }
            return pemObject.getContent();
        }

        private CSRData() {

        }
    }
}
