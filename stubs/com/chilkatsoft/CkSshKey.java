// Stand-in for Chilkat's CkSshKey (no registry serves Chilkat's classes): an OpenSSH private key, read and checked with JSch.
package com.chilkatsoft;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.nio.file.Files;
import java.nio.file.Paths;

public class CkSshKey {
    String privateKey, password;

    // The text of a key file, null when it can't be read
    public String loadText(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            return null;
        }
    }

    public void put_Password(String pwd) {
        password = pwd;
    }

    public boolean FromOpenSshPrivateKey(String keyText) {
        try {
            KeyPair key = KeyPair.load(new JSch(), keyText.getBytes(), null);
            if (key.isEncrypted() && !key.decrypt(password))
                return false;
            privateKey = keyText;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
