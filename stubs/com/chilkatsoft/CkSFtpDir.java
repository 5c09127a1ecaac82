// Stand-in for Chilkat's CkSFtpDir (no registry serves Chilkat's classes): a directory listing read by CkSFtp.
package com.chilkatsoft;

import com.jcraft.jsch.ChannelSftp;

import java.util.List;

public class CkSFtpDir {
    private final List<ChannelSftp.LsEntry> entries;

    CkSFtpDir(List<ChannelSftp.LsEntry> entries) {
        this.entries = entries;
    }

    public int get_NumFilesAndDirs() {
        return entries.size();
    }

    public CkSFtpFile GetFileObject(int index) {
        return index >= 0 && index < entries.size() ? new CkSFtpFile(entries.get(index)) : null;
    }
}
