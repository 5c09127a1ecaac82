// Stand-in for Chilkat's CkSFtpFile (no registry serves Chilkat's classes): one entry of a CkSFtpDir.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;

public class CkSFtpFile {
    private final ChannelSftp.LsEntry entry;

    CkSFtpFile(ChannelSftp.LsEntry entry) {
        this.entry = entry;
    }

    public boolean get_IsDirectory() { return entry.getAttrs().isDir(); }
    public int get_Size32() { return (int) entry.getAttrs().getSize(); }
    public void get_Filename(CkString out) { out.setString(entry.getFilename()); }
    public void get_LastModifiedTime(SYSTEMTIME out) { out.setMillis(entry.getAttrs().getMTime() * 1000L); }
}
