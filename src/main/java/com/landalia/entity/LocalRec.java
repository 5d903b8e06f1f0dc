package com.landalia.entity;

import android.text.format.Formatter;

import com.landalia.global.MyApp;

import java.io.File;
import java.io.Serializable;

/**
 * A screenshot or recording of the album, on disk. Two records are equal when they are the same file.
 */
public class LocalRec implements Serializable {

    public enum Type {
        TypeImage, TypeVideo
    }

    public Type type;
    public File file;
    /**
     * "yyyy-MM-dd"; "1970-01-01" when unknown
     */
    public String recDate;
    public String contactId;

    public String getContactId() {
        return contactId;
    }

    public File getFile() {
        return file;
    }

    public String getFileSize() {
        return Formatter.formatFileSize(MyApp.app, file.length());
    }

    public String getRecDate() {
        return recDate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalRec && file != null && ((LocalRec) o).file != null
                && file.getPath().equals(((LocalRec) o).file.getPath());
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.getPath().hashCode();
    }
}
