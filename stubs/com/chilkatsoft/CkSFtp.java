// Stand-in for Chilkat's CkSFtp (no registry serves Chilkat's classes): the members IDFTP calls,
// handing the work on to JSch. UnlockComponent makes no key and accepts none.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Vector;

public class CkSFtp {
    private interface Call { void run() throws Exception; }

    private Session session;
    private ChannelSftp channel;
    private String host, lastError = "";
    private int port, timeoutMs;
    // handles of open files and directories: their remote paths
    private final HashMap<String, String> handles = new HashMap<String, String>();
    private int lastHandle = 0;

    public boolean UnlockComponent(String unlockCode) { return false; }
    public String lastErrorText() { return lastError; }
    public boolean get_IsConnected() { return session != null && session.isConnected(); }
    public void put_ConnectTimeoutMs(int ms) { timeoutMs = ms; }

    private boolean run(Call call) {
        try {
            call.run();
            return true;
        } catch (Exception e) {
            lastError = e.toString();
            return false;
        }
    }

    // The SSH connection is made when authenticating: JSch connects and authenticates in one step
    public boolean Connect(String hostname, int port) {
        host = hostname;
        this.port = port;
        return true;
    }

    public boolean AuthenticatePw(String username, String password) {
        return authenticate(new JSch(), username, password);
    }

    public boolean AuthenticatePk(String username, CkSshKey key) {
        JSch jsch = new JSch();
        return run(() -> jsch.addIdentity("key", key.privateKey.getBytes(), null, key.password == null ? null : key.password.getBytes()))
                && authenticate(jsch, username, null);
    }

    private boolean authenticate(JSch jsch, String username, String password) {
        return run(() -> {
            session = jsch.getSession(username, host, port);
            if (password != null)
                session.setPassword(password);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(timeoutMs);
        });
    }

    public boolean InitializeSftp() {
        return run(() -> {
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(timeoutMs);
        });
    }

    public boolean Disconnect() {
        if (channel != null)
            channel.disconnect();
        if (session != null)
            session.disconnect();
        return true;
    }

    private String handle(String path) {
        String h = "h" + (++lastHandle);
        handles.put(h, path);
        return h;
    }

    /**
     * Nothing is opened on the server and access is ignored. The handle is a local name mapped to
     * the path, and only openExisting checks that the path exists. Chilkat's OpenFile opens the
     * remote file at once, so a createTruncate there creates or empties it before any upload.
     */
    public String openFile(String path, String access, String createDisposition) {
        if (createDisposition.equals("openExisting") && !run(() -> channel.stat(path)))
            return null;
        return handle(path);
    }

    public String openDir(String path) {
        return run(() -> channel.stat(path)) ? handle(path) : null;
    }

    public boolean CloseHandle(String h) {
        return handles.remove(h) != null;
    }

    public boolean UploadFile(String h, String localPath) { return run(() -> channel.put(localPath, handles.get(h))); }
    public boolean DownloadFile(String h, String localPath) { return run(() -> channel.get(handles.get(h), localPath)); }

    @SuppressWarnings("unchecked")
    public CkSFtpDir ReadDir(String h) {
        Vector<ChannelSftp.LsEntry> entries = new Vector<ChannelSftp.LsEntry>();
        if (!run(() -> entries.addAll(channel.ls(handles.get(h)))))
            return null;
        entries.removeIf(e -> e.getFilename().equals(".") || e.getFilename().equals(".."));
        return new CkSFtpDir(entries);
    }

    public boolean RenameFileOrDir(String from, String to) { return run(() -> channel.rename(from, to)); }
    public boolean RemoveFile(String path) { return run(() -> channel.rm(path)); }
    public boolean CreateDir(String path) { return run(() -> channel.mkdir(path)); }
    public boolean RemoveDir(String path) { return run(() -> channel.rmdir(path)); }
}
