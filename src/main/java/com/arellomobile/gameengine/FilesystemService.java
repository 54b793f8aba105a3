/*
 * Copies, deletes and moves files by path, returning false and logging instead of throwing on each
 * failure it catches. With overwrite set, an existing destination is deleted first; without it, an
 * existing destination makes the call fail. A move tries a rename and falls back to copyFile when
 * the rename fails.
 */
package com.arellomobile.gameengine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FilesystemService {

    private static final String TAG = "FilesystemService";

    public boolean copyFile(String from, String to, boolean overwrite) {
        File outFile = new File(to);
        // The destination is handled before the source is opened, so with overwrite the old file
        // is already gone even if the copy then fails.
        if (outFile.exists()) {
            if (overwrite) {
                if (!outFile.delete()) {
                    Log.e(TAG, "Failed to delete destination file when copying " + from + " to " + to);
                    return false;
                }
            } else {
                Log.w(TAG, "Failed to copy file " + from + " to " + to + " because destination already exists.");
                return false;
            }
        }

        FileChannel in = null;
        FileChannel out = null;
        // A missing source throws FileNotFoundException from the input stream and lands in the
        // outer catch, so the inner catch only sees a failure to open the destination.
        // FileNotFoundException is an IOException, so its catch must come before the IOException
        // catch.
        try {
            in = new FileInputStream(new File(from)).getChannel();
            try {
                out = new FileOutputStream(outFile).getChannel();
                // transferTo may move fewer bytes than asked, so it is called until all are copied.
                for (long done = 0; done < in.size(); ) {
                    // An empty source has size 0, so the loop never runs and an empty destination
                    // file is left.
                    done += in.transferTo(done, in.size() - done, out);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to create channel for out file " + to);
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to copy file " + from + " from because it doesn't exist");
            return false;
        } catch (IOException e) {
            Log.w(TAG, "Failed to copy from " + from + " to " + to, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close in channel", e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close out channel", e);
                }
            }
        }

        return true;
    }

    public boolean deleteFile(String name) {
        File file = new File(name);
        // A missing file gives false with a warning; otherwise the result is whatever File.delete
        // reports.
        if (!file.exists()) {
            Log.w(TAG, "Failed to delete non-existing file " + name);
            return false;
        } else
            return file.delete();
    }

    public boolean moveFile(String from, String to, boolean overwrite) {
        File inFile = new File(from);
        if (!inFile.exists()) {
            Log.w(TAG, "Failed to move non-existing file " + from);
            return false;
        }

        File outFile = new File(to);
        if (outFile.exists()) {
            if (overwrite) {
                if (!outFile.delete()) {
                    Log.e(TAG, "Failed to delete destination while moving file " + from + " to " + to);
                    return false;
                }
            } else {
                Log.w(TAG, "Failed to move file " + from + " to " + to + " because destination already exists.");
                return false;
            }
        }

        // Renaming can fail, for example across file systems; the copy then runs with the
        // destination already cleared above.
        if (!inFile.renameTo(outFile))
            return copyFile(from, to, overwrite);

        return true;
    }

}
