/*
 * Views a copied ResFile as a photo album, mapping its FILE/ key to a PHOTO/ directory holding a
 * count.txt file and treating every other child as a photo.
 */
package cn.renrador.file.model;

import cn.renrador.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ResFilePhoto extends ResFile {
    public ResFilePhoto(ResFile resFile) {
        copy(resFile);
    }

    public int getPhotoCount() {
        if (ChildRes != null) {
            // one of the children is the count.txt file
            return ChildRes.size() - 1;
        }
        return 0;
    }

    public String getPhotoDir() {
        if (StringUtil.isNotEmpty(Key)) {
            // Every occurrence of FILE/ is swapped, so the key FILE/trip gives PHOTO/trip.
            return Key.replace("FILE/", "PHOTO/");
        }
        return null;
    }

    public String getPhotoCountPath() {
        if (StringUtil.isNotEmpty(Key)) {
            return Key.replace("FILE/", "PHOTO/") + "/count.txt";
        }
        return null;
    }

    public List<ResFile> getPhotoList() {
        // A null list, not an empty one, comes back when there are no photos.
        if (getPhotoCount() > 0) {
            List<ResFile> list = new ArrayList<>();
            for (ResFile resFile : ChildRes) {
                if (!resFile.Key.endsWith("count.txt")) {
                    list.add(resFile);
                }
            }
            return list;
        }
        return null;
    }
}
