/*
 * Creates and extracts zip archives through Chilkat's CkZip. The static Zip and Unzip overloads
 * each build and unlock their own CkZip, fill in a default destination and an optional password,
 * and throw with the library's error text on failure. An instance only holds a separate CkZip,
 * which GetNative exposes.
 */
package com.BravaTec;

import com.chilkatsoft.CkZip;

import java.io.File;

public class IDZip {
	
	// Libs
	static
	{
		// This runs the first time this class is used.
		// Chilkat libs must be loaded before use.
	    System.loadLibrary("chilkat");
	}

	private CkZip zip = new CkZip();

    public CkZip GetNative()
    {
        return zip;
    }
   
    public IDZip()
	{
		zip.UnlockComponent("YOUR_CHILKAT_ZIP_UNLOCK_CODE");
	}
	
    public static String Zip(String SrcPath) throws Exception
    {
    	return Zip(SrcPath, "");
    }

    public static String Zip(String SrcPath, String DstPath) throws Exception
    {
    	return Zip(SrcPath, DstPath, "");
    }

    public static String Zip(String SrcPath, String DstPath, String Pwd) throws Exception
	{
        boolean isDir = new File(SrcPath).isDirectory();
        // For the default destination, a file's extension is replaced, so /data/a.txt gives
        // /data/a.zip. A directory, or a name without a dot, gets .zip appended, so /data/dir
        // gives /data/dir.zip. Only the last name is checked, so /data.d/readme gives
        // /data.d/readme.zip.
        if (DstPath.length() == 0)
            if (!isDir && new File(SrcPath).getName().indexOf('.') != -1)
                DstPath = SrcPath.substring(0, SrcPath.lastIndexOf('.')) + ".zip";
            else
                DstPath = SrcPath + ".zip";
        CkZip zip = new CkZip();
		zip.UnlockComponent("YOUR_CHILKAT_ZIP_UNLOCK_CODE");
        if (!zip.NewZip(DstPath))
        	throw new Exception(zip.lastErrorText());
        if (Pwd != null && Pwd.length() > 0)
        {
	        zip.SetPassword(Pwd);
	        zip.put_PasswordProtect(true);
        }
        if (isDir)
        {
            // A trailing separator plus the * wildcard, with recursion on, adds the folder's
            // contents.
            if (!SrcPath.endsWith("/") && !SrcPath.endsWith("\\"))
                SrcPath = SrcPath + "/";
            if (!zip.AppendFiles(SrcPath + "*", true))
            	throw new Exception(zip.lastErrorText());
        }            
        else if (!zip.AppendOneFileOrDir(SrcPath, false))
        	throw new Exception(zip.lastErrorText());
        if (!zip.WriteZipAndClose())
        	throw new Exception(zip.lastErrorText());
        return DstPath;
	}

    public static String Unzip(String SrcPath) throws Exception
    {
    	return Unzip(SrcPath, "");
    }

    public static String Unzip(String SrcPath, String DstPath) throws Exception
    {
    	return Unzip(SrcPath, DstPath, "");
    }

    public static String Unzip(String SrcPath, String DstPath, String Pwd) throws Exception
    {
        CkZip zip = new CkZip();
		zip.UnlockComponent("YOUR_CHILKAT_ZIP_UNLOCK_CODE");
        // The default destination is the archive's folder with its trailing separator, so
        // /data/x.zip gives /data/. A bare name gives an empty path, because -1 + 1 is 0.
        if (DstPath.length() == 0)
        	DstPath = SrcPath.substring(0, Math.max(SrcPath.lastIndexOf('/'), SrcPath.lastIndexOf('\\')) + 1);
        if (!zip.OpenZip(SrcPath))
        	throw new Exception(zip.lastErrorText());
        // The password is applied only when the archive reports password protection.
        if (Pwd != null && Pwd.length() > 0 && zip.get_PasswordProtect())
	        zip.SetPassword(Pwd);
        // A negative result means failure; the error text is read before CloseZip so the close
        // cannot replace it.
        if (zip.Unzip(DstPath) < 0)
        {
            String err = zip.lastErrorText();
            zip.CloseZip();
        	throw new Exception(err);
        }
        zip.CloseZip();
        return DstPath;
    }
}
