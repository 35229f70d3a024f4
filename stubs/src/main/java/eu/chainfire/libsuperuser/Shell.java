package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libsuperuser's Shell (not served by any registry): SH runs the command in a real
 * `sh -c` and collects its output lines; root is never available here, so SU reports unavailable and
 * its pool refuses to run.
 */
public class Shell {

    public static class SU {
        /**
         * Fixed false in this stub, whereas libsuperuser actually starts su and checks that the
         * shell it gets runs as root.
         */
        public static boolean available() {
            return false;
        }
    }

    public static class Pool {
        public static final PoolWrapper SH = new PoolWrapper(false);
        public static final PoolWrapper SU_2 = new PoolWrapper(true);
    }

    public static class PoolWrapper {
        private final boolean root;

        PoolWrapper(boolean root) {
            this.root = root;
        }

        /**
         * Runs the command (a String, or a List or array of them run one after another) and adds
         * its stdout and stderr lines to the lists, cleared first when clear is set.
         *
         * @return the exit code of the last command
         */
        public int run(Object commands, List<String> output, List<String> error, boolean clear) throws IOException {
            if (root) {
                throw new IOException("su is not available");
            }
            if (clear) {
                if (output != null) output.clear();
                if (error != null) error.clear();
            }
            int exit = 0;
            for (String command : toList(commands)) {
                // Each command gets a fresh sh -c, so a cd or variable set by one is gone for the
                // next, unlike libsuperuser's pool, which feeds the commands of a run call to one
                // long-lived shell.
                Process process = new ProcessBuilder("sh", "-c", command).start();
                process.getOutputStream().close();
                List<String> out = readLines(process.getInputStream());
                List<String> err = readLines(process.getErrorStream());
                try {
                    exit = process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
                if (output != null) output.addAll(out);
                if (error != null) error.addAll(err);
            }
            return exit;
        }

        private static List<String> toList(Object commands) {
            List<String> list = new ArrayList<>();
            if (commands instanceof String) {
                list.add((String) commands);
            } else if (commands instanceof List) {
                for (Object o : (List<?>) commands) list.add(String.valueOf(o));
            } else if (commands instanceof String[]) {
                for (String s : (String[]) commands) list.add(s);
            }
            return list;
        }

        private static List<String> readLines(InputStream in) throws IOException {
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            return lines;
        }
    }
}
