package com.lanviza.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {

    /**
     * The throwable's stack trace with its causes, as printStackTrace writes it.
     */
    public static String format(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Causes and suppressed exceptions are included, each in its own section.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
