/*
 * Reads a text file stored directly in the app's data directory and returns its contents as one
 * string.
 */
package com.bradedex.rconqueryclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServerListFile
{
    private String fileName;

    public ServerListFile(final String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Lines are joined with their line breaks dropped, so "a\nb" reads as "ab". Returns an empty
     * string when the package info cannot be found or the file is empty; a missing file makes the
     * FileInputStream constructor throw FileNotFoundException.
     */
    public String readDataFile(final Context context) throws IOException
    {
        String returnedData = new String();

        PackageManager m = context.getPackageManager();
        String s = context.getPackageName();
        PackageInfo p = null;
        try
        {
            p = m.getPackageInfo(s, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
        // dataDir is the app's private data directory; fileName is resolved relative to it.
        s = p.applicationInfo.dataDir;

        String fullFileName = s + "/" + this.fileName;

        File file = new File(fullFileName);

        FileInputStream fis = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        String curLine = "";
        String allLines = "";

        while ((curLine = reader.readLine()) != null)
        {
            allLines = allLines + curLine;
            returnedData = new String(allLines);
        }

        reader.close();

        return returnedData;
    }
}
