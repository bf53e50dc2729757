package com.lanviza.hooks.logs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the kernel's main log device, /dev/log/main, where it exists. Each record is a
 * little-endian logger_entry: payload length (u16), header size (u16, 0 for the 20-byte v1
 * header), pid, tid, seconds and nanoseconds (s32 each), then the payload: a priority byte, the
 * tag and the message, each ended by a NUL. Any failure (no device, a read error, a broken
 * record) is reported once through onLogReaderFailed.
 */
public class LogFileReader extends LogReader {

    private static final String LOG_FILE = "/dev/log/main";
    // the kernel's largest record, header included; a read must have room for a whole record
    private static final int MAX_ENTRY_LENGTH = 5 * 1024;
    /**
     * Two u16 and four s32 fields: 2*2 + 4*4 = 20 bytes.
     */
    private static final int V1_HEADER_SIZE = 20;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private volatile InputStream input;

    public LogFileReader(LogListener listener) {
        super(listener, "lanviza-log-file");
    }

    @Override
    protected void read() throws IOException {
        InputStream in = new FileInputStream(LOG_FILE);
        input = in;
        // shutdown may have run before input was set, and its close then found nothing to close,
        // so close here.
        if (isStopped()) {
            close();
            return;
        }

        // Room for two records, so a whole record still fits after an incomplete one is kept.
        byte[] buffer = new byte[2 * MAX_ENTRY_LENGTH];
        int filled = 0;
        while (!isStopped()) {
            int count = in.read(buffer, filled, buffer.length - filled);
            // End of the device. Returning while not stopped is reported by LogReader as a
            // failure.
            if (count < 0) {
                return;
            }
            filled += count;

            int pos = 0;
            // Four bytes are enough to read the length and the header size.
            while (filled - pos >= 4) {
                int length = u16(buffer, pos);
                int headerSize = u16(buffer, pos + 2);
                if (headerSize == 0) {
                    headerSize = V1_HEADER_SIZE;
                }
                // A header shorter than v1 or a record over the maximum cannot be parsed. Throwing
                // ends reading and counts as a failure.
                if (headerSize < V1_HEADER_SIZE || headerSize + length > MAX_ENTRY_LENGTH) {
                    throw new IOException("Malformed log entry");
                }
                // Only part of the record has been read; it is kept for the next read.
                if (filled - pos < headerSize + length) {
                    break;
                }
                // The seconds lie at offset 12 and the nanoseconds at 16, after length, header
                // size, pid and tid. For example, 5 s and 250000000 ns give 5250 ms.
                long seconds = s32(buffer, pos + 12);
                long nanos = s32(buffer, pos + 16);
                parsePayload(buffer, pos + headerSize, length, seconds * 1000 + nanos / 1000000);
                pos += headerSize + length;
            }

            // keep the start of an incomplete record; what is left is smaller than one record,
            // so the next read still has room for a whole one
            System.arraycopy(buffer, pos, buffer, 0, filled - pos);
            filled -= pos;
        }
    }

    @Override
    protected void close() {
        InputStream in = input;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void parsePayload(byte[] buffer, int start, int length, long timestampMillis) {
        if (length < 1) {
            return;
        }
        int end = start + length;
        int priority = buffer[start];
        int tagStart = start + 1;
        int tagEnd = indexOfNul(buffer, tagStart, end);
        // A payload with no NUL after the tag gives an empty message, and reading never runs past
        // the record.
        int messageStart = Math.min(tagEnd + 1, end);
        int messageEnd = indexOfNul(buffer, messageStart, end);
        String tag = new String(buffer, tagStart, tagEnd - tagStart, UTF_8);
        String message = new String(buffer, messageStart, messageEnd - messageStart, UTF_8);
        deliver(timestampMillis, level(priority), tag, message);
    }

    private static int indexOfNul(byte[] buffer, int from, int end) {
        for (int i = from; i < end; i++) {
            if (buffer[i] == 0) {
                return i;
            }
        }
        return end;
    }

    private static String level(int priority) {
        switch (priority) {
            case 3:
                return "D";
            case 4:
                return "I";
            case 5:
                return "W";
            case 6:
                return "E";
            case 7:
                return "F";
            default:
                // Values above 7 count as F. Values 0 to 2 count as V, as do byte values of 128 or
                // more, which read as negative.
                return priority > 7 ? "F" : "V";
        }
    }

    private static int u16(byte[] b, int pos) {
        // Little-endian: bytes 0x10, 0x02 give 0x0210 = 528.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    private static int s32(byte[] b, int pos) {
        // The top byte is left unmasked, so its sign carries into the int: bytes ff ff ff ff give
        // -1.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | b[pos + 3] << 24;
    }
}
