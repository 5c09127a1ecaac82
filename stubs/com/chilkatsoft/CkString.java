// Stand-in for Chilkat's CkString (no registry serves Chilkat's classes): the text that the other stand-ins fill in.
package com.chilkatsoft;

public class CkString {
    private String value = "";

    public String getString() {
        return value;
    }

    void setString(String s) {
        value = s;
    }
}
