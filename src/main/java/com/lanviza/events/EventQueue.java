/*
 * Buffers events in memory and moves them in batches of up to 64 either to an HTTP transport or to
 * files on disk, from one background thread. Callers add events with addEvent. startSession builds
 * the uploader over the shared events vector, queues leftover files and renames anonymous ones,
 * and startUploader starts the thread. Each loop pass either persists a batch, or sends the oldest
 * queued file, or else sends an in-memory batch. The upload callbacks clear the sending flag and
 * adjust the delay the loop sleeps between passes, while the lock object guards the file list, the
 * file counter and batch removal.
 */
package com.lanviza.events;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpClient;
import com.lanviza.model.Event;
import com.lanviza.network.transport.NetworkUtils;
import com.lanviza.network.transport.Transport;
import com.lanviza.session.Session;
import com.lanviza.settings.Settings;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFileFilter;
import com.lanviza.utils.ResponseKeys;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {

    /**
     * Number of events taken per batch, and also the in-memory count at which a batch is taken
     * without a flush request.
     */
    private static final int BATCH_SIZE = 64;
    /**
     * addEvent silently drops new events once this many are waiting in memory.
     */
    private static final int MAX_QUEUED_EVENTS = 4096;

    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";

    // retry backoff for failed uploads
    private static final int INITIAL_RETRY_DELAY_MS = 1000; // 1s
    /**
     * Cap for the doubling delay: starting from 1000 ms, failures give 2000, 4000, 8000, then
     * 15000 instead of 16000.
     */
    private static final int MAX_RETRY_DELAY_MS = 15000; // 15s

    /**
     * Queue of events not yet batched; the uploader removes from this same vector, and shutdown
     * swaps in a fresh one.
     */
    protected Vector<Event> events = new Vector<Event>();

    /**
     * Shared by callers, the uploader thread and the HTTP callbacks.
     */
    private final Object lock = new Object();

    private String storagePath;
    /**
     * Paths of files waiting to be uploaded; the head is sent next, and a failed upload is put
     * back at the front.
     */
    private List<String> persistedFiles = new Vector<String>();
    private Settings settings;
    private int fileCounter = 0;
    private EventUploader uploader;
    private Transport transport;
    /**
     * True while one request is in flight; it is set before each send and cleared by the
     * callbacks' onFinish or on a send exception.
     */
    private volatile boolean sending = false;
    /**
     * Serves both as the sleep between loop passes and as the retry backoff: it is reset on
     * success and doubled on failure.
     */
    private volatile int retryDelayMs = INITIAL_RETRY_DELAY_MS;
    /**
     * Read and written only on the uploader thread.
     */
    private boolean sendingPersisted = false;
    /**
     * When set, the loop writes batches to disk instead of sending them.
     */
    private volatile boolean offlineMode = false;

    /**
     * Background loop that moves events from the pending vector to disk or to the transport; a
     * null session means uploads are labelled with the anonymous id.
     */
    private class EventUploader extends Thread {

        private volatile boolean stopRequested = false;
        private volatile boolean flushRequested = false;
        /**
         * Read by addEvent through isDisabled; the loop itself never checks it.
         */
        private volatile boolean disabled = false;

        private final Session session;
        private final Vector<Event> pending;

        public EventUploader(Session session, Vector<Event> pending) {
            super("lanviza-event-manager");

            this.session = session;
            this.pending = pending;
        }

        /**
         * Removes up to max events from the head, keeping their order; with 100 pending and max
         * 64, 64 are returned and 36 stay. Callers hold lock.
         */
        private List<Event> takeBatch(int max) {
            Vector<Event> batch = new Vector<Event>(max);
            while (max > 0 && pending.size() > 0) {
                Event event = pending.remove(0);
                batch.add(event);
                max--;
            }
            return batch;
        }

        /**
         * Sends one file under the token parsed from its name, passing the stored collector when
         * there is one. sendNext has already dequeued the path, so if reading fails the file stays
         * on disk but is not queued again until loadPersistedFiles runs.
         */
        private void sendPersistedFile(String path) {
            try {
                String contents = FileUtils.readFile(path);
                // the upload token is taken from the file name
                String uploadToken = parseToken(path);
                String collector = parseCollector(contents);
                sending = true;

                // parseCollector gives null for files written while the transport had no
                // collector.
                if (collector == null) {
                    transport.sendEvents("20200227-2cbc4f3", uploadToken, contents, new PersistentUploadCallback(path));
                } else {
                    transport.sendEventsWithCollector("20200227-2cbc4f3", uploadToken, collector, contents, new PersistentUploadCallback(path));
                }
            } catch (Exception exc) {
                sending = false;
                Log.e(LogTags.Constants, "Exception while reading persistent file " + path, exc);
            }
        }

        /**
         * Serializes the batch with the transport's collector, if any, and sends it under the
         * session token; with no session it is saved to disk under the anonymous id instead. On an
         * exception the flag is cleared and the batch is only logged.
         */
        private void sendBatch(List<Event> batch) {
            try {
                if (batch.size() == 0) {
                    return;
                }

                JSONArray array = toJsonArray(batch);
                JSONObject root = new JSONObject();
                root.put(EVENTS_KEY, array);
                // overriding collector if present
                if (EventQueue.this.transport != null && EventQueue.this.transport.collector != null) {
                    root.put(COLLECTOR_KEY, EventQueue.this.transport.collector);
                }
                String data = root.toString();

                if (session == null) {
                    Log.v(LogTags.Constants, "Session has not been started, saving this batch to disk under token " + Session.anonymousId);
                    saveToDisk(Session.anonymousId, data);
                } else {
                    sending = true;
                    BatchUploadCallback callback = new BatchUploadCallback(data, session.getToken());
                    transport.sendEvents("20200227-2cbc4f3", session.getToken(), data, callback);
                }
            } catch (Exception e) {
                Log.e(LogTags.Constants, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Saves at most one batch to disk, and only when a flush is requested or a full batch is
         * waiting; with 100 pending and no flush, 64 are saved and 36 wait. The file is labelled
         * with the session token, or with the anonymous id.
         */
        private void persistBatch() {

            List<Event> batch = null;

            try {

                synchronized (lock) {
                    if (flushRequested || pending.size() >= BATCH_SIZE) {
                        batch = takeBatch(BATCH_SIZE);

                        // The flush request stays set until the queue is empty, so later passes
                        // keep taking partial batches.
                        if (pending.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }

                if (batch == null) {
                    return;
                }

                JSONArray array = toJsonArray(batch);
                JSONObject root = new JSONObject();
                root.put(EVENTS_KEY, array);
                // overriding collector if present
                if (EventQueue.this.transport != null && EventQueue.this.transport.collector != null) {
                    root.put(COLLECTOR_KEY, EventQueue.this.transport.collector);
                }
                String data = root.toString();

                String token = session != null ? session.getToken() : Session.anonymousId;

                saveToDisk(token, data);
            } catch (Exception exc) {
                Log.e(LogTags.Constants, "Failed to save events to disk", exc);
            }
        }

        /**
         * Runs on the caller's thread until pending is empty; callers request a flush first, since
         * only then does persistBatch take fewer than 64 events.
         */
        private void drainPending() {
            while (!pending.isEmpty()) {
                persistBatch();
            }
        }

        /**
         * Disk files come first: when a transport exists, the oldest queued file is sent, and an
         * in-memory batch is sent only when no file was. While the oldest path contains
         * "anonymous", the method returns without sending anything.
         */
        private void sendNext() {

            List<Event> batch = null;

            if (EventQueue.this.transport != null) {
                // send the oldest persisted file, if any
                String path = null;
                synchronized (lock) {
                    if (persistedFiles.size() > 0) {
                        Log.d(LogTags.Constants, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
                        path = persistedFiles.get(0);

                        // Anonymous files stay at the head until renameAnonymousFiles rewrites
                        // them with a session token.
                        if (!path.contains("anonymous")) {
                            persistedFiles.remove(0);
                        } else {
                            Log.d(LogTags.Constants, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }
                    }
                }
                if (path != null) {
                    // Remembered so that the next in-memory batch can log that the disk backlog
                    // has been handed off. The batch waits for a later pass, so only one request
                    // is outstanding.
                    sendingPersisted = true;
                    sendPersistedFile(path);
                    return;
                }
            }

            synchronized (lock) {
                if (flushRequested || pending.size() >= BATCH_SIZE) {
                    Log.d(LogTags.Constants, "There are " + pending.size() + " events in memory, sending out a batch of " + BATCH_SIZE);
                    batch = takeBatch(BATCH_SIZE);

                    if (pending.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (batch != null) {

                if (sendingPersisted) {
                    sendingPersisted = false;
                    Log.d(LogTags.Constants, "All persistent events from disk have been sent to server");
                }

                sendBatch(batch);
            }
        }

        /**
         * Interrupts are swallowed, so interrupting the thread only shortens one sleep.
         */
        private void sleepMillis(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        /**
         * The flag is set outside the lock; the lock only guards the logged size.
         */
        public void forceFlush() {
            flushRequested = true;

            synchronized (lock) {
                Log.d(LogTags.Constants, "Forcing a flush of all " + pending.size() + " events that are in memory");
            }
        }

        /**
         * Loops until a stop is requested, no flush is pending and pending is empty; files still
         * on disk or an in-flight request do not keep it running. Each pass sleeps retryDelayMs,
         * so after failures the loop also polls more slowly.
         */
        @Override
        public void run() {

            Log.d(LogTags.Constants, "Starting event uploader background thread");

            while (true) {

                // While an upload is in flight nothing new is started; the callbacks' onFinish() clears
                // sending, so at most one request is outstanding at a time.
                if (!sending) {

                    Settings settings = EventQueue.this.settings;

                    // Offline mode diverts batches to disk, and so does a failed network check
                    // when the settings enable connectivity checks.
                    boolean shouldJustStore = offlineMode || (settings != null && settings.isConnectivityCheckEnabled() && !NetworkUtils.isNetworkAvailable());

                    if (shouldJustStore) {
                        persistBatch();
                    } else {
                        sendNext();
                    }
                }

                sleepMillis(retryDelayMs);

                // The stop check comes after the pass, so a stop with events left still lets them
                // be persisted or sent first.
                if (stopRequested) {
                    if (!flushRequested && pending.isEmpty()) {
                        break;
                    }
                }
            }

        }

        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Renames each queued file whose path contains "anonymous" to carry the given token,
         * keeping its directory and final dot-separated suffix. The entry is replaced in place, so
         * queue order is kept.
         */
        public void renameAnonymousFiles(String token) {
            Log.v(LogTags.Constants, "Update saved file names with new token (" + ResponseKeys.firstLine(token) + ")");
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); i++) {
                    String path = ResponseKeys.firstLine(persistedFiles.get(i));
                    if (path.contains("anonymous")) {
                        File oldFile = new File(path);
                        String[] split = path.split("\\.");
                        String extension = split[split.length - 1];
                        // For example, a path ending ".000002" becomes the same directory plus
                        // prefix, token and ".000002".
                        String newPath = ResponseKeys.firstLine(oldFile.getParent() + "/" + "lanviza-events" + "." + token + "." + extension);
                        Log.v(LogTags.Constants, "Found matching event file, renaming to " + ResponseKeys.firstLine(newPath));
                        File newFile = new File(newPath);
                        oldFile.renameTo(newFile);
                        persistedFiles.remove(i);
                        persistedFiles.add(i, newPath);
                    }

                }
            }
        }
    }

    /**
     * Builds one array element per event from its toJson, in list order.
     */
    private static JSONArray toJsonArray(List<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(event.toJson());
        }
        return array;
    }

    /**
     * Writes data to a new file named from the prefix, the token and a counter, then queues its
     * path. Nothing is written when no storage path is set, and a failed write is only logged.
     */
    private void saveToDisk(String token, String data) {

        if (storagePath == null) {
            Log.v(LogTags.Constants, "Cannot save events to disk, path is not defined");
            return;
        }

        // The counter is zero-padded to six digits, so the first file gets suffix "000001" and
        // names sort in write order; it restarts at zero per instance and skips the names of
        // files still on disk, such as an earlier run's unsent ones.
        String path;
        // Picking the name under the lock keeps two writers from taking the same counter.
        synchronized (lock) {
            do {
                fileCounter += 1;
                path = storagePath + "/" + "lanviza-events" + "." + token + "." + String.format("%06d", fileCounter);
            } while (new File(path).exists());
        }

        Log.v(LogTags.Constants, "Writing " + data.length() + " bytes to disk at " + ResponseKeys.firstLine(path));

        try {
            // The path is queued only after the write succeeds.
            FileUtils.writeFile(path, data.getBytes("UTF-8"));
            Log.v(LogTags.Constants, "Saved to disk " + data.getBytes().length + " bytes");
            synchronized (lock) {
                persistedFiles.add(path);
            }
        } catch (Exception e) {
            Log.e(LogTags.Constants, "Could not save persistent data for token " + ResponseKeys.firstLine(token), e);
        }

    }

    /**
     * Queues each file in the storage directory whose name matches the prefix filter; a null path,
     * or listFiles returning null, leaves the queue unchanged.
     */
    private void loadPersistedFiles() {
        if (null == storagePath) {
            return;
        }

        File[] list = new File(storagePath).listFiles(new PrefixFileFilter("lanviza-events"));

        if (null == list) {
            return;
        }

        synchronized (lock) {
            for (File file : list) {
                // Files left on disk from earlier runs are queued when a session starts, before
                // anonymous names are swapped for its token, in the order listFiles returns them;
                // files this run already queued are not queued again.
                String path = file.getAbsolutePath();
                if (!persistedFiles.contains(path)) {
                    persistedFiles.add(path);
                }
            }
        }
    }

    /**
     * Callback for a file upload: success deletes the file, failure requeues it, and both adjust
     * the retry delay.
     */
    private class PersistentUploadCallback extends HttpClient {

        private String path;

        private PersistentUploadCallback(String path) {
            this.path = path;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(LogTags.Constants, "Successfully sent " + path + " over the wire");
            // successfully sent
            File file = new File(path);
            file.delete();
            retryDelayMs = INITIAL_RETRY_DELAY_MS;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            Log.v(LogTags.Constants, "Failed to send " + path + " over the wire, adding back to queue");
            super.onFailure(error, content);
            // failed uploading, need to keep persisting it
            synchronized (lock) {
                // Putting the path at the front means the same file is retried before newer ones.
                persistedFiles.add(0, path);
            }

            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // onFinish() clears the in-flight flag after both success and failure, letting the loop start
            // the next upload.
            sending = false;
        }
    }

    private static String parseToken(String path) {
        int pos1 = path.lastIndexOf("/lanviza-events.");
        if (pos1 >= 0) {
            // The token is the text between "/lanviza-events." and the next dot, e.g.
            // ".../lanviza-events.abc.000003" yields "abc"; null is returned when the prefix or
            // the second dot is missing.
            int pos2 = path.indexOf('.', pos1 + "/lanviza-events.".length());
            if (pos2 > 0) {
                return path.substring(pos1 + "/lanviza-events.".length(), pos2);
            }
        }

        Log.e(LogTags.Constants, "Could not parse token from " + path);
        return null;
    }

    /**
     * Returns the stored collector, or null when the content is not a JSON object or has no
     * collector key.
     */
    private static String parseCollector(String content) {
        String result = null;
        try {
            JSONObject obj = new JSONObject(content);
            result = obj.getString(COLLECTOR_KEY);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Callback for an in-memory batch; it keeps the serialized payload and the sending session's
     * token so that a failed batch can be written to disk.
     */
    private class BatchUploadCallback extends HttpClient {

        private String payload;
        private final String token;

        public BatchUploadCallback(String payload, String token) {
            this.payload = payload;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            // Only success resets the delay; a failure doubles it up to the cap.
            retryDelayMs = INITIAL_RETRY_DELAY_MS;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            sending = false;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // failed to send, save to disk
            Log.v(LogTags.Constants, "Failed to send some events over the wire, saving to disk");
            // The failed payload is saved under the token of the session that sent it, which may
            // have been shut down since, so it will be retried from disk later.
            saveToDisk(token, payload);
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
        }
    }

    /**
     * Has no effect before startSession.
     */
    public void requestFlush() {
        if (uploader != null) {
            uploader.forceFlush();
        }
    }

    /**
     * Thread.start throws IllegalThreadStateException for an uploader that was already started, so
     * this runs once per startSession.
     */
    public void startUploader() {
        // going online ends the offline mode of an earlier failed start
        offlineMode = false;
        if (uploader != null) {
            uploader.start();
        }
    }

    /**
     * Disables and flushes the current uploader, then asks it to stop once its memory queue is
     * empty.
     */
    public void shutdown() {
        setDisabled(true);
        requestFlush();
        if (uploader != null) {
            // stop event sending once all in-memory events have been sent
            uploader.requestStop();
            // The old thread keeps its own reference to the replaced vector and still drains it,
            // while new events go to the fresh vector. With no uploader, isDisabled returns false
            // again, so addEvent accepts events.
            uploader = null;
            events = new Vector<Event>();
        }
    }

    /**
     * Writes all in-memory events to disk on the caller's thread and blocks further adds.
     */
    public void flushAll() {
        setDisabled(true);
        if (uploader != null) {
            uploader.forceFlush();
            uploader.drainPending();
        }
    }

    /**
     * A running loop now stores batches instead of sending them.
     */
    public void enableOfflineMode() {
        Log.v(LogTags.Constants, "Enabling offline-mode for this session");
        offlineMode = true;
        requestFlush();
        if (uploader == null) {
            // There is no session, so the events go to disk now, under the anonymous token.
            EventUploader offline = new EventUploader(null, events);
            offline.forceFlush();
            offline.drainPending();
        }
    }

    /**
     * Builds an uploader over the shared events vector, which does not run until startUploader.
     * Leftover files are queued before the rename, so anonymous ones from earlier runs get the
     * token too.
     */
    public void startSession(Session session) {
        uploader = new EventUploader(session, events);
        loadPersistedFiles();
        propagateToken();
    }

    /**
     * Used to swap anonymous tokens for real ones
     */
    private void propagateToken() {
        if (uploader.session != null) {
            uploader.renameAnonymousFiles(uploader.session.getToken());
        }
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * Has no effect before startSession or after shutdown.
     */
    public void setDisabled(boolean disabled) {
        if (uploader != null) {
            uploader.disabled = disabled;
        }
    }

    public void setStoragePath(String path) {
        this.storagePath = path;
    }

    public boolean isDisabled() {
        if (uploader != null) {
            return uploader.disabled;
        }
        return false;
    }

    /**
     * Events are dropped while disabled, or when the queue already holds 4096.
     */
    public void addEvent(Event event) {

        if (isDisabled()) {
            return;
        }

        // Only events whose timestamp is -1 get one, in whole seconds since session start; 2500 ms
        // after start gives 2.
        if (uploader != null && uploader.session != null && event.getTimestamp() == -1.0) {
            long nowInMillis = System.currentTimeMillis();
            long sessionStartMillis = uploader.session.getStartTime();

            event.setTimestamp((nowInMillis - sessionStartMillis) / 1000L);
        }

        synchronized (lock) {
            if (events.size() < MAX_QUEUED_EVENTS) {
                events.add(event);
            }
        }
    }

    /**
     * A read-only view of the current vector; after shutdown replaces the vector, the view still
     * points at the old one.
     */
    public List<Event> getEvents() {
        return Collections.unmodifiableList(events);
    }

    @Override
    public String toString() {
        String str = "EventQueue " + super.toString() + " (size of pending events=" + events.size() + ")\n";

        synchronized (lock) {
            for (Event event : events) {
                str += event.toString() + "\n";
            }
            str += " (size = " + events.size() + ")";
        }

        return str;
    }

    /**
     * Wraps the type in a one-entry map and queues it through addEvent, so the disabled and size
     * rules apply.
     */
    public void addEventOfType(int type) {
        Map<String, Object> data = new HashMap<String, Object>(1);
        data.put("type", type);
        Event event = new Event(16, data);
        addEvent(event);
    }

    /**
     * Works like addEventOfType with one extra entry; a key of "type" would replace the type
     * value.
     */
    public void addEventWithData(int type, String key, Object value) {
        Map<String, Object> data = new HashMap<String, Object>(2);
        data.put("type", type);
        data.put(key, value);
        Event event = new Event(16, data);
        addEvent(event);
    }

}
