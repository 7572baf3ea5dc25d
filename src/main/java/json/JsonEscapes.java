package json;

/**
 * Escape tables for writing JSON strings.
 *
 */
public abstract class JsonEscapes {

    /**
     * Escape sequence for each character, null where none is needed.
     */
    public static final String[] escapeTable;

    /**
     * Escape marker for each character: 1 for a unicode escape, else the character written after the backslash.
     */
    public static final byte[] escapeFlags;

    public static final char toHexDigit(int i) {
        // Only the low four bits count; 'W' is 'a' minus 10, so 10 to 15 become 'a' to 'f'.
        return (char)((i & 0xf) < 0xa ? ((i & 0xf) + '0') : ((i & 0xf) + 'W'));
    }

    /*
     * Escape table initializer.
     */
    static {
        // Size 93 reaches index 92, the backslash, the highest character given an entry.
        String[] table = new String[93];

        table[34] = "\\\"";
        table[92] = "\\\\";
        for (int i = 0; i < 32; i++) {
            table[i] = "\\u" + toHexDigit(i >> 12) + toHexDigit(i >> 8) + toHexDigit(i >> 4) + toHexDigit(i);
        }
        table[9] = "\\t";
        table[8] = "\\b";
        table[10] = "\\n";
        table[13] = "\\r";
        table[12] = "\\f";
        escapeTable = table;

        byte[] dest = new byte[93];

        for (int i = 0; i < 32; i++) {
            dest[i] = 1;
        }
        dest[34] = 34;
        dest[92] = 92;
        dest[9] = 116;
        dest[8] = 98;
        dest[10] = 110;
        dest[13] = 114;
        dest[12] = 102;
        escapeFlags = dest;
    }
}
