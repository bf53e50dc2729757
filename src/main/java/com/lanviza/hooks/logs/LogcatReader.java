package com.lanviza.hooks.logs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the log from a `logcat -v threadtime` process, one line at a time on its own thread.
 * A line looks like "MM-DD HH:MM:SS.mmm  PID  TID L TAG: message"; its time is taken in the
 * device's time zone and the current year. Other lines (such as "--------- beginning of main")
 * are skipped. A process that cannot start, or that ends while the reader is on, is reported
 * once through onLogReaderFailed. While paused the process keeps running and its lines are
 * dropped; shutdown destroys it.
 */
public class LogcatReader extends LogReader {

    /**
     * Groups: 1 month, 2 day, 3 to 6 the time, 7 the level letter, 8 the tag (the lazy match
     * leaves trailing spaces out), 9 the message.
     */
    private static final Pattern LINE = Pattern.compile(
            "^(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)\\.(\\d{3})\\s+\\d+\\s+\\d+\\s+([A-Z])\\s(.*?)\\s*: (.*)$");
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private volatile Process process;

    public LogcatReader(LogListener listener) {
        super(listener, "lanviza-logcat");
    }

    @Override
    protected void read() throws Exception {
        Process started = new ProcessBuilder("logcat", "-v", "threadtime")
                .redirectErrorStream(true)
                .start();
        process = started;
        // shutdown may have come before process was set and then found nothing to destroy, so
        // destroy it here.
        if (isStopped()) {
            close();
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"));
        String line;
        // Once shutdown destroys the process, readLine ends with null or an exception. With the
        // reader stopped, neither counts as a failure.
        while ((line = reader.readLine()) != null && !isStopped()) {
            Matcher matcher = LINE.matcher(line);
            if (matcher.matches()) {
                deliver(parseTime(matcher), matcher.group(7), matcher.group(8), matcher.group(9));
            }
        }
    }

    @Override
    protected void close() {
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    private static long parseTime(Matcher matcher) {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int year = calendar.get(Calendar.YEAR);
        // Clears every field, so no part of the current time stays in the result.
        calendar.clear();
        calendar.set(year,
                Integer.parseInt(matcher.group(1)) - 1,
                Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)));
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(matcher.group(6)));
        // a line from late December read in early January belongs to the year before
        if (calendar.getTimeInMillis() > now + DAY_MILLIS) {
            // The one-day margin keeps a line slightly ahead of the clock in this year. For
            // example, 12-31 23:59 read at 01-01 00:05 first lands almost a year ahead and is
            // moved back.
            calendar.add(Calendar.YEAR, -1);
        }
        return calendar.getTimeInMillis();
    }
}
