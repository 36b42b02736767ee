// Stand-in for the root-shell library's session (library not on Maven Central): runs each command with "sh -c" (no root is acquired).
package com.root.shell.exec;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.root.shell.error.ShellException;

public final class ShellSession {

    /** Longest time a command may run before it is killed. */
    private static final long TIMEOUT_MS = 30000L;
    private static final String[] SHELLS = { "/system/bin/sh", "/bin/sh" };

    private static ShellSession session;

    private final String shell;

    private ShellSession(final String shell) {
        this.shell = shell;
    }

    /** Returns the shared session. @throws IOException if no shell binary can be found. */
    public static synchronized ShellSession getSession() throws IOException {
        if (session == null) {
            for (String path : SHELLS) {
                if (new File(path).canExecute()) {
                    session = new ShellSession(path);
                    break;
                }
            }
            if (session == null) {
                throw new IOException("no shell found");
            }
        }
        return session;
    }

    /**
     * Runs the command and waits for its end; its exit code is then in cmd.exitCode and
     * cmd.finished is set.
     *
     * @throws IOException if the shell can't be started
     * @throws TimeoutException if the command does not end in time (it is then killed)
     * @throws ShellException if the command was already run, or the wait was interrupted
     */
    public void execute(final ShellCommand cmd) throws IOException, TimeoutException, ShellException {
        synchronized (cmd) {
            if (cmd.started) {
                throw new ShellException("command already executed: " + cmd);
            }
            cmd.started = true;
        }
        final ProcessBuilder builder = new ProcessBuilder(shell, "-c", cmd.command);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
        final Process process = builder.start();
        try {
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new TimeoutException("command timed out: " + cmd);
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new ShellException("interrupted while running: " + cmd, e);
        }
        cmd.finish(process.exitValue());
    }
}
