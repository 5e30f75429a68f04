package com.daldaria.beifen.util;

/**
 * Names made from other names: preference keys and the names of files kept in the app.
 */
public class FileNameUtil {

    /**
     * A preference key from a plain name, e.g. "userid" gives "key_userid".
     */
    public static String toKey(String name) {
        return "key_" + name;
    }

    /**
     * A name safe to use as a file name: characters a file name cannot hold become "_", e.g.
     * "12_a/b.jpg" gives "12_a_b.jpg".
     */
    public static String toCacheName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The path part, starting with "/", under which an uploaded file is kept in the user's
     * folder; the time in milliseconds in front keeps two uploads of one name apart, e.g.
     * "1.jpg" gives "/1706745600000_1.jpg".
     */
    public static String buildSavedName(String name) {
        return "/" + toCacheName(System.currentTimeMillis() + "_" + name);
    }
}
