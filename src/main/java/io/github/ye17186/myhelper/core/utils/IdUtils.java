/*
 * Returns a random UUID string in the standard hyphenated form.
 */
package io.github.ye17186.myhelper.core.utils;

import java.util.UUID;

public class IdUtils {

    public static String uuid() {
        return UUID.randomUUID().toString();
    }
}
