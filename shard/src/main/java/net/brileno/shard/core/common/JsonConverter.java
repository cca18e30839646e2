package net.brileno.shard.core.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * This JSON Converter is used to Convert the Java Object to JSON String format and back.
 */
public final class JsonConverter {
    /**
     * Default Encoding
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Default Constructor Made Private to Restrict the object creation
     */
    private JsonConverter() {

    }

    /**
     * Get JSON String From  Object
     *
     * @param obj Java Object which need to be converted to json string format
     * @return json converted for the Object
     */
    public static  String getJsonString(final Object obj) {
        // A fresh default ObjectMapper is built on every call, so no shared configuration applies.
        final ObjectMapper mapper = new ObjectMapper();
        String json = null;
        // Serialization failures are printed and swallowed, so callers get null rather than an
        // exception.
        try {
            json = mapper.writeValueAsString(obj);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return json;
    }


    /**
     * Convert a json String to an object
     *
     * @param jsonString   json string which need to be converted to object
     * @param clazz Java Object which need to be converted for that json string
     * @param <T>   Type of the generic
     * @return Java Object for that json string
     */
    public static <T> T getObjectFromJson(final String jsonString, final Class<T> clazz) {
        final ObjectMapper mapper = new ObjectMapper();
        T obj = null;
        try {
            // A null jsonString throws NullPointerException outside the catch. Malformed JSON is
            // printed and yields null.
            obj = mapper.readValue(jsonString.getBytes(DEFAULT_ENCODING), clazz);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return obj;
    }


}
