/* Stand-in for the protection shell's native library (outside code that can't be had): empty,
 * so that the loader's System.loadLibrary("unisec") succeeds. */
int unisec_stand_in;
