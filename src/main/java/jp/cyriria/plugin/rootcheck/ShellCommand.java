/*
 * Checks for root by running one command through a shell process. canSU asks the su shell to exec
 * id and caches whether it exited with 0, so only the first call starts a process. runWaitFor
 * chains run, waitFor and getStreamLines on stdout and stderr into a CommandResult, and returns
 * null when the process cannot start or the wait is interrupted.
 */
package jp.cyriria.plugin.rootcheck;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShellCommand {
/*シェルコマンド実行用のクラスです*/

    private Boolean can_su;

    public SH sh = new SH("sh");
    public SH su = new SH("su");

    /**
     * Returns the cached answer in can_su, which stays null until the first check.
     */
    public boolean canSU() {
        return canSU(false);
    }

    /**
     * force_check re-runs the probe even when a cached answer exists; only the public overload
     * calls this, and it always passes false.
     */
    private boolean canSU(boolean force_check) {
        if (can_su == null || force_check) {
            CommandResult r = su.runWaitFor("id");

            if (r == null) {
                // A null result is cached as false, so later calls do not retry.
                return can_su = false;
            }

            StringBuilder out = new StringBuilder();
            if(r.stdout != null) {
                out.append(r.stdout).append(" ; ");
            }
            if(r.stderr != null) {
                out.append(r.stderr);
            }
            Log.v("ShellCommand.java", "canSU() su["+r.exit_value+"]: "+out);
            // Only exit value 0 counts; the output text is logged but not parsed.
            can_su = r.success();
        }
        return can_su;
    }

    public class CommandResult {
        //stdout,stderrそれと終了値のクラスです
        public final String stdout;
        public final String stderr;
        public final Integer exit_value;

        /**
         * Result holding only an exit code, with both output strings null.
         */
        CommandResult(Integer exit_value_in) {
            this(exit_value_in, null, null);
        }

        CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
            exit_value = exit_value_in;
            stdout = stdout_in;
            stderr = stderr_in;
        }

        /**
         * True when the command ran and exited with 0.
         */
        public boolean success() {
            return exit_value != null && exit_value == 0;
        }
    }

    public class SH {
        private String SHELL = "sh";

        public SH(String SHELL_in) {
            SHELL = SHELL_in;
        }
        /**
         * Reads only the lines that ready() reports as already available, without waiting for
         * more; it joins them with newlines and returns null when nothing was ready on the first
         * check.
         */
        private String getStreamLines(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = null;
            Exception failure;

            try {
                if (reader.ready()) {
                    buffer = new StringBuffer(reader.readLine());
                }
            } catch (Exception ex) {
                Log.e("ShellCommand.java", ex.getMessage());
                return null;
            }
            while (true) {
                try {
                    while (reader.ready()) {
                        buffer.append("\n").append(reader.readLine());
                    }
                    reader.close();
                    String out = null;
                    if (buffer != null) {
                        out = buffer.toString();
                    }
                    return out;
                } catch (Exception ex) {
                    // 読み込みエラーをログに出して再試行する
                    try {
                        Log.e("ShellCommand.java", ex.getMessage());
                    } catch (Exception logEx) {
                        failure = logEx;
                        break;
                    }
                }
            }
            Log.e("ShellCommand.java", failure.getMessage());
            return null;
        }

        private Process run(String cmd) {
            Process p = null;
            try {
                // Starts the shell itself (sh or su) and feeds it the command on stdin; exec
                // replaces the shell with the command, so the exit code is the command's own.
                p = Runtime.getRuntime().exec(SHELL);
                DataOutputStream toProcess = new DataOutputStream(p.getOutputStream());
                toProcess.writeBytes("exec " + cmd + "\n");
                toProcess.flush();
                toProcess.close();
            } catch(Exception e) {
                Log.e("ShellCommand.java", "Exception while trying to run: '" + cmd + "' " + e.getMessage());
            }
            // Returns null if exec failed; runWaitFor then hits a NullPointerException and returns
            // null.
            return p;
        }

        public CommandResult runWaitFor(String cmd) {
            Process p = run(cmd);
            try {
                Integer exit_value = p.waitFor();

                String stdout = getStreamLines(p.getInputStream());
                String stderr = getStreamLines(p.getErrorStream());
                p.destroy();
                return new CommandResult(exit_value, stdout, stderr);
            } catch (InterruptedException e) {
                Log.e("ShellCommand.java", "localInterruptedException runWaitFor " + e.toString());
            }
            catch (NullPointerException e) {
                Log.e("ShellCommand.java", "localNullPointerException runWaitFor " + e.toString());
            }
            return null;
        }
    }
}
