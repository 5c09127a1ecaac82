package com.BravaTec;

import com.chilkatsoft.CkImap;

class MyCkImap extends CkImap
{
    static {
        // This runs the first time this class is used.
        // Chilkat libs must be loaded before use.
        System.loadLibrary("chilkat");
    }

    public MyCkImap()
    {
        super();
        UnlockComponent("YOUR_CHILKAT_IMAP_UNLOCK_CODE");
    }
}
