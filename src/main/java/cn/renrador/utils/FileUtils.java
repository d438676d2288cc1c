/*
 * Cuts a path to its file name. A path with no "/" comes back whole, and one ending in "/" gives
 * "".
 */
package cn.renrador.utils;

public class FileUtils {
    /**
     * The part of the path after its last "/", for example "a.png" from "/sdcard/a.png".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }
}
