/*
 * Checks that a ResFilePhoto built from a folder ResFile takes its photos, their count and their
 * folder from the folder's ChildRes, and that a folder without children yields a count of 0 and
 * nulls.
 */
package cn.renrador.file.model;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ResFilePhotoTest {
    private static ResFile res(String key) {
        ResFile resFile = new ResFile();
        resFile.Key = key;
        return resFile;
    }

    @Test
    public void photoFolderOverAListing() {
        ResFile folder = res("u1/FILE/album");
        folder.ChildRes = Arrays.asList(res("u1/PHOTO/album/1.png"), res("u1/PHOTO/album/count.txt"),
                res("u1/PHOTO/album/2.png"));

        ResFilePhoto photo = new ResFilePhoto(folder);
        assertEquals(2, photo.getPhotoCount());
        assertEquals("u1/PHOTO/album", photo.getPhotoDir());
        assertEquals("u1/PHOTO/album/count.txt", photo.getPhotoCountPath());
        // The photo list holds the same child objects in listing order and skips count.txt, which
        // getPhotoCountPath returns instead.
        assertEquals(Arrays.asList(folder.ChildRes.get(0), folder.ChildRes.get(2)), photo.getPhotoList());
    }

    @Test
    public void emptyListingHasNoPhotos() {
        // ChildRes is never set here, so each getter must give 0 or null rather than throw.
        ResFilePhoto photo = new ResFilePhoto(res(""));
        assertEquals(0, photo.getPhotoCount());
        assertNull(photo.getPhotoList());
        assertNull(photo.getPhotoDir());
        assertNull(photo.getPhotoCountPath());
    }
}
