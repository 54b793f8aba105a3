/*
 * Opens resource files as AssetFileDescriptors. Reads come from an OBB zip once setObbFilePath has
 * loaded one, and from the APK assets otherwise. The OBB path is also sent to native code, and a
 * failure to open an asset yields null.
 */
package com.arellomobile.gameengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class ResourceService
{
    private final static String TAG = "ResourceService";
    private final Context ctx;
    private ZipResourceFile obbFile = null;

    public ResourceService(Context ctx)
    {
        this.ctx = ctx;
    }

    private AssetFileDescriptor createFileDescriptorForAssets (String fileName)
    {
        AssetFileDescriptor afd = null;

        // openFd works only for uncompressed assets. A missing asset raises an IOException whose
        // message is the file name, so only other errors are logged, and both cases return null.
        try 
        {
            /** NOTE: The file MUST NOT be compressed. */
            afd = ctx.getAssets ().openFd (fileName);
        } 
        catch (IOException e)
        {
            // A missing file is reported with the file name as the exception
            // message; anything else is an unknown error.
            if (!e.getMessage().equals(fileName))
            {
                Log.w(TAG, "Unknown error while opening resource", e);
            }
            afd = null;
        }

        return afd;
    }

    private static native void nativeSetObbFilePath(String obbFile);

    /** Use this method to get AssetFileDescriptor for a resource file */
    public AssetFileDescriptor createFileDescriptor (String fileName)
    {
        AssetFileDescriptor afd;

        // The source is chosen on each call, and once setObbFilePath has succeeded the APK assets
        // are no longer consulted.
        if (obbFile == null)
        {
            afd = createFileDescriptorForAssets(fileName);
        }
        else
        {
            afd = createFileDescriptorForObb(fileName);
        }

        return afd;
    }

    /**
     * Requires setObbFilePath to have succeeded, since obbFile is null before that.
     */
    public AssetFileDescriptor createFileDescriptorForObb(String fileName)
    {
        return obbFile.getAssetFileDescriptor(fileName);
    }

    public String getApkPath()
    {
        return ctx.getPackageResourcePath();
    }

    public void setObbFilePath(String filename)
    {
        try
        {
            // If the zip can't be read, obbFile keeps its previous value and native code is not
            // told, so lookups keep using the old source, which is the APK assets at first.
            obbFile = new ZipResourceFile(filename);
            if (obbFile != null)
            {
                nativeSetObbFilePath(filename);
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "Failed to read nonexistent obb");
            e.printStackTrace();
        }
    }
}
