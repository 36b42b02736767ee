// Stand-in for the root-shell library's root access (library not on Maven Central): plain file work with java.io/java.nio, no root is acquired.
package com.root.access;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.root.access.mount.MountPoint;
import com.root.shell.ShellAccess;

public final class RootAccess {

    /** Where a rooted Android device keeps its su binary. */
    private static final String[] SU_PATHS = {
        "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su"
    };

    private RootAccess() {
    }

    /** True if an Android su binary is present. */
    public static boolean isGranted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Copies src to dest, replacing dest. @return false if the copy failed. */
    public static boolean copyFile(final String src, final String dest) {
        try {
            Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean fileExists(final String path) {
        return new File(path).isFile();
    }

    /** See ShellAccess.exists. */
    public static boolean exists(final String path, final boolean directory) {
        return ShellAccess.exists(path, directory);
    }

    /** Reads the mount table from /proc/mounts. */
    public static Iterable<MountPoint> getMountPoints() throws IOException {
        final List<MountPoint> mounts = new ArrayList<MountPoint>();
        final BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // "device directory type options dump pass"
                final String[] fields = line.trim().split("\\s+");
                if (fields.length < 4) {
                    continue;
                }
                mounts.add(new MountPoint(new File(unescape(fields[1])),
                        Arrays.asList(fields[3].split(","))));
            }
        } finally {
            reader.close();
        }
        return mounts;
    }

    /** Decodes the octal escapes (e.g. "\040" for a space) used in /proc/mounts paths. */
    private static String unescape(final String s) {
        final StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\\' && isOctal(s, i + 1)) {
                buf.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    private static boolean isOctal(final String s, final int start) {
        if (start + 3 > s.length()) {
            return false;
        }
        for (int i = start; i < start + 3; i++) {
            final char c = s.charAt(i);
            if (c < '0' || c > '7') {
                return false;
            }
        }
        return true;
    }
}
