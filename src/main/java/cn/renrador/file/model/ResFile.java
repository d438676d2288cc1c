/*
 * Holds one cloud-storage entry as a key and a list of child entries.
 */
package cn.renrador.file.model;

import java.util.List;

/**
 * A file or folder in the user's cloud storage, with its children when it is a folder.
 */
public class ResFile {
    public String Key;
    public List<ResFile> ChildRes;

    public void copy(ResFile resFile) {
        Key = resFile.Key;
        // The same list is shared, so changes through either object show in both.
        ChildRes = resFile.ChildRes;
    }
}
