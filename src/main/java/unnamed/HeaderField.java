/*
 * Represents an HPACK header as name and value byte arrays, with its table entry size, an ordering
 * by name then value, and equality through HpackUtil.
 */
package unnamed;

import io.netty.handler.codec.http2.internal.hpack.HpackUtil;
import io.netty.util.CharsetUtil;
import io.netty.util.internal.ObjectUtil;

public class HeaderField implements Comparable<HeaderField> {

    public final byte[] name, value;


    public HeaderField(String name, String value) {
        // Strings are encoded as ISO-8859-1, so characters outside that set become replacement
        // bytes.
        this(name.getBytes(CharsetUtil.ISO_8859_1), value.getBytes(CharsetUtil.ISO_8859_1));
    }

    public HeaderField(byte[] name, byte[] value) {
        this.name = ObjectUtil.checkNotNull(name, "name");
        this.value = ObjectUtil.checkNotNull(value, "value");
    }


    public static int sizeOf(byte[] name, byte[] value) {
        // The entry size adds 32 bytes to the name and value lengths, as HPACK defines it, so a
        // 4-byte name with a 10-byte value gives 46.
        return name.length + value.length + 32;
    }

    public int size() {
        return name.length + value.length + 32;
    }


    @Override
    public int compareTo(HeaderField anotherHpackHeaderField) {
        int ret = compareBytes(name, anotherHpackHeaderField.name);
        if (ret == 0) {
            ret = compareBytes(value, anotherHpackHeaderField.value);
        }
        return ret;
    }


    public final int compareBytes(byte[] bytes1, byte[] bytes2) {
        int len1 = bytes1.length;
        int len2 = bytes2.length;
        int lim = Math.min(len1, len2);

        int k = 0;
        while (k < lim) {
            byte b1 = bytes1[k];
            byte b2 = bytes2[k];
            if (b1 != b2) {
                // Bytes compare as signed Java values, so 0x80 (-128) sorts before 0x41 (65).
                return b1 - b2;
            }
            k++;
        }
        // When one array is a prefix of the other, the shorter one sorts first, so ab against abc
        // gives -1.
        return len1 - len2;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HeaderField)) {
            return false;
        }
        HeaderField other = (HeaderField) obj;
        return HpackUtil.a(name, other.name) &&
                HpackUtil.a(value, other.value);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        return new String(name) + ": " + new String(value);
    }
}
