// Stand-in for Chilkat's CkZip (no registry serves Chilkat's classes): the members IDZip calls,
// handing the work on to zip4j. UnlockComponent makes no key and accepts none.
package com.chilkatsoft;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CkZip {
    private String zipPath, password, lastError = "";
    private boolean passwordProtect;
    private ZipFile zip;
    // what WriteZipAndClose puts in a new zip: files, and folders whose contents go in whole
    private final ArrayList<File> files = new ArrayList<File>();
    private final ArrayList<File> folders = new ArrayList<File>();

    public boolean UnlockComponent(String unlockCode) { return false; }
    public String lastErrorText() { return lastError; }
    public void put_PasswordProtect(boolean protect) { passwordProtect = protect; }

    public boolean NewZip(String path) {
        zipPath = path;
        files.clear();
        folders.clear();
        return true;
    }

    public void SetPassword(String pwd) {
        password = pwd;
        if (zip != null)
            zip.setPassword(pwd.toCharArray());
    }

    // pattern: a folder followed by "*"
    public boolean AppendFiles(String pattern, boolean recurse) {
        // Drops the last character, whatever it is, and reads the rest as a folder. Chilkat's
        // AppendFiles also takes wildcard patterns such as *.txt.
        File dir = new File(pattern.substring(0, pattern.length() - 1));
        if (!dir.isDirectory())
            return fail(dir + " is not a folder");
        if (recurse)
            folders.add(dir);
        else
            files.addAll(Arrays.asList(dir.listFiles(File::isFile)));
        return true;
    }

    /**
     * saveExtraPath is ignored, and zip4j stores each file under its own name. Chilkat keeps the
     * given path when saveExtraPath is true.
     */
    public boolean AppendOneFileOrDir(String path, boolean saveExtraPath) {
        File f = new File(path);
        if (!f.exists())
            return fail(path + " not found");
        files.add(f);
        return true;
    }

    public boolean WriteZipAndClose() {
        new File(zipPath).delete();
        try (ZipFile out = new ZipFile(zipPath, passwordProtect ? password.toCharArray() : null)) {
            ZipParameters params = new ZipParameters();
            params.setIncludeRootFolder(false);
            if (passwordProtect) {
                params.setEncryptFiles(true);
                params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }
            for (File dir : folders)
                out.addFolder(dir, params);
            if (!files.isEmpty())
                out.addFiles(files, params);
            return true;
        } catch (Exception e) {
            return fail(e.getMessage());
        }
    }

    public boolean OpenZip(String path) {
        zip = new ZipFile(path);
        return zip.isValidZipFile() || fail(path + " is not a zip file");
    }

    public boolean get_PasswordProtect() {
        try {
            return zip != null ? zip.isEncrypted() : passwordProtect;
        } catch (Exception e) {
            return false;
        }
    }

    // Extracts every entry; the number extracted, -1 on error
    public int Unzip(String dir) {
        try {
            zip.extractAll(dir);
            return zip.getFileHeaders().size();
        } catch (Exception e) {
            fail(e.getMessage());
            return -1;
        }
    }

    public void CloseZip() {
        try {
            zip.close();
        } catch (Exception e) {
            lastError = e.toString();
        }
        zip = null;
    }

    private boolean fail(String error) {
        lastError = error;
        return false;
    }
}
