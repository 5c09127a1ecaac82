/* Stand-in for Chilkat's native library: empty, so that System.loadLibrary("chilkat") succeeds.
   The Java stand-ins in com/chilkatsoft do the work. */
