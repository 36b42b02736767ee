// Stand-in for the root-shell library's mount point (library not on Maven Central): a mounted directory and its options.
package com.root.access.mount;

import java.io.File;
import java.util.Collection;

public class MountPoint {

    public final File directory;
    /** Mount options in /proc/mounts order, the first being "rw" or "ro". */
    public final Collection<String> flags;

    public MountPoint(final File directory, final Collection<String> flags) {
        this.directory = directory;
        this.flags = flags;
    }

    @Override
    public String toString() {
        return directory + " " + flags;
    }
}
