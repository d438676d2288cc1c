/*
 * Holds one row of the CourseVideo table, filled from a cursor by fromCursor. Instances sort by
 * file name in descending order, and getFileName derives that name from the path and caches it.
 */
package cn.renrador.file.coursevideo;

import android.database.Cursor;

/**
 * @title 课程视频
 */
public class CourseVideo implements Comparable<CourseVideo> {
    public static final int STATUS_UNUPLOADED = 0;// 未上传
    public static final int STATUS_UPLOADING = 1;// 上传中
    public static final int STATUS_UPLOAD_COMPLETED = 2;// 上传成功

    /**
     * SQLite sets this value. Inserts bind null here, so updates use it to find the row.
     */
    public int aid;// SQLite自增
    public int id;// 课程视频ID
    public String userKey;// 用户唯一标识
    public String path;// 视频路径
    public int size;// 视频大小
    public String createdTime;// 视频创建时间，yyyy-MM-dd HH:mm:ss格式

    public int status;// 视频状态(0:未上传，1:上传中，2:上传完成)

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

    /**
     * Only getFileName sets this. compareTo reads the field directly, so a video whose name was
     * never fetched sorts last.
     */
    public String name;//文件名

    /**
     * 文件名降序排序
     */
    @Override
    public int compareTo(CourseVideo another) {
        // Null names sort after non-null ones. Negating the result gives descending order, e.g.
        // "b.mp4" comes before "a.mp4".
        if (name == null)
            return another.name == null ? 0 : 1;
        else if (another.name == null)
            return -1;
        else
            return -name.compareTo(another.name);
    }

    /**
     * 获取文件名（首次获取后缓存）
     */
    public String getFileName() {
        if (name != null) {
            return name;
        } else if (path == null) {
            return null;
        }

        // With no slash, lastIndexOf gives -1 and the whole path is kept. For example, "a/b/c.mp4"
        // gives "c.mp4".
        int index = path.lastIndexOf("/");
        name = path.substring(index + 1, path.length());
        return name;
    }

    //从Cursor导入数据
    public static void fromCursor(CourseVideo e, Cursor cursor) {
        // The indexes follow the table's column order as returned by select *.
        e.aid = cursor.getInt(0);
        e.id = cursor.getInt(1);
        e.userKey = cursor.getString(2);
        e.path = cursor.getString(3);
        e.size = cursor.getInt(4);
        e.createdTime = cursor.getString(5);
        e.status = cursor.getInt(6);
    }
}
