/*
 * Reads protobuf-style fields from a byte array with a position cursor that stops at limit:
 * varints are decoded seven bits per byte, and lengths, strings, nested messages and skipped
 * fields are built on that decoder. The same three fields also carry error reports, since the
 * non-array constructors put an error kind in position, a board code in limit or an exception in
 * buffer. getErrorMessage turns those into text, which log hands to StatusLogger, and the static
 * checkWireType compares wire types before a read.
 */
package vmu.packet;

import com.qualcomm.qti.libraries.vmupgrade.packet.VMUException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.slf4j.helpers.g_2;
import logging.StatusLogger;

public final class VmuPacketReader {
    /**
     * Holds either the byte array being parsed or, in the exception form, the VMUException; the
     * read methods cast it to byte[], so they work only on readers built from an array.
     */
    public final Serializable buffer;
    /**
     * End of readable data in the array form, the board error code in the error form, and 0
     * otherwise.
     */
    public final int limit;
    /**
     * Index of the next byte to read; in the non-array forms it is the error kind that
     * getErrorMessage switches on, where 0 gives the generic message.
     */
    public int position;

    /**
     * Keeps the given array itself rather than a copy, so later changes the caller makes to it are
     * seen by reads.
     */
    public VmuPacketReader(byte[] data) {
        this.buffer = data;
        this.position = 0;
        this.limit = data.length;
    }

    /**
     * Error form: position 3 selects the board-error message and limit holds the received code;
     * the second argument is not used.
     */
    public VmuPacketReader(int code, int unused) {
        this.position = 3;
        this.limit = code;
        this.buffer = null;
    }

    /**
     * Kind-only error form: with kind 3 the code in limit stays 0, so getErrorMessage ends with
     * "Unknown return code (0)".
     */
    public VmuPacketReader(int kind) {
        this.position = kind;
        this.limit = 0;
        this.buffer = null;
    }

    /**
     * Exception form: kind 4 makes getErrorMessage append the exception's string form after "An
     * Exception has occurred: ".
     */
    public VmuPacketReader(VMUException exception) {
        this.position = 4;
        this.limit = 0;
        this.buffer = exception;
    }

    /**
     * Checks the wire type.
     *
     * @param fieldNumber The field number
     * @param wireType The expected wire type
     * @param actualWireType The actual wire type
     * @throws IOException The given wire type is not correct
     */
    public static void checkWireType(final int fieldNumber, final int wireType, final int actualWireType) {
        String expectedName;

        switch (wireType) {
            case 0:
                expectedName = "varint";
                break;
            case 1:
                expectedName = "fixed64";
                break;
            case 5:
                expectedName = "fixed32";
                break;
            case 2:
                expectedName = "length-delimited";
                break;
            default:
                expectedName = "unknown";
        }

        String actualName;

        switch (actualWireType) {
            case 0:
                actualName = "varint";
                break;
            case 1:
                actualName = "fixed64";
                break;
            case 5:
                actualName = "fixed32";
                break;
            case 2:
                actualName = "length-delimited";
                break;
            default:
                actualName = "unknown";
        }

        // Only a mismatch throws, and equal types return with no effect. The checked IOException
        // goes through rethrow, which lets it leave a method with no throws clause while callers
        // still receive an IOException. For example, field 3 with expected 2 and actual 0 gives
        // "Field 3: expected length-delimited (wire type 2) but got varint (wire type 0)".
        if (wireType != actualWireType) try {
            String message = "Field " + fieldNumber + ": expected " + expectedName + " (wire type " + wireType + ") but got " + actualName + " (wire type " + actualWireType + ")";
            throw new IOException(message);
        } catch (Throwable tmp) {
            throw rethrow(tmp);
        }
    }

    /**
     * Picks the text by position as the error kind: 1, 2, 5 and 6 give fixed sentences, 3
     * describes the board code held in limit and 4 adds the exception. Any other value, including
     * the 0 set by the array constructor, keeps the generic sentence.
     */
    public String getErrorMessage() {
        String message = "An error has occurred during the upgrade process.";
        String description;

        switch (this.position) {
            case 1:
                message = "The board is not ready to process an upgrade.";
                return message;
            case 2:
                message = "The board does not send the expected parameter(s).";
                return message;
            case 3:
                // The code appears twice, once formatted by g_2.s after "Received error code:" and
                // once in decimal inside the parentheses that are closed at the end.
                message = "An error occurs on the board during the upgrade process.\n\t- Received error code: " + g_2.s(this.limit) + "\n\t- Received error message: ";
                // Codes are looked up in nested switches, where each default falls to the next
                // group: 16 to 36; then 48 to 53, 72, 73, 80, 81, 88, 89, 128 and 129; then 56 to
                // 62; then 64 to 66; then 101 to 107. Any other code gets the unknown text.
                switch (this.limit) {
                    case 16:
                        description = "Deprecated error: internal error (";
                        break;
                    case 17:
                        description = "Error: unknown ID (";
                        break;
                    case 18:
                        description = "Deprecated error: bad length (";
                        break;
                    case 19:
                        description = "Error: wrong variant (";
                        break;
                    case 20:
                        description = "Error: wrong partition number (";
                        break;
                    case 21:
                        description = "Error: partition size mismatch (";
                        break;
                    case 22:
                        description = "Error: partition type not found (";
                        break;
                    case 23:
                        description = "Error: partition open failed (";
                        break;
                    case 24:
                        description = "Error: partition write failed (";
                        break;
                    case 25:
                        description = "Partition close failed type 1 (";
                        break;
                    case 26:
                        description = "Error: SFS validation failed (";
                        break;
                    case 27:
                        description = "Error: OEM validation failed (";
                        break;
                    case 28:
                        description = "Error: upgrade failed (";
                        break;
                    case 29:
                        description = "Error: application not ready (";
                        break;
                    case 30:
                        description = "Error: loader error (";
                        break;
                    case 31:
                        description = "Error: unexpected loader message (";
                        break;
                    case 32:
                        description = "Error: missing loader message (";
                        break;
                    case 33:
                        description = "Error: battery low (";
                        break;
                    case 34:
                        description = "Error: invalid sync ID (";
                        break;
                    case 35:
                        description = "Error: in error state (";
                        break;
                    case 36:
                        description = "Error: no memory (";
                        break;
                    default:
                        switch (this.limit) {
                            case 48:
                                description = "Error: bad length partition parse (";
                                break;
                            case 49:
                                description = "Error: bad length too short (";
                                break;
                            case 50:
                                description = "Error: bad length upgrade header (";
                                break;
                            case 51:
                                description = "Error: bad length partition header (";
                                break;
                            case 52:
                                description = "Error: bad length signature (";
                                break;
                            case 53:
                                description = "Error: bad length data handler resume (";
                                break;
                            case 72:
                                description = "Error: partition type not matching (";
                                break;
                            case 73:
                                description = "Error: partition type two DFU (";
                                break;
                            case 80:
                                description = "Error: partition write failed header (";
                                break;
                            case 81:
                                description = "Error: partition write failed data (";
                                break;
                            case 88:
                                description = "Error: file too small (";
                                break;
                            case 89:
                                description = "Error: file too big (";
                                break;
                            case 128:
                                description = "Warning: application configuration version incompatible (";
                                break;
                            case 129:
                                description = "Warning: Sync ID is different (";
                                break;
                            default:
                                switch (this.limit) {
                                    case 56:
                                        description = "Error: OEM validation failed headers (";
                                        break;
                                    case 57:
                                        description = "Error: OEM validation failed upgrade header (";
                                        break;
                                    case 58:
                                        description = "Error: OEM validation failed partition header 1 (";
                                        break;
                                    case 59:
                                        description = "Error: OEM validation failed partition header 2 (";
                                        break;
                                    case 60:
                                        description = "Error: OEM validation failed partition data (";
                                        break;
                                    case 61:
                                        description = "Error: OEM validation failed footer (";
                                        break;
                                    case 62:
                                        description = "Error: OEM validation failed memory (";
                                        break;
                                    default:
                                        switch (this.limit) {
                                            case 64:
                                                description = "Error: partition close failed type 2 (";
                                                break;
                                            case 65:
                                                description = "Error: partition close failed header (";
                                                break;
                                            case 66:
                                                description = "Error: partition close failed ps space (";
                                                break;
                                            default:
                                                switch (this.limit) {
                                                    case 101:
                                                        description = "Error: internal error 1 (";
                                                        break;
                                                    case 102:
                                                        description = "Error: internal error 2 (";
                                                        break;
                                                    case 103:
                                                        description = "Error: internal error 3 (";
                                                        break;
                                                    case 104:
                                                        description = "Error: internal error 4 (";
                                                        break;
                                                    case 105:
                                                        description = "Error: internal error 5 (";
                                                        break;
                                                    case 106:
                                                        description = "Error: internal error 6 (";
                                                        break;
                                                    case 107:
                                                        description = "Error: internal error 7 (";
                                                        break;
                                                    default:
                                                        description = "Unknown return code (";
                                                }
                                        }
                                }
                        }
                }
                // Every description ends in an open parenthesis that is closed here around the
                // decimal code, so code 33 ends the message with "Received error message: Error:
                // battery low (33)".
                message += description + this.limit + ")";
                return message;
            // Unlike the other kinds, this case breaks out and returns through the final return;
            // with a null exception only the bare sentence is returned.
            case 4:
                message = "An Exception has occurred";
                if (this.buffer != null) {
                    message += ": " + this.buffer;
                }
                break;
            case 5:
                message = "Attempt to start an upgrade failed: an upgrade is already processing.";
                return message;
            case 6:
                message = "The provided file is empty or does not exist.";
                return message;
            default:
        }
        return message;
    }

    /**
     * Writes the error message to the log.
     */
    public void log() {
        StatusLogger.log(getErrorMessage());
    }

    /**
     * Any nonzero varint, multi-byte ones included, reads as true, and zero reads as false.
     */
    public boolean readBool() throws IOException {
        return readVarint64() != 0;
    }

    public byte[] readBytes() throws IOException {
        // The 64-bit length is narrowed to int, so only its low 32 bits count; values that come
        // out negative are rejected just below.
        int size = (int) readVarint64();
        if (size < 0) {
            throw new IOException("Negative length: " + size);
        }
        // Compares the remaining bytes with size by subtraction, which cannot overflow the way
        // position + size could; when this fails, position is already past the length varint.
        if (this.limit - this.position < size) {
            throw new EOFException("Not enough bytes for length-delimited field");
        }
        byte[] data = new byte[size];
        // Copies size bytes into a new array and advances past them; a size of zero yields an
        // empty array and leaves position where it was.
        System.arraycopy((byte[]) this.buffer, this.position, data, 0, size);
        this.position += size;
        return data;
    }

    /**
     * Returns a separate reader over a copy of the nested bytes, with its own position at 0 and a
     * limit equal to the nested length, while this reader moves past those bytes.
     */
    public VmuPacketReader readMessage() throws IOException {
        byte[] data = readBytes();
        VmuPacketReader message = new VmuPacketReader(data);
        return message;
    }

    /**
     * Bytes are decoded as UTF-8, and the String constructor turns malformed sequences into
     * replacement characters instead of throwing.
     */
    public String readString() throws IOException {
        byte[] data = readBytes();
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Returns 0 without reading when the cursor is already at limit, so a missing trailing value
     * reads as 0 instead of throwing. Otherwise the varint is cut to its low 32 bits, so
     * 4294967297 gives 1.
     */
    public int readInt32() throws IOException {
        int value = 0;
        if (this.position < this.limit) {
            value = (int) readVarint64();
        }
        return value;
    }

    /**
     * Reads and decodes a varint64.
     *
     * @return The varint64
     * @throws IOException If a malformed varint is read
     */
    public long readVarint64() throws IOException {
        long value = 0;
        int shift = 0;
        // Bytes hold little-endian seven-bit groups, and a clear top bit ends the value. At most
        // ten bytes are read, at shifts 0, 7, up to 63, and a tenth byte with its top bit set
        // leaves the loop as malformed. For example, 0xAC 0x02 gives 0x2C | (0x02 << 7) = 44 + 256
        // = 300.
        while ((shift < 64)) {
            // Running out mid-value throws EOFException, leaving position at limit after the bytes
            // already taken.
            if (this.position >= this.limit) throw new EOFException("Truncated varint");
            byte b = ((byte[]) this.buffer)[this.position++];
            // Masking before widening keeps the byte's sign bit from spreading into higher bits;
            // at shift 63 only the lowest bit of the tenth byte survives.
            value |= ((long) (b & 0x7f)) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
        }
        throw new IOException("Malformed varint");
    }

    /**
     * Skips the value of a field.
     *
     * @param wireType The field wire type
     */
    public void skipField(final int wireType) throws IOException {
        // Moves position past one field value without decoding it: the fixed types take 8 or 4
        // bytes, length-delimited reads its length and then jumps, and wire types 3, 4 or any
        // other value throw. The fixed cases check before moving, so a failed skip leaves position
        // unchanged.
        switch (wireType) {
            case 0 /* varint */ -> {
                readVarint64();
            }

            case 1 /* fixed64 */ -> {
                if (this.limit - this.position < 8) {
                    throw new EOFException("Not enough bytes to skip fixed64");
                }
                this.position += 8;
            }

            case 5 /* fixed32 */ -> {
                if (this.limit - this.position < 4) {
                    throw new EOFException("Not enough bytes to skip fixed32");
                }
                this.position += 4;
            }

            // Unlike the fixed cases, a failure here leaves position after the length varint
            // already read; a length of 5 with 3 bytes left throws.
            case 2 /* length-delimited */ -> {
                int size = (int) readVarint64();
                if (size < 0) {
                    throw new IOException("Negative length: " + size);
                }
                if (this.limit - this.position < size) {
                    throw new EOFException("Not enough bytes to skip length-delimited");
                }
                this.position += size;
            }

            default -> throw new IOException("Unknown wire type: " + wireType);
        }
    }

    /**
     * Throws the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the throwable leaves unchanged. The
        // declared RuntimeException return only lets callers write throw rethrow(...) so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
