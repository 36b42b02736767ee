// Stand-in for the root-shell library's command (library not on Maven Central): a command line and its result.
package com.root.shell.exec;

public class ShellCommand {

    /** The command line, run with "sh -c". */
    final String command;
    /** Set by ShellSession before the command starts, so a command runs only once. */
    boolean started;

    /** Exit code of the command, valid once finished is true. */
    public int exitCode = -1;
    /** True once the command has ended; waiters on this object are notified then. */
    public boolean finished;

    public ShellCommand(final String command) {
        this.command = command;
    }

    synchronized void finish(final int code) {
        exitCode = code;
        finished = true;
        notifyAll();
    }

    @Override
    public String toString() {
        return command;
    }
}
