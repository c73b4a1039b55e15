package protectutil;

/** Loads a native library of the app. */
public class LibraryLoader {
    public static void loadLibrary(String name) {
        // Logged before loading, so a failing load still shows its name.
        Logger.debug("load library %s", name);
        // Throws UnsatisfiedLinkError when no library of this name is found for the process's ABI.
        System.loadLibrary(name);
    }
}
