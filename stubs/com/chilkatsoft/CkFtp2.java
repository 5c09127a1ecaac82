// Stand-in for Chilkat's CkFtp2 (no registry serves Chilkat's classes): the members IDFTP calls,
// handing the work on to Apache commons-net. UnlockComponent makes no key and accepts none.
package com.chilkatsoft;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Each call passes to a commons-net FTPClient and answers true or false, with -1 from the counting
 * and size getters. lastErrorText keeps the reply or exception of the latest failed call, and a
 * successful call does not clear it, unlike Chilkat, where it describes the most recent call
 * whether or not it succeeded.
 */
public class CkFtp2 {
    private interface Call { boolean run() throws Exception; }

    private final FTPClient client = new FTPClient();
    private String hostname, username, password, lastError = "";
    private int port = FTP.DEFAULT_PORT;
    private boolean passive = true;
    private FTPFile[] listing;

    public boolean UnlockComponent(String unlockCode) { return false; }
    public String lastErrorText() { return lastError; }
    public boolean get_IsConnected() { return client.isConnected(); }
    public boolean get_Passive() { return passive; }
    public void put_Hostname(String s) { hostname = s; }
    public void put_Username(String s) { username = s; }
    public void put_Password(String s) { password = s; }
    public void put_Port(int p) { port = p; }
    public void put_ConnectTimeout(int seconds) { client.setConnectTimeout(seconds * 1000); }

    public void put_Passive(boolean mode) {
        passive = mode;
        if (passive) client.enterLocalPassiveMode(); else client.enterLocalActiveMode();
    }

    // Runs one call; a refusal or an error is kept for lastErrorText
    private boolean run(Call call) {
        try {
            if (call.run())
                return true;
            lastError = client.getReplyString();
        } catch (Exception e) {
            lastError = e.toString();
        }
        return false;
    }

    public boolean Connect() {
        listing = null;
        if (run(() -> { client.connect(hostname, port); return client.login(username, password) && client.setFileType(FTP.BINARY_FILE_TYPE); })) {
            put_Passive(passive);
            return true;
        }
        run(() -> { client.disconnect(); return true; });
        return false;
    }

    public boolean Disconnect() {
        return run(() -> { client.logout(); client.disconnect(); return true; });
    }

    public int get_NumFilesAndDirs() {
        listing = null;
        try { return listing().length; } catch (Exception e) { lastError = e.toString(); return -1; }
    }

    // The current remote directory's entries, without . and ..
    private FTPFile[] listing() throws Exception {
        if (listing == null)
            listing = Arrays.stream(client.listFiles()).filter(f -> !f.getName().equals(".") && !f.getName().equals("..")).toArray(FTPFile[]::new);
        return listing;
    }

    public boolean GetIsDirectory(int i) {
        try { return listing()[i].isDirectory(); } catch (Exception e) { lastError = e.toString(); return false; }
    }

    public boolean GetFilename(int i, CkString out) {
        return run(() -> { out.setString(listing()[i].getName()); return true; });
    }

    public int GetSize(int i) {
        try { return (int) listing()[i].getSize(); } catch (Exception e) { lastError = e.toString(); return -1; }
    }

    public boolean GetLastModifiedTime(int i, SYSTEMTIME out) {
        return run(() -> { out.setMillis(listing()[i].getTimestamp().getTimeInMillis()); return true; });
    }

    public boolean PutFile(String localPath, String remotePath) {
        return run(() -> { try (InputStream in = new FileInputStream(localPath)) { return client.storeFile(remotePath, in); } });
    }

    public boolean GetFile(String remotePath, String localPath) {
        return run(() -> { try (OutputStream out = new FileOutputStream(localPath)) { return client.retrieveFile(remotePath, out); } });
    }

    public boolean ChangeRemoteDir(String dir) {
        listing = null;
        return run(() -> client.changeWorkingDirectory(dir));
    }

    public boolean SendCommand(String cmd, CkString reply) {
        return run(() -> { int code = client.sendCommand(cmd); reply.setString(client.getReplyString()); return code < 400; });
    }

    public boolean SetTypeAscii() { return run(() -> client.setFileType(FTP.ASCII_FILE_TYPE)); }
    public boolean SetTypeBinary() { return run(() -> client.setFileType(FTP.BINARY_FILE_TYPE)); }
    public boolean RenameRemoteFile(String from, String to) { return run(() -> client.rename(from, to)); }
    public boolean DeleteRemoteFile(String name) { return run(() -> client.deleteFile(name)); }
    public boolean CreateRemoteDir(String name) { return run(() -> client.makeDirectory(name)); }
    public boolean RemoveRemoteDir(String name) { return run(() -> client.removeDirectory(name)); }
}
