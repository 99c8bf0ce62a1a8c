package cn.com.brineza.wcspsdk.util;

import cn.com.brineza.wcspsdk.impl.base.Utils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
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
 * <p> Provide data conversion functions for Base64, HEX, PEM, GMT0009, GMT0016 and GMT0018. </p>
 */
public final class ConversionUtils {
    private ConversionUtils() {
    }

    /**
     * Reads the tag and length at pOffset[0] and returns the size of the whole element, header
     * plus content, or 0 if it does not fit. On success pOffset[0] moves past the header only, so
     * the caller can go on to walk the content. Long-form lengths of 1 to 4 bytes are accepted.
     * The indefinite form 0x80 is refused because it has 0 length bytes.
     */
    private static int checkDERTag(final int tag, final byte[] buf, final int[] pOffset) {
        int len;
        int value;
        int offset;
        offset = pOffset[0];
        if (tag != (buf[offset++])) {
            return 0;
        }
        len = buf[offset++] & 0xFF;
        if (len > 127) {
            value = len & 0x7F;
            // A 4-byte length whose first byte has the top bit set would shift into a negative
            // int, so it is refused along with 0 or more than 4 length bytes.
            if (value < 1 || value > 4 || 4 == value && buf[offset] < 0) {
                return 0;
            }
            len = 0;
            for (int i = 0; i < value; i++) {
                // Big-endian accumulation: 0x82 0x01 0x00 gives a length of 256.
                len = (len << 8) + (buf[offset++] & 0xFF);
            }
        }
        // Converts the content length into the total element size. For 30 81 90 the header is 3
        // bytes and the content 0x90 = 144 bytes, so the result is 147.
        len = offset - pOffset[0] + len;
        if (pOffset[0] + len > buf.length) {
            return 0;
        }
        // Unlike checkDERElement, this advances only past the tag and length, not past the
        // content.
        pOffset[0] = offset;
        return len;
    }

    /**
     * Same header parsing as checkDERTag, but on success pOffset[0] is moved past the whole
     * element. Only the tag and the length are checked; the content is never inspected.
     */
    private static boolean checkDERElement(final int tag, final byte[] buf, final int[] pOffset) {
        int len;
        int value;
        int offset;
        offset = pOffset[0];
        if (tag != (buf[offset++])) {
            return false;
        }
        len = buf[offset++] & 0xFF;
        if (len > 127) {
            value = len & 0x7F;
            if (value < 1 || value > 4 || 4 == value && buf[offset] < 0) {
                return false;
            }
            len = 0;
            for (int i = 0; i < value; i++) {
                len = (len << 8) + (buf[offset++] & 0xFF);
            }
        }
        len = offset - pOffset[0] + len;
        if (pOffset[0] + len > buf.length) {
            return false;
        }
        // Leaves pOffset[0] on the next sibling element so that calls can be chained to walk a
        // SEQUENCE.
        pOffset[0] += len;
        return true;
    }

    /**
     * <p> Provide data conversion functions for Base64, HEX and UTF8String. </p>
     */
    public static final class Data {
        private Data() {
        }

        /**
         * Convert data to Base64 string.
         *
         * @param data Data.
         * @return Base64 string.
         */
        public static String toBase64String(final byte[] data) {
            return Base64.toBase64String(data);
        }

        /**
         * Convert Base64 string to data.
         *
         * @param data Base64 string.
         * @return Data.
         */
        public static byte[] fromBase64String(final String data) {
            return Base64.decode(data);
        }

        /**
         * Convert data to hexadecimal string.
         *
         * @param data Data.
         * @return Hexadecimal string.
         */
        public static String toHexString(final byte[] data) {
            return Hex.toHexString(data);
        }

        /**
         * Convert hexadecimal string to data.
         *
         * @param data Hexadecimal string.
         * @return Data.
         */
        public static byte[] fromHexString(final String data) {
            return Hex.decode(data);
        }

        /**
         * Convert UTF8String data to string.
         *
         * @param data UTF8String data.
         * @return String.
         */
        public static String toUTF8String(final byte[] data) {
            // Malformed UTF-8 sequences are replaced with U+FFFD rather than causing an exception.
            return new String(data, StandardCharsets.UTF_8);
        }

        /**
         * Convert string to UTF8String data.
         *
         * @param data String.
         * @return UTF8String data.
         */
        public static byte[] fromUTF8String(final String data) {
            return data.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * <p> Provide data conversion functions for GMT0009, GMT0016 and GMT0018 of SM2 public key. </p>
     */
    public static final class SM2PublicKeyData {
        private SM2PublicKeyData() {
        }

        /**
         * Check SM2 public key data.
         *
         * @param publicKeyData SM2 public key data.
         * @return True if it is SM2 public key data, False otherwise.
         */
        public static boolean check(final byte[] publicKeyData) {
            // Raw form is the uncompressed point 0x04 || X(32) || Y(32), 65 bytes in all. Reading
            // index 0 means an empty array throws ArrayIndexOutOfBoundsException instead of
            // returning false.
            switch (publicKeyData[0]) {
                case 0x04:
                    if (65 != publicKeyData.length) {
                        return false;
                    }

                    return true;
                default:
                    return false;
            }
        }

        /**
         * Check SM2 public key GMT0009 data.
         *
         * @param publicKeyDataGMT0009 SM2 public key GMT0009 data.
         * @return True if it is SM2 public key GMT0009 data, False otherwise.
         */
        public static boolean checkGMT0009(final byte[] publicKeyDataGMT0009) {
            final int[] pOffset = new int[]{0};

            // Only the outer BIT STRING tag and its length are checked, and the element need not
            // fill the array. The point inside is verified by fromGMT0009 after decoding.
            if (!checkDERElement(0x03, publicKeyDataGMT0009, pOffset)) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 public key data to SM2 public key GMT0009 data.
         *
         * @param publicKeyData SM2 public key data.
         * @return SM2 public key GMT0009 data, or exception.
         */
        public static byte[] toGMT0009(final byte[] publicKeyData) {
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }

            try {
                // Encoded with zero unused bits: 03 42 00 followed by the 65 point bytes, 68 bytes
                // in total (0x42 = 66 = 1 pad byte + 65).
                return new DERBitString(publicKeyData).getEncoded("DER");
            } catch (final IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * Convert SM2 public key GMT0009 data to SM2 public key data.
         *
         * @param publicKeyDataGMT0009 SM2 public key GMT0009 data.
         * @return SM2 public key data, or exception.
         */
        public static byte[] fromGMT0009(final byte[] publicKeyDataGMT0009) {
            byte[] publicKeyData;

            if (!checkGMT0009(publicKeyDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0009\" is illegal");
            }

            publicKeyData = DERBitString.getInstance(publicKeyDataGMT0009).getOctets();
            // Needed because checkGMT0009 never looked at the content of the BIT STRING.
            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Illegal public key");
            }

            return publicKeyData;
        }

        /**
         * Check SM2 public key GMT0016 data.
         *
         * @param publicKeyDataGMT0016 SM2 public key GMT0016 data.
         * @return True if it is SM2 public key GMT0016 data, False otherwise.
         */
        public static boolean checkGMT0016(final byte[] publicKeyDataGMT0016) {
            // Layout is 132 bytes: a 4-byte bit length, then a 64-byte X field at offset 4 and a
            // 64-byte Y field at offset 68. Each coordinate sits right-aligned in its field.
            if (132 != publicKeyDataGMT0016.length) {
                return false;
            }

            // The bit length must be 0x100 = 256, accepted whether Utils.byteArrayToIntB or
            // Utils.byteArrayToIntL reads it that way.
            if (0x00_00_01_00 != Utils.byteArrayToIntB(publicKeyDataGMT0016) && 0x00_00_01_00 != Utils.byteArrayToIntL(publicKeyDataGMT0016)) {
                return false;
            }

            // The upper 32 bytes of each 64-byte coordinate field must be zero, since only 32-byte
            // coordinates fit the raw form.
            if (!Utils.arrayEquals(publicKeyDataGMT0016, 4, 32, (byte) 0x00)) {
                return false;
            }
            if (!Utils.arrayEquals(publicKeyDataGMT0016, 4 + 32 * 2, 32, (byte) 0x00)) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 public key data to SM2 public key GMT0016 data.
         *
         * @param publicKeyData SM2 public key data.
         * @return SM2 public key GMT0016 data.
         */
        public static byte[] toGMT0016(final byte[] publicKeyData) {
            byte[] publicKeyDataGMT0016;

            if (!check(publicKeyData)) {
                throw new IllegalArgumentException("Argument \"publicKeyData\" is illegal");
            }

            // A fresh array is zero-filled, which supplies the zero upper halves that checkGMT0016
            // requires.
            publicKeyDataGMT0016 = new byte[4 + 32 * 4];

            // Always written with Utils.intToByteArrayL, even though checkGMT0016 accepts either
            // reading of the field.
            System.arraycopy(Utils.intToByteArrayL(0x00_00_01_00), 0, publicKeyDataGMT0016, 0, 4);
            // X goes to offset 36 and Y to offset 100, the lower halves of their 64-byte fields.
            System.arraycopy(publicKeyData, 1, publicKeyDataGMT0016, 4 + 32 * 1, 32);
            System.arraycopy(publicKeyData, 1 + 32, publicKeyDataGMT0016, 4 + 32 * 3, 32);

            return publicKeyDataGMT0016;
        }

        /**
         * Convert SM2 public key GMT0016 data to SM2 public key data.
         *
         * @param publicKeyDataGMT0016 SM2 public key GMT0016 data.
         * @return SM2 public key data, or exception.
         */
        public static byte[] fromGMT0016(final byte[] publicKeyDataGMT0016) {
            byte[] publicKeyData;

            if (!checkGMT0016(publicKeyDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"publicKeyDataGMT0016\" is illegal");
            }

            publicKeyData = new byte[1 + 32 * 2];

            publicKeyData[0] = 0x04;
            System.arraycopy(publicKeyDataGMT0016, 4 + 32 * 1, publicKeyData, 1, 32);
            System.arraycopy(publicKeyDataGMT0016, 4 + 32 * 3, publicKeyData, 1 + 32, 32);

            return publicKeyData;
        }

        /**
         * Check SM2 public key GMT0018 data.
         *
         * @param publicKeyDataGMT0018 SM2 public key GMT0018 data.
         * @return True if it is SM2 public key GMT0018 data, False otherwise.
         */
        public static boolean checkGMT0018(final byte[] publicKeyDataGMT0018) {
            // GMT0018 uses the same byte layout as GMT0016, so every GMT0018 method delegates to
            // it.
            return checkGMT0016(publicKeyDataGMT0018);
        }

        /**
         * Convert SM2 public key data to SM2 public key GMT0018 data.
         *
         * @param publicKeyData SM2 public key data.
         * @return SM2 public key GMT0018 data, or exception.
         */
        public static byte[] toGMT0018(final byte[] publicKeyData) {
            return toGMT0016(publicKeyData);
        }

        /**
         * Convert SM2 public key GMT0018 data to SM2 public key data.
         *
         * @param publicKeyDataGMT0018 SM2 public key GMT0018 data.
         * @return SM2 public key data, or exception.
         */
        public static byte[] fromGMT0018(final byte[] publicKeyDataGMT0018) {
            return fromGMT0016(publicKeyDataGMT0018);
        }
    }

    /**
     * <p> Provide data conversion functions for GMT0009, GMT0016 and GMT0018 of SM2 cipher. </p>
     */
    public static final class SM2CipherData {
        private SM2CipherData() {
        }

        /**
         * Check SM2 cipher data.
         *
         * @param cipherData SM2 cipher data.
         * @return True if it is SM2 cipher data, False otherwise.
         */
        public static boolean check(final byte[] cipherData) {
            // Raw form is 0x04 || X(32) || Y(32) || hash(32) || ciphertext. The ciphertext must be
            // at least 1 byte, so the minimum length is 98. An empty array throws at index 0.
            switch (cipherData[0]) {
                case 0x04:
                    if (cipherData.length - 1 - 32 * 2 - 32 < 1) {
                        return false;
                    }

                    return true;
                default:
                    return false;
            }
        }

        /**
         * Check SM2 cipher GMT0009 data.
         *
         * @param cipherDataGMT0009 SM2 cipher GMT0009 data.
         * @return True if it is SM2 cipher GMT0009 data, False otherwise.
         */
        public static boolean checkGMT0009(final byte[] cipherDataGMT0009) {
            final int[] pOffset = new int[]{0};
            int cipherDataGMT0009Len;

            // The SEQUENCE must span exactly the whole array; a return of 0 (failure) is also
            // caught by the < 2 test.
            cipherDataGMT0009Len = checkDERTag(0x30, cipherDataGMT0009, pOffset);
            if (cipherDataGMT0009Len < 2 || cipherDataGMT0009.length != cipherDataGMT0009Len) {
                return false;
            }

            // Expected content, in order: INTEGER X, INTEGER Y, OCTET STRING hash, OCTET STRING
            // ciphertext, with nothing after it.
            if (!checkDERElement(0x02, cipherDataGMT0009, pOffset)) {
                return false;
            } else if (!checkDERElement(0x02, cipherDataGMT0009, pOffset)) {
                return false;
            } else if (!checkDERElement(0x04, cipherDataGMT0009, pOffset)) {
                return false;
            } else if (!checkDERElement(0x04, cipherDataGMT0009, pOffset)) {
                return false;
            } else if (cipherDataGMT0009.length != pOffset[0]) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 cipher data to SM2 cipher GMT0009 data.
         *
         * @param cipherData SM2 cipher data.
         * @return SM2 cipher GMT0009 data, or exception.
         */
        public static byte[] toGMT0009(final byte[] cipherData) {
            final ASN1EncodableVector vector;

            if (!check(cipherData)) {
                throw new IllegalArgumentException("Argument \"cipherData\" is illegal");
            }

            vector = new ASN1EncodableVector(4);
            // The signum of 1 reads each coordinate as unsigned. ASN1Integer then drops leading
            // zeros and adds a 0x00 sign byte when the top bit is set, so an encoded INTEGER may
            // be 1 to 33 bytes long.
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherData, 1, 1 + 32))));
            vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(cipherData, 1 + 32, 1 + 32 * 2))));
            // The hash comes before the ciphertext both in the raw form and in the SEQUENCE.
            vector.add(new DEROctetString(Arrays.copyOfRange(cipherData, 1 + 32 * 2, 1 + 32 * 2 + 32)));
            vector.add(new DEROctetString(Arrays.copyOfRange(cipherData, 1 + 32 * 2 + 32, cipherData.length)));

            try {
                return new DERSequence(vector).getEncoded("DER");
            } catch (final IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * Convert SM2 cipher GMT0009 data to SM2 cipher data.
         *
         * @param cipherDataGMT0009 SM2 cipher GMT0009 data.
         * @return SM2 cipher data, or exception.
         */
        public static byte[] fromGMT0009(final byte[] cipherDataGMT0009) {
            final ASN1Sequence sequence;
            byte[] cipherData;
            byte[] component;

            if (!checkGMT0009(cipherDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"cipherDataGMT0009\" is illegal");
            }

            sequence = ASN1Sequence.getInstance(cipherDataGMT0009);
            if (4 != sequence.size()) {
                throw new IllegalArgumentException("Malformed cipher");
            }
            component = DEROctetString.getInstance(sequence.getObjectAt(3)).getOctets();
            if (component.length < 1) {
                throw new IllegalArgumentException("Illegal cipher CipherText");
            }

            // The ciphertext starts at offset 97 (1 + 32 * 3). A 16-byte ciphertext gives 113
            // bytes in all. The zero fill pads coordinates that are shorter than 32 bytes.
            cipherData = new byte[1 + 32 * 3 + component.length];
            cipherData[0] = 0x04;
            System.arraycopy(component, 0, cipherData, 1 + 32 * 3, component.length);

            // toByteArray gives the minimal two's-complement form. A value of up to 32 bytes is
            // right-aligned in its 32-byte slot. A value of 31 bytes lands at offset 2.
            component = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue().toByteArray();
            if (component.length > 0 && component.length < 33) {
                System.arraycopy(component, 0, cipherData, 1 + 32 - component.length, component.length);
            } else if (component.length > 32 && Utils.arrayEquals(component, 0, component.length - 32, (byte) 0x00)) {
                System.arraycopy(component, component.length - 32, cipherData, 1, 32);
            } else {
                throw new IllegalArgumentException("Illegal cipher X");
            }

            component = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue().toByteArray();
            if (component.length > 0 && component.length < 33) {
                System.arraycopy(component, 0, cipherData, 1 + 32 * 2 - component.length, component.length);
            } else if (component.length > 32 && Utils.arrayEquals(component, 0, component.length - 32, (byte) 0x00)) {
                System.arraycopy(component, component.length - 32, cipherData, 1 + 32, 32);
            } else {
                throw new IllegalArgumentException("Illegal cipher Y");
            }

            component = DEROctetString.getInstance(sequence.getObjectAt(2)).getOctets();
            // Unlike the coordinates, the hash is not padded and must be exactly 32 bytes.
            if (32 != component.length) {
                throw new IllegalArgumentException("Illegal cipher HASH");
            }
            System.arraycopy(component, 0, cipherData, 1 + 32 * 2, 32);

            return cipherData;
        }

        /**
         * Check SM2 cipher GMT0016 data.
         *
         * @param cipherDataGMT0016 SM2 cipher GMT0016 data.
         * @return True if it is SM2 cipher GMT0016 data, False otherwise.
         */
        public static boolean checkGMT0016(final byte[] cipherDataGMT0016) {
            final int cipherDataLen;

            // Layout: X field at 0 (64 bytes), Y field at 64 (64 bytes), hash at 128 (32 bytes), a
            // 4-byte ciphertext length at 160, and the ciphertext from 164. A 16-byte ciphertext
            // gives 180 bytes in total.
            cipherDataLen = cipherDataGMT0016.length - 64 - 64 - 32 - 4;
            if (cipherDataLen < 1) {
                return false;
            }

            // The upper 32 bytes of the X and Y fields (offsets 0 and 64) must be zero, because
            // the coordinates sit right-aligned in them.
            if (!Utils.arrayEquals(cipherDataGMT0016, 0, 32, (byte) 0x00)) {
                return false;
            } else if (!Utils.arrayEquals(cipherDataGMT0016, 32 * 2, 32, (byte) 0x00)) {
                return false;
            } else if ((cipherDataLen != Utils.byteArrayToIntB(cipherDataGMT0016, 32 * 5)) && (cipherDataLen != Utils.byteArrayToIntL(cipherDataGMT0016, 32 * 5))) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 cipher data to SM2 cipher GMT0016 data.
         *
         * @param cipherData SM2 cipher data.
         * @return SM2 cipher GMT0016 data, or exception.
         */
        public static byte[] toGMT0016(final byte[] cipherData) {
            final int cipherDataLen;
            final byte[] cipherDataGMT0016;

            if (!check(cipherData)) {
                throw new IllegalArgumentException("Argument \"cipherData\" is illegal");
            }

            // check guarantees this is at least 1.
            cipherDataLen = cipherData.length - 1 - 32 * 2 - 32;
            cipherDataGMT0016 = new byte[32 * 5 + 4 + cipherDataLen];

            // X goes to offset 32, Y to 96, the hash to 128, the length to 160 and the ciphertext
            // to 164. The zero-filled array supplies the zero upper halves.
            System.arraycopy(cipherData, 1, cipherDataGMT0016, 32, 32);
            System.arraycopy(cipherData, 1 + 32, cipherDataGMT0016, 32 * 3, 32);
            System.arraycopy(cipherData, 1 + 32 * 2, cipherDataGMT0016, 32 * 4, 32);
            // Always written with Utils.intToByteArrayL, although checkGMT0016 accepts either
            // reading of the field.
            System.arraycopy(Utils.intToByteArrayL(cipherDataLen), 0, cipherDataGMT0016, 32 * 5, 4);
            System.arraycopy(cipherData, 1 + 32 * 2 + 32, cipherDataGMT0016, 32 * 5 + 4, cipherDataLen);

            return cipherDataGMT0016;
        }

        /**
         * Convert SM2 cipher GMT0016 data to SM2 cipher data.
         *
         * @param cipherDataGMT0016 SM2 cipher GMT0016 data.
         * @return SM2 cipher data, or exception.
         */
        public static byte[] fromGMT0016(final byte[] cipherDataGMT0016) {
            final int cipherDataLen;
            final byte[] cipherData;

            if (!checkGMT0016(cipherDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"cipherDataGMT0016\" is illegal");
            }

            // Same size derivation as checkGMT0016, which has already ensured it is at least 1.
            cipherDataLen = cipherDataGMT0016.length - 64 - 64 - 32 - 4;
            cipherData = new byte[1 + 32 * 2 + 32 + cipherDataLen];

            cipherData[0] = 0x04;
            System.arraycopy(cipherDataGMT0016, 32, cipherData, 1, 32);
            System.arraycopy(cipherDataGMT0016, 32 * 3, cipherData, 1 + 32, 32);
            System.arraycopy(cipherDataGMT0016, 32 * 4, cipherData, 1 + 32 * 2, 32);
            System.arraycopy(cipherDataGMT0016, 32 * 5 + 4, cipherData, 1 + 32 * 2 + 32, cipherDataLen);

            return cipherData;
        }

        /**
         * Check SM2 cipher GMT0018 data.
         *
         * @param cipherDataGMT0018 SM2 cipher GMT0018 data.
         * @return True if it is SM2 cipher GMT0018 data, False otherwise.
         */
        public static boolean checkGMT0018(final byte[] cipherDataGMT0018) {
            return checkGMT0016(cipherDataGMT0018);
        }

        /**
         * Convert SM2 cipher data to SM2 cipher GMT0018 data.
         *
         * @param cipherData SM2 cipher data.
         * @return SM2 cipher GMT0018 data, or exception.
         */
        public static byte[] toGMT0018(final byte[] cipherData) {
            return toGMT0016(cipherData);
        }

        /**
         * Convert SM2 cipher GMT0018 data to SM2 cipher data.
         *
         * @param cipherDataGMT0018 SM2 cipher GMT0018 data.
         * @return SM2 cipher data, or exception.
         */
        public static byte[] fromGMT0018(final byte[] cipherDataGMT0018) {
            return fromGMT0016(cipherDataGMT0018);
        }
    }

    /**
     * <p> Provide data conversion functions for GMT0009, GMT0016 and GMT0018 of SM2 signature. </p>
     */
    public static final class SM2SignatureData {
        private SM2SignatureData() {
        }

        /**
         * Check SM2 signature data.
         *
         * @param signatureData SM2 signature data.
         * @return True if it is SM2 signature data, False otherwise.
         */
        public static boolean check(final byte[] signatureData) {
            // Raw signature is r || s, each 32 bytes big-endian.
            if (32 * 2 != signatureData.length) {
                return false;
            }

            return true;
        }

        /**
         * Check SM2 signature GMT0009 data.
         *
         * @param signatureDataGMT0009 SM2 signature GMT0009 data.
         * @return True if it is SM2 signature GMT0009 data, False otherwise.
         */
        public static boolean checkGMT0009(final byte[] signatureDataGMT0009) {
            final int[] pOffset = new int[]{0};
            final int signatureDataGMT0009Len;

            // The SEQUENCE must span exactly the whole array and hold exactly two INTEGERs, r then
            // s.
            signatureDataGMT0009Len = checkDERTag(0x30, signatureDataGMT0009, pOffset);
            if (signatureDataGMT0009Len < 2 || signatureDataGMT0009.length != signatureDataGMT0009Len) {
                return false;
            }

            if (!checkDERElement(0x02, signatureDataGMT0009, pOffset)) {
                return false;
            } else if (!checkDERElement(0x02, signatureDataGMT0009, pOffset)) {
                return false;
            } else if (signatureDataGMT0009.length != pOffset[0]) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 signature data to SM2 signature GMT0009 data.
         *
         * @param signatureData SM2 signature data.
         * @return SM2 signature GMT0009 data, or exception.
         */
        public static byte[] toGMT0009(final byte[] signatureData) {
            final ASN1EncodableVector vector;
            final BigInteger n;

            if (!check(signatureData)) {
                throw new IllegalArgumentException("Argument \"signatureData\" is illegal");
            }

            vector = new ASN1EncodableVector(2);
            // r and s must each be below the order n of sm2p256v1. Values of n or above are
            // refused rather than encoded.
            n = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1).getN();
            // The signum of 1 reads the 32 bytes as unsigned, so a top bit that is set does not
            // give a negative value.
            BigInteger r = new BigInteger(1, Arrays.copyOfRange(signatureData, 0, 32));
            if (r.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature R value");
            }
            vector.add(new ASN1Integer(r));
            BigInteger s = new BigInteger(1, Arrays.copyOfRange(signatureData, 32, 32 * 2));
            if (s.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature S value");
            }
            vector.add(new ASN1Integer(s));

            try {
                return new DERSequence(vector).getEncoded("DER");
            } catch (IOException e) {
                throw new RuntimeException("Unexpected exception", e);
            }
        }

        /**
         * Convert SM2 signature GMT0009 data to SM2 signature data.
         *
         * @param signatureDataGMT0009 SM2 signature GMT0009 data.
         * @return SM2 signature data, or exception.
         */
        public static byte[] fromGMT0009(final byte[] signatureDataGMT0009) {
            byte[] signatureData;
            byte[] componentData;
            BigInteger component;
            BigInteger n;
            ASN1Sequence sequence;

            if (!checkGMT0009(signatureDataGMT0009)) {
                throw new IllegalArgumentException("Argument \"signatureDataGMT0009\" is illegal");
            }

            sequence = ASN1Sequence.getInstance(signatureDataGMT0009);
            if (2 != sequence.size()) {
                throw new IllegalArgumentException("Malformed signature");
            }
            n = GMNamedCurves.getByOID(GMObjectIdentifiers.sm2p256v1).getN();
            signatureData = new byte[32 * 2];
            // Compared against n before padding, so an INTEGER that is too large is reported as a
            // value error.
            component = ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue();
            if (component.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature R value");
            }
            // Same right-align rule as for cipher coordinates: up to 32 bytes is padded with
            // leading zeros, and 33 bytes with a leading 0x00 keeps the last 32.
            componentData = component.toByteArray();
            if (componentData.length > 0 && componentData.length < 33) {
                System.arraycopy(componentData, 0, signatureData, 32 - componentData.length, componentData.length);
            } else if (componentData.length > 32 && Utils.arrayEquals(componentData, 0, componentData.length - 32, (byte) 0x00)) {
                System.arraycopy(componentData, componentData.length - 32, signatureData, 0, 32);
            } else {
                throw new IllegalArgumentException("Illegal signature R");
            }

            component = ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
            if (component.compareTo(n) >= 0) {
                throw new IllegalArgumentException("Illegal signature S value");
            }
            componentData = component.toByteArray();
            if (componentData.length > 0 && componentData.length < 33) {
                System.arraycopy(componentData, 0, signatureData, 32 * 2 - componentData.length, componentData.length);
            } else if (componentData.length > 32 && Utils.arrayEquals(componentData, 0, componentData.length - 32, (byte) 0x00)) {
                System.arraycopy(componentData, componentData.length - 32, signatureData, 32, 32);
            } else {
                throw new IllegalArgumentException("Illegal signature S");
            }

            return signatureData;
        }

        /**
         * Check SM2 signature GMT0016 data.
         *
         * @param signatureDataGMT0016 SM2 signature GMT0016 data.
         * @return True if it is SM2 signature GMT0016 data, False otherwise.
         */
        public static boolean checkGMT0016(final byte[] signatureDataGMT0016) {
            // Layout is 128 bytes: a 64-byte r field at 0 and a 64-byte s field at 64. Each value
            // sits right-aligned, with its upper 32 bytes zero.
            if (32 * 4 != signatureDataGMT0016.length) {
                return false;
            }

            if (!Utils.arrayEquals(signatureDataGMT0016, 0, 32, (byte) 0x00)) {
                return false;
            } else if (!Utils.arrayEquals(signatureDataGMT0016, 32 * 2, 32, (byte) 0x00)) {
                return false;
            }

            return true;
        }

        /**
         * Convert SM2 signature data to SM2 signature GMT0016 data.
         *
         * @param signatureData SM2 signature data.
         * @return SM2 signature GMT0016 data.
         */
        public static byte[] toGMT0016(final byte[] signatureData) {
            byte[] signatureDataGMT0016;

            if (!check(signatureData)) {
                throw new IllegalArgumentException("Argument \"signatureData\" is illegal");
            }

            signatureDataGMT0016 = new byte[32 * 4];

            // r goes to offset 32 and s to 96. The zero-filled array supplies the zero upper
            // halves.
            System.arraycopy(signatureData, 0, signatureDataGMT0016, 32 * 1, 32);
            System.arraycopy(signatureData, 32, signatureDataGMT0016, 32 * 3, 32);

            return signatureDataGMT0016;
        }

        /**
         * Convert SM2 signature GMT0016 data to SM2 signature data.
         *
         * @param signatureDataGMT0016 SM2 signature GMT0016 data.
         * @return SM2 signature data.
         */
        public static byte[] fromGMT0016(final byte[] signatureDataGMT0016) {
            byte[] signatureData;

            if (!checkGMT0016(signatureDataGMT0016)) {
                throw new IllegalArgumentException("Argument \"signatureDataGMT0016\" is illegal");
            }

            signatureData = new byte[32 * 2];

            System.arraycopy(signatureDataGMT0016, 32 * 1, signatureData, 0, 32);
            System.arraycopy(signatureDataGMT0016, 32 * 3, signatureData, 32, 32);

            return signatureData;
        }

        /**
         * Check SM2 signature GMT0018 data.
         *
         * @param signatureDataGMT0018 SM2 signature GMT0018 data.
         * @return True if it is SM2 signature GMT0018 data, False otherwise.
         */
        public static boolean checkGMT0018(final byte[] signatureDataGMT0018) {
            return checkGMT0016(signatureDataGMT0018);
        }

        /**
         * Convert SM2 signature data to SM2 signature GMT0018 data.
         *
         * @param signatureData SM2 signature data.
         * @return SM2 signature GMT0018 data, or exception.
         */
        public static byte[] toGMT0018(final byte[] signatureData) {
            return toGMT0016(signatureData);
        }

        /**
         * Convert SM2 signature GMT0018 data to SM2 signature data.
         *
         * @param signatureDataGMT0018 SM2 signature GMT0018 data.
         * @return SM2 signature data, or exception.
         */
        public static byte[] fromGMT0018(final byte[] signatureDataGMT0018) {
            return fromGMT0016(signatureDataGMT0018);
        }
    }

    /**
     * <p> Provide data conversion functions for GMT0009, GMT0016 and GMT0018 of SM2 enveloped keypair. </p>
     */
    public static final class SM2EnvelopedKeyPairData {
        private SM2EnvelopedKeyPairData() {
        }

        /**
         * Check SM2 enveloped keypair data.
         *
         * @param envelopedKeyPairData SM2 enveloped keypair data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static boolean check(final byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * Check SM2 enveloped keypair GMT0009 data.
         *
         * @param envelopedKeyPairDataGMT0009 SM2 enveloped keypair GMT0009 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static boolean checkGMT0009(final byte[] envelopedKeyPairDataGMT0009) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair data to SM2 enveloped keypair GMT0009 data.
         *
         * @param envelopedKeyPairData SM2 enveloped keypair data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] toGMT0009(final byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair GMT0009 data to SM2 enveloped keypair data.
         *
         * @param envelopedKeyPairDataGMT0009 SM2 enveloped keypair GMT0009 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] fromGMT0009(final byte[] envelopedKeyPairDataGMT0009) {
            throw new UnsupportedOperationException();
        }

        /**
         * Check SM2 enveloped keypair GMT0016 data.
         *
         * @param envelopedKeyPairDataGMT0016 SM2 enveloped keypair GMT0016 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static boolean checkGMT0016(final byte[] envelopedKeyPairDataGMT0016) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair data to SM2 enveloped keypair GMT0016 data.
         *
         * @param envelopedKeyPairData SM2 enveloped keypair data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] toGMT0016(final byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair GMT0016 data to SM2 enveloped keypair data.
         *
         * @param envelopedKeyPairDataGMT0016 SM2 enveloped keypair GMT0016 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] fromGMT0016(final byte[] envelopedKeyPairDataGMT0016) {
            throw new UnsupportedOperationException();
        }

        /**
         * Check SM2 enveloped keypair GMT0018 data.
         *
         * @param envelopedKeyPairDataGMT0018 SM2 enveloped keypair GMT0018 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static boolean checkGMT0018(final byte[] envelopedKeyPairDataGMT0018) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair data to SM2 enveloped keypair GMT0018 data.
         *
         * @param envelopedKeyPairData SM2 enveloped keypair data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] toGMT0018(final byte[] envelopedKeyPairData) {
            throw new UnsupportedOperationException();
        }

        /**
         * Convert SM2 enveloped keypair GMT0018 data to SM2 enveloped keypair data.
         *
         * @param envelopedKeyPairDataGMT0018 SM2 enveloped keypair GMT0018 data.
         * @throws UnsupportedOperationException Not supported.
         */
        public static byte[] fromGMT0018(final byte[] envelopedKeyPairDataGMT0018) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * <p> Provide data conversion functions for PEM of Certificate. </p>
     */
    public static final class CertData {
        private CertData() {
        }

        /**
         * Convert certificate binary data to certificate PEM data.
         *
         * @param certData Certificate binary data.
         * @param writer   Writer of certificate PEM data.
         * @throws IOException Write data to writer failed.
         */
        public static void toPEM(final byte[] certData, final Writer writer) throws IOException {
            final PemWriter pemWriter;

            // The PemWriter wraps the caller's writer and is flushed but not closed, so the caller
            // keeps ownership of the writer.
            pemWriter = new PemWriter(writer);
            pemWriter.writeObject(new PemObject("CERTIFICATE", certData));
            // Without the flush, PemWriter's buffered output would never reach the caller's
            // writer.
            pemWriter.flush();
        }

        /**
         * Convert certificate PEM data to certificate binary data.
         *
         * @param reader Reader of certificate PEM data.
         * @return Certificate binary data.
         * @throws IOException Read data from reader failed, or certificate PEM data is not valid.
         */
        public static byte[] fromPEM(final Reader reader) throws IOException {
            final PemReader pemReader;
            final PemObject pemObject;

            pemReader = new PemReader(reader);
            // Only the first PEM object is read. null means no BEGIN line was found before the end
            // of input. The reader is not closed.
            pemObject = pemReader.readPemObject();
            if (null == pemObject) {
                throw new IOException("Invalid PEM reader");
            }

            // The type must match exactly; any other label, such as "X509 CERTIFICATE", is
            // refused.
            if (!pemObject.getType().equals("CERTIFICATE")) {
                throw new IOException("Invalid PEM object type");
            }

            return pemObject.getContent();
        }
    }

    /**
     * <p> Provide data conversion functions for PEM of Certificate Signing Request. </p>
     */
    public static final class CSRData {
        private CSRData() {
        }

        /**
         * Convert certificate signing request binary data to certificate signing request PEM data.
         *
         * @param csrData Certificate signing request binary data.
         * @param writer  Writer of certificate signing request PEM data.
         * @throws IOException Write data to writer failed.
         */
        public static void toPEM(final byte[] csrData, final Writer writer) throws IOException {
            final PemWriter pemWriter;

            pemWriter = new PemWriter(writer);
            // Writes the "CERTIFICATE REQUEST" label. The writer is flushed but left open.
            pemWriter.writeObject(new PemObject("CERTIFICATE REQUEST", csrData));
            pemWriter.flush();
        }

        /**
         * Convert certificate signing request PEM data to certificate signing request binary data.
         *
         * @param reader Reader of certificate signing request PEM data.
         * @return Certificate signing request binary data.
         * @throws IOException Read data from reader failed, or certificate signing request PEM data is not valid.
         */
        public static byte[] fromPEM(final Reader reader) throws IOException {
            final PemReader pemReader;
            final PemObject pemObject;

            pemReader = new PemReader(reader);
            pemObject = pemReader.readPemObject();
            if (null == pemObject) {
                throw new IOException("Invalid PEM reader");
            }

            // The type must match exactly; "NEW CERTIFICATE REQUEST" is refused.
            if (!pemObject.getType().equals("CERTIFICATE REQUEST")) {
                throw new IOException("Invalid PEM object type");
            }

            return pemObject.getContent();
        }
    }
}
