package com.landalia.util;

import com.landalia.entity.LocalRec;
import com.landalia.global.AppConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Finds the album's files: recordings under VIDEO_DIR/accountId/contactId/, screenshots
 * named contactId_time under SCREENSHOT_DIR.
 */
public class LocalRecLoader {

    public static List<File> getVideoFiles() {
        List<File> files = new ArrayList<File>();
        collect(new File(AppConstants.StoragePaths.VIDEO_DIR), files);
        return files;
    }

    public static List<File> getImageFiles() {
        List<File> files = new ArrayList<File>();
        collect(new File(AppConstants.StoragePaths.SCREENSHOT_DIR), files);
        return files;
    }

    private static void collect(File dir, List<File> files) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            if (file.isDirectory()) {
                collect(file, files);
            } else {
                files.add(file);
            }
        }
    }

    /**
     * The contact id comes from the folder of a recording or the name prefix of a screenshot;
     * the date from the file time.
     */
    public static LocalRec toLocalRec(File file, LocalRec.Type type) {
        LocalRec rec = new LocalRec();
        rec.file = file;
        rec.type = type;
        if (type == LocalRec.Type.TypeVideo) {
            rec.contactId = file.getParentFile().getName();
        } else {
            String name = file.getName();
            int i = name.indexOf('_');
            rec.contactId = i > 0 ? name.substring(0, i) : "";
        }
        rec.recDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(file.lastModified()));
        return rec;
    }
}
