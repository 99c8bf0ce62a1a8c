/*
 * Parses distinguished names with X501DName.getInstance and reads the CN value, checking escaped
 * commas, attribute order and a missing CN, and rejecting unknown types, a missing '=' and empty
 * names.
 */
package cn.com.brineza.wcspsdk.util.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class X501DNameTest {

    @Test
    void parseAndReadCommonName() {
        assertEquals("alice", X501DName.getInstance("CN=alice,O=org,C=CN").getAttributeValue(X501DName.AttrType.CN));
        // The backslash escapes the comma, so the value keeps ", Jr." and CN is found after C.
        assertEquals("张三, Jr.", X501DName.getInstance("C=CN,CN=张三\\, Jr.").getAttributeValue(X501DName.AttrType.CN));
        // A name without CN gives null, not an exception.
        assertNull(X501DName.getInstance("O=org,C=CN").getAttributeValue(X501DName.AttrType.CN));
    }

    @Test
    void rejectIllegalNames() {
        assertThrows(IllegalArgumentException.class, () -> X501DName.getInstance("NOPE=alice"));
        assertThrows(IllegalArgumentException.class, () -> X501DName.getInstance("alice"));
        assertThrows(IllegalArgumentException.class, () -> X501DName.getInstance(""));
    }
}
