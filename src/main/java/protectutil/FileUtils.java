package protectutil;

import java.io.File;

/** File helpers of the shell loader. */
public class FileUtils {
    /** The entries of a folder; none when it is missing. */
    public static File[] listFiles(String dir) {
        // listFiles returns null for a missing path or a non-folder; both map to an empty array,
        // so callers can loop without a check.
        File[] files = dir == null ? null : new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    public static void deleteRecursively(File file) {
        // Children go first, because a folder can only be deleted once it is empty.
        if (file.isDirectory()) {
            for (File child : listFiles(file.getPath())) {
                deleteRecursively(child);
            }
        }
        // The result is ignored: a file that cannot be deleted stays in place silently.
        file.delete();
    }
}
