// Stand-in for the root-shell library's file checks (library not on Maven Central): uses java.io.File.
package com.root.shell;

import java.io.File;

public final class ShellAccess {

    private ShellAccess() {
    }

    /**
     * @param path file or directory path
     * @param directory true to require a directory, false for any kind of file
     */
    public static boolean exists(final String path, final boolean directory) {
        final File file = new File(path);
        return directory ? file.isDirectory() : file.exists();
    }
}
