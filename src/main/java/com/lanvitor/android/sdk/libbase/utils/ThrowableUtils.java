/*
 * getFullStackTrace walks the cause chain, takes each throwable's own frame lines from
 * getStackFrames, and trims the frames each cause shares with its wrapper using
 * removeCommonFrames. The root cause is listed first, and each wrapper follows it under a " Caused
 * by: " prefix.
 */
package com.lanvitor.android.sdk.libbase.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Formats a throwable and its causes into a stack trace text.
 */
public class ThrowableUtils {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public ThrowableUtils() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    public static List<String> getStackFrames(final Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors, true));

        String content = errors.toString();
        StringTokenizer stringTokenizer = new StringTokenizer(content, LINE_SEPARATOR);
        List<String> result = new ArrayList<>();
        boolean flag = false;
        // Keeps lines whose text before the first "at" is blank, which are the frame lines, and
        // stops at the first other line after frames began, so only the top throwable's own frames
        // are returned.
        while (stringTokenizer.hasMoreTokens()) {
            String line = stringTokenizer.nextToken();
            int at = line.indexOf("at");
            if (at != -1 && line.substring(0, at).trim().isEmpty()) {
                result.add(line);
                flag = true;
            } else if (flag) {
                break;
            }
        }
        return result;
    }

    public static String getFullStackTrace(final Throwable throwable) {
        List<Throwable> throwables = new ArrayList<>();
        Throwable t = throwable;
        // The contains check stops at a throwable already seen, so a cyclic chain ends; throwable
        // must be non-null.
        while (t != null && !throwables.contains(t)) {
            throwables.add(t);
            t = t.getCause();
        }
        int size = throwables.size();
        List<String> frames = new ArrayList<>();
        List<String> nextTrace = getStackFrames(throwables.get(size - 1));
        // Counts down from the root cause. For A caused by B, i = 1 adds B and its frames minus
        // those shared with A, then i = 0 adds " Caused by: " A and all of A's frames.
        for (int i = size; --i >= 0; ) {
            List<String> trace = nextTrace;
            if (i != 0) {
                nextTrace = getStackFrames(throwables.get(i - 1));
                removeCommonFrames(trace, nextTrace);
            }
            if (i == size - 1) {
                frames.add(throwables.get(i).toString());
            } else {
                frames.add(" Caused by: " + throwables.get(i).toString());
            }
            frames.addAll(trace);
        }

        StringBuilder sb = new StringBuilder();
        for (String element : frames) {
            sb.append(element).append(LINE_SEPARATOR);
        }
        return sb.toString();
    }

    public static void removeCommonFrames(final List<String> causeFrames,
                                          final List<String> wrapperFrames) {
        int causeFrameIndex = causeFrames.size() - 1;
        int wrapperFrameIndex = wrapperFrames.size() - 1;
        // Walks both lists from the end in lockstep and removes every equal pair, not just an
        // unbroken shared tail, changing causeFrames in place.
        while (causeFrameIndex >= 0 && wrapperFrameIndex >= 0) {
            String causeFrame = causeFrames.get(causeFrameIndex);
            String wrapperFrame = wrapperFrames.get(wrapperFrameIndex);
            if (causeFrame.equals(wrapperFrame)) {
                causeFrames.remove(causeFrameIndex);
            }
            causeFrameIndex--;
            wrapperFrameIndex--;
        }
    }
}
