/*
 * Converts objects to JSON strings and back through one shared Jackson ObjectMapper with default
 * settings.
 */
package io.github.ye17186.myhelper.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public class JsonUtils {

    /**
     * ObjectMapper is thread-safe once configured, and it is never reconfigured here, so all
     * callers share it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String obj2Json(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // Jackson errors become unchecked, with the original exception kept as the cause, so
            // callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T json2Obj(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
