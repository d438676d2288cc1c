/*
 * Holds one row of the CourseVideo table, filled from a Cursor, and orders videos by file name.
 * The name is not read from the row: getFileName derives it from path and caches it, so compareTo
 * sees a name only after getFileName has run.
 */
package cn.renrador.file.data;

import android.database.Cursor;

public class CourseVideo implements Comparable<CourseVideo> {
    /**
     * Values kept in status, matching the codes noted in the table schema: 0 not uploaded, 1
     * uploading, 2 upload completed.
     */
    public static final int STATUS_UNUPLOADED = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_UPLOAD_COMPLETED = 2;

    public int aid;
    public int id;
    public String userKey;
    public String path;
    public int size;
    public String createdTime;
    public int status;
    public String name;

    @Override
    public String toString() {
        return "CourseVideo{" +
                "aid=" + aid +
                ", id=" + id +
                ", userKey='" + userKey + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", createdTime='" + createdTime + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    public int compareTo(CourseVideo another) {
        if (this.name == null) {
            return another.name == null ? 0 : 1;
        } else if (another.name == null) {
            return -1;
        } else {
            return -this.name.compareTo(another.name);
        }
    }

    public String getFileName() {
        if (this.name != null) {
            return this.name;
        }
        if (this.path == null) {
            return null;
        }

        // A path with no slash gives -1 here, so the whole path becomes the name; "/s/a.mp4" gives
        // "a.mp4".
        int i = this.path.lastIndexOf("/");
        this.name = this.path.substring(i + 1, this.path.length());
        return this.name;
    }

    /**
     * Reads columns by position in the table's declared order (aid, id, userKey, path, size,
     * createdTime, status), so the query must select them in that order; name is left as it was.
     */
    public static void fromCursor(CourseVideo e, Cursor cursor) {
        e.aid = cursor.getInt(0);
        e.id = cursor.getInt(1);
        e.userKey = cursor.getString(2);
        e.path = cursor.getString(3);
        e.size = cursor.getInt(4);
        e.createdTime = cursor.getString(5);
        e.status = cursor.getInt(6);
    }
}
