// Stand-in for the root-shell library's shell error (library not on Maven Central): a checked exception, not an IOException.
package com.root.shell.error;

public class ShellException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShellException(final String message) {
        super(message);
    }

    public ShellException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
