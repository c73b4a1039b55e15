/* Stand-in for the emulator-detection SDK's native library: empty, so that
 * System.loadLibrary("ybuaxz") succeeds; the detection itself is in the Java stand-in. */
int ybuaxz_stand_in;
