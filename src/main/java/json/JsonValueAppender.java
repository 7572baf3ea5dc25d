/*
 * Writes values into one target object: appendInt adds integers to a StringBuilder target and puts
 * ", " before every value but the first, appendChar adds one character to a CharBuffer target, and
 * reset makes the next integer unseparated again.
 */
package json;

import encoding.JsonAppender;
import encoding.JsonContext;
import text.CharBuffer;

public class JsonValueAppender implements JsonAppender {
    public final Object target;
    public boolean first;

    public JsonValueAppender(Object target) {
        this.target = target;
        this.first = true;
    }

    @Override
    public void appendInt(JsonContext ctx, int i) {
        StringBuilder sb = (StringBuilder)target;

        if (this.first) {
            this.first = false;
        } else {
            sb.append(", ");
        }
        sb.append(i);
    }

    public void appendChar(char ch) {
        CharBuffer buffer = (CharBuffer)this.target;

        buffer.ensureCapacity(buffer.length, 1);
        ((char[])buffer.chars)[buffer.length++] = ch;
    }

    public void reset() {
        this.first = true;
    }

    public void flush() {
    }

    public void close() {
    }
}
