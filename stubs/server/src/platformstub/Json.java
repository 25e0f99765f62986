/*
 * Part of a plain stand-in for the vehicle platform server, which can't be had here (see ../../README.md).
 * A tiny JSON object writer: keys in insertion order; values String, Number, Boolean, Json or List
 * of those; null values are left out.
 */
package platformstub;

import java.util.List;

final class Json {
    private final StringBuilder sb = new StringBuilder("{");

    Json put(String key, Object value) {
        if (value == null) {
            return this;
        }
        if (sb.length() > 1) {
            sb.append(',');
        }
        quote(sb, key);
        sb.append(':');
        write(sb, value);
        return this;
    }

    @Override
    public String toString() {
        return sb + "}";
    }

    private static void write(StringBuilder out, Object v) {
        if (v instanceof String) {
            quote(out, (String) v);
        } else if (v instanceof List) {
            out.append('[');
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, list.get(i));
            }
            out.append(']');
        } else {
            out.append(v); // Number, Boolean, Json
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
