/*
 * Retrofit converter factory that turns request-body parameters of simple types into plain-text
 * bodies holding their toString() value. Number subclasses, Boolean, String and primitives
 * qualify; for any other type it returns null, so Retrofit asks the next registered factory.
 */
package com.lanvitor.android.sdk.network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class SimpleTypeRequestConverters extends Converter.Factory {
    @Override
    public Converter<?, RequestBody> requestBodyConverter(
            Type type,
            Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations,
            Retrofit retrofit
    ) {
        // Parameterized types such as List<String> are not Class instances and fall through to
        // null.
        if (type instanceof Class<?>) {
            final Class<?> cls = (Class<?>) type;
            if (Number.class.isAssignableFrom(cls)
                    || Boolean.class == cls
                    || String.class == cls
                    || cls.isPrimitive()) {
                return ToStringRequestBodyConverter.INSTANCE;
            }
        }
        return null;
    }

    public static final class ToStringRequestBodyConverter implements Converter<Object, RequestBody> {
        public static final ToStringRequestBodyConverter INSTANCE = new ToStringRequestBodyConverter();

        @Override
        public RequestBody convert(Object value) throws IOException {
            // No media type is passed, so the body has no Content-Type; e.g. the Integer 42
            // becomes the body text 42.
            return RequestBody.create(null, value.toString());
        }
    }
}
