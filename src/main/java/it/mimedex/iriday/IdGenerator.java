package it.mimedex.iriday;

import java.util.UUID;

/**
 * Creates random ids.
 * The id starts with ANDROID_.
 */

public abstract class IdGenerator {

    /**
     * "ANDROID_" plus a 36-char random UUID, 44 chars in total.
     */
    public static String createRandomId() {
        return "ANDROID_" + UUID.randomUUID().toString();
    }

}
