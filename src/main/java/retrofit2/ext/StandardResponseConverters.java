/*
 * Retrofit converter factory for scalar results. String bodies are returned as read, numbers and
 * Boolean are parsed from the trimmed text, and Character needs exactly one character. Any other
 * type yields null, so later factories are consulted.
 */
package retrofit2.ext;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Response bodies read as plain text into String, boxed or primitive numbers, Boolean and Character.
 */
public final class StandardResponseConverters extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            // Not trimmed: surrounding whitespace and newlines in the body are kept.
            return ResponseBody::string;
        }
        if (type == Boolean.class || type == boolean.class) {
            // Boolean.valueOf never fails: any text other than a case-insensitive true, such as
            // yes, gives false.
            return body -> Boolean.valueOf(text(body));
        }
        if (type == Integer.class || type == int.class) {
            // Non-numeric or out-of-range text throws an unchecked NumberFormatException, which is
            // not wrapped. A body of 42 followed by a newline parses to 42 after trimming.
            return body -> Integer.valueOf(text(body));
        }
        if (type == Long.class || type == long.class) {
            return body -> Long.valueOf(text(body));
        }
        if (type == Double.class || type == double.class) {
            return body -> Double.valueOf(text(body));
        }
        if (type == Float.class || type == float.class) {
            return body -> Float.valueOf(text(body));
        }
        if (type == Short.class || type == short.class) {
            return body -> Short.valueOf(text(body));
        }
        if (type == Byte.class || type == byte.class) {
            return body -> Byte.valueOf(text(body));
        }
        if (type == Character.class || type == char.class) {
            return body -> {
                // Not trimmed, so a single letter followed by a newline has length 2 and is
                // rejected.
                String text = body.string();
                if (text.length() != 1) {
                    throw new IOException("Expected body of length 1 for Character conversion but was " + text.length());
                }
                return text.charAt(0);
            };
        }
        return null;
    }

    /**
     * string() reads and consumes the whole body, so each converter calls this only once.
     */
    private static String text(ResponseBody body) throws IOException {
        return body.string().trim();
    }
}
