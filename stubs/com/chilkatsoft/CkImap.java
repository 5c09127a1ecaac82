// Stand-in for Chilkat's CkImap (no registry serves Chilkat's classes): only what MyCkImap calls.
// UnlockComponent makes no key and accepts none.
package com.chilkatsoft;

public class CkImap {
    public boolean UnlockComponent(String unlockCode) {
        return false;
    }
}
