/*
 * Checks DigestUtils.sm3 against the known digest of "abc" over a whole array, a stream and a
 * slice of a larger array, and checks that empty input and out-of-range slices throw
 * IllegalArgumentException.
 */
package cn.com.brineza.wcspsdk.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DigestUtilsTest {

    @Test
    void sm3MatchesStandardVector() throws Exception {
        byte[] abc = ConversionUtils.Data.fromUTF8String("abc");
        byte[] digest = DigestUtils.sm3(abc);
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                ConversionUtils.Data.toHexString(digest));
        assertArrayEquals(digest, DigestUtils.sm3(new ByteArrayInputStream(abc)));
        byte[] framed = ConversionUtils.Data.fromUTF8String("xxabcyy");
        // Offset 2, length 3 select "abc" from the 7-byte "xxabcyy"; offset -5 resolves to 7 - 5 =
        // 2, the same slice.
        assertArrayEquals(digest, DigestUtils.sm3(framed, 2, 3));
        // 负偏移量从数据末尾起算
        assertArrayEquals(digest, DigestUtils.sm3(framed, -5, 3));
    }

    @Test
    void sm3RejectsIllegalRanges() {
        byte[] data = new byte[4];
        assertThrows(IllegalArgumentException.class, () -> DigestUtils.sm3(new byte[0]));
        // For 4 bytes: 2 + 3 = 5 overruns, -5 resolves to -1, and length 0 is refused like an
        // empty array.
        assertThrows(IllegalArgumentException.class, () -> DigestUtils.sm3(data, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> DigestUtils.sm3(data, -5, 1));
        assertThrows(IllegalArgumentException.class, () -> DigestUtils.sm3(data, 0, 0));
    }
}
