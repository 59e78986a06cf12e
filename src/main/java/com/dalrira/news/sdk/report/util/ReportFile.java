package com.dalrira.news.sdk.report.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file of encoded records, one a line. The last record is the current one, still growing:
 * readAll() reads it and write() replaces it (with one or more records), while append() adds
 * records after it. Changes are kept until commit() or release().
 */
public class ReportFile {

    private final File file;
    private List<byte[]> records;
    private boolean dirty;

    public ReportFile(String path) {
        file = new File(path);
    }

    /** Reads the file on first use; a file that cannot be read counts as empty. */
    private List<byte[]> records() {
        if (records == null) {
            records = new ArrayList<>();
            if (file.exists()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    CodecUtil.logError("QHFile", "read " + file, e);
                }
                split(out.toByteArray(), records);
            }
        }
        return records;
    }

    private static void split(byte[] data, List<byte[]> into) {
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                if (i > start) {
                    into.add(Arrays.copyOfRange(data, start, i));
                }
                start = i + 1;
            }
        }
    }

    /** The current record, empty when there is none. */
    public byte[] readAll() {
        List<byte[]> list = records();
        return list.isEmpty() ? new byte[0] : list.get(list.size() - 1);
    }

    /** The record at index, or null past the last one. */
    public byte[] readRecord(int index) {
        List<byte[]> list = records();
        return index < list.size() ? list.get(index) : null;
    }

    public int getRecordCount() {
        return records().size();
    }

    /** Removes the first count records and saves; false when there were none or saving failed. */
    public boolean removeRecords(int count) {
        List<byte[]> list = records();
        if (list.isEmpty()) {
            return false;
        }
        list.subList(0, Math.min(count, list.size())).clear();
        dirty = true;
        try {
            commit();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void write(byte[] data) {
        List<byte[]> list = records();
        if (!list.isEmpty()) {
            list.remove(list.size() - 1);
        }
        split(data, list);
        dirty = true;
    }

    public void append(byte[] data) {
        split(data, records());
        dirty = true;
    }

    public void commit() throws IOException {
        if (!dirty) {
            return;
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < records.size(); i++) {
                if (i > 0) {
                    out.write('\n');
                }
                out.write(records.get(i));
            }
        }
        dirty = false;
    }

    /** Saves what is left unsaved. */
    public void release() {
        try {
            commit();
        } catch (IOException e) {
            CodecUtil.logError("QHFile", "release", e);
        }
    }
}
