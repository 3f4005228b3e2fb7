/*
 * Runs one command through su -c and reads all of standard output, then all of standard error,
 * into line lists. It then waits for the exit code and wraps everything in a Result. ok reports
 * whether a plain id command exits with 0 under su.
 */
package com.dornelor.boostify.shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootShell {
    private RootShell() { }
    public static Result run(String cmd) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"su","-c", cmd});
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
                 BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                List<String> o = new ArrayList<>();
                List<String> e = new ArrayList<>();
                String line;
                while ((line = out.readLine()) != null) o.add(line);
                while ((line = err.readLine()) != null) e.add(line);
                int code = p.waitFor();
                return new Result(code, o, e);
            }
        } catch (Exception ex) {
            // A failure to start, read or wait becomes exit code 255 with the exception text as
            // the only stderr line, so callers get a Result instead of an exception.
            return new Result(255, Collections.emptyList(), Collections.singletonList(ex.toString()));
        } finally {
            // The process is destroyed on both the success and the failure path, after the exit
            // code has already been taken.
            if (p != null) p.destroy();
        }
    }
    public static boolean ok() { return run("id").code == 0; }
    public static class Result {
        public final int code; public final List<String> out; public final List<String> err;
        public Result(int c, List<String> o, List<String> e) { code = c; out = o; err = e; }
        /**
         * Lines are rejoined with newlines, so the text has no trailing line break.
         */
        public String stdout(){ return String.join("\n", out); }
        public String stderr(){ return String.join("\n", err); }
    }
}
