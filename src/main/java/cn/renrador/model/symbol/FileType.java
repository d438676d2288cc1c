/*
 * Names the upload folders; renaming a constant changes the keys new uploads get.
 */
package cn.renrador.model.symbol;

/**
 * The folders under a user's folder key; each name is the folder's name.
 */
public enum FileType {
    PHOTO, VIDEO, FILE
}
