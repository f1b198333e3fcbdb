/*
 * Describes one saved recording by its file name, display name and start date. A record is built
 * either from a name and date, with the file name derived from the date, or from an existing file
 * name, reading only that file's header. The static helpers build paths and titles with date
 * formatters that are created on first use and then shared.
 */
package com.bridemex.radarbot.recorder;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import utils.common.text.StringUtils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordFile implements Comparable<RecordFile> {
    /**
     * Set to the .rec name derived from the date, or to the given name once its file opens; if
     * opening fails it stays null.
     */
    public String fileName;
    private String name;
    private Date date;

    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat fileNameFormat;

    public static SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(RadarApp.getInstance().getString(R.string.date_format), Locale.ENGLISH);
        }
        return dateFormat;
    }

    public static String fileNameFor(Date date) {
        // Names follow the pattern year-month-day hour.minute.second plus .rec, so two recordings
        // started within the same second get the same file name.
        return getFileNameFormat().format(date) + ".rec";
    }

    public static String formatTitle(String name, Date date) {
        // Returns null when either part is missing, which is the case for records whose header
        // could not be read.
        return name != null && date != null ? StringUtils.format("", getDateFormat().format(date), name) : null;
    }

    public static SimpleDateFormat getFileNameFormat() {
        if (fileNameFormat == null) {
            fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH);
        }
        return fileNameFormat;
    }

    public static String getFilePath(String fileName) {
        return String.format("", getRecordsDir(), fileName);
    }

    public static String getRecordsDir() {
        return String.format("%s/records", RadarApp.getInstance().getFilesDir().toString());
    }

    /**
     * A record whose file could not be read has no date and sorts first.
     */
    @Override
    public int compareTo(RecordFile other) {
        if (date == null || other.date == null)
            return date == other.date ? 0 : (date == null ? -1 : 1);
        return date.compareTo(other.date);
    }

    public String getTitle() {
        return formatTitle(name, date);
    }

    public String getFilePathOfRecord() {
        return getFilePath(fileName);
    }

    public RecordFile(String name, Date date) {
        this.fileName = fileNameFor(date);
        this.name = name;
        this.date = date;
    }

    public RecordFile(String fileName) {
        String path = getFilePath(fileName);
        try (DataInputStream input = new DataInputStream(new FileInputStream(path))) {
            this.fileName = fileName;
            // Versión del formato
            input.read();
            // Only the header is read here; the speed statistics and points that
            // RecorderFragment.saveRecord writes after the name are skipped.
            date = new Date(input.readLong());
            name = input.readUTF();
        } catch (IOException e) {
        }
    }
}
