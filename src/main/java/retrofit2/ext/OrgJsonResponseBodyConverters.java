/*
 * Retrofit converter factory that handles only JSONObject and JSONArray results. It reads the
 * whole body as text and parses it with org.json.
 */
package retrofit2.ext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Response bodies parsed into org.json's JSONObject or JSONArray.
 */
public final class OrgJsonResponseBodyConverters extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Matches exact class identity, so a subclass or any other type falls through to the null
        // at the end.
        if (type == JSONObject.class) {
            return body -> {
                try {
                    return new JSONObject(body.string());
                } catch (JSONException e) {
                    // Wraps the parse failure so it stays within the IOException that
                    // Converter.convert declares.
                    throw new IOException(e);
                }
            };
        }
        if (type == JSONArray.class) {
            return body -> {
                try {
                    return new JSONArray(body.string());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            };
        }
        // Null tells Retrofit to ask the next registered factory for this type.
        return null;
    }
}
