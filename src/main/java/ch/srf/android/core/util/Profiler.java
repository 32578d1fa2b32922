/*
 * Times code sections and writes the results on a background thread to a daily tab-separated file,
 * with a matching line in the Android log. A caller calls start(), runs its code, then stop(),
 * which queues a Writer.Record holding the elapsed time, the network state and a reference to the
 * Profiler itself. The Writer thread drains that queue, filters records by the Configuration tags,
 * and appends one line per record. Configuration is shared through a static instance, stores the
 * enabled flag in the preference store and owns the Writer thread, which exists only while
 * profiling is enabled. Result later deletes the output directory or copies it and offers it for
 * mailing.
 */
package ch.srf.android.core.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.activity.command.SendMail;
import ch.srf.android.core.defer.Defer;
import ch.srf.android.core.defer.DeferFactory;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.PermissionHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * super simple wrapper to measure and profile source code snippets<br/>
 * just "wrap" your statements between a start() and stop() call<br/>
 * typical configuration includes connection info<br/>
 * output gets stored in a file which can be sent via Results
 * <p>
 * requirements: storage permission
 */
public class Profiler {

    private final static String TAG = "Profiler";

    /**
     * Created when the class loads, so loading Profiler already reads the application files dir
     * and the preference store from Srf.Configuration; every instance built without an explicit
     * configuration shares it.
     */
    private final static Configuration globalConfiguration = new Configuration();

    public static Configuration getConfiguration() {
        return globalConfiguration;
    }

    private String tag;

    /**
     * Used as MessageFormat arguments for message when the line is written; null means message is
     * written verbatim.
     */
    private Object[] args;

    /**
     * Android log priority for the log copy of each line, replaced by Log.ERROR when the limit is
     * exceeded.
     */
    private int logLevel = Log.VERBOSE;

    /**
     * Threshold in milliseconds, where -1 disables it; only a duration strictly above it raises
     * the log priority, e.g. with limit 500 a duration of 501 logs as ERROR and 500 does not.
     */
    private long limit = -1;

    private String message;

    private Configuration configuration;

    /**
     * Zero means not running; stop() refuses to queue while it is zero, so each start() yields at
     * most one record.
     */
    private long startTime;

    public Profiler(String tag, Configuration configuration) {
        this.tag = tag;
        this.configuration = configuration;
    }

    public Profiler(String tag) {
        this(tag, getConfiguration());
    }

    public Profiler() {
        this(TAG, getConfiguration());
    }

    public Profiler out(String message, Object... args) {
        this.message = message;
        this.args = args;
        return this;
    }

    public Profiler msg(String message) {
        this.message = message;
        return this;
    }

    public Profiler args(Object... args) {
        this.args = args;
        return this;
    }

    public Profiler limit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Calls reset() first, which nulls args, so args given through out() or args() before start()
     * are lost and must be set after start().
     */
    public Profiler start() {
        reset();
        this.startTime = System.currentTimeMillis();
        return this;
    }

    /**
     * The duration is fixed here, because Record computes it from startTime on the calling thread
     * before the asynchronous write. When profiling is disabled or no writer runs, nothing is
     * queued and the timing is discarded.
     */
    public Profiler stop() {
        Writer writer = configuration.writer;
        if (!configuration.isEnabled() || writer == null) {
            return reset();
        }
        // A second stop() without a new start() lands here, because the first one cleared
        // startTime.
        if (startTime == 0) {
            LogHelper.log(this, LogHelper.VERBOSE, "stop without prior start called");
            return this;
        }
        writer.queue.add(new Writer.Record(this, startTime));
        this.startTime = 0;
        return this;
    }

    /**
     * Keeps message, tag, limit and logLevel, so a configured instance can be reused for further
     * start()/stop() pairs.
     */
    public Profiler reset() {
        args = null;
        startTime = 0;
        return this;
    }

    /**
     * Consumer thread for the records queued by stop(), running at minimum priority and polling
     * the queue every 10 ms.
     */
    static class Writer extends Thread {

        /**
         * A Vector, whose methods are synchronized, so stop() on caller threads can add while this
         * thread removes.
         */
        private List<Record> queue = new Vector<>();

        /**
         * Set by interrupt(); run() stops once it is true, or earlier when sleep() throws
         * InterruptedException.
         */
        private boolean interrupted;

        private Configuration configuration;

        /**
         * Open writers keyed by full file name, filled by openFile() and emptied by closeAll()
         * after every pass, so files are reopened in append mode each time.
         */
        private Map<String, FileWriter> writers = new HashMap<>();

        /**
         * Names the file per day, so records written after midnight go to a new file.
         */
        private DateFormat fileDateFormat		  = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        /**
         * The timestamp at the start of each file line is the write time, not the moment stop()
         * was called.
         */
        private DateFormat messageDateFormat	  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

        private DecimalFormat messageDecimalFormat = new DecimalFormat("#,###,###");

        Writer(Configuration configuration) {
            super("Profiler");
            setPriority(MIN_PRIORITY);
            this.configuration = configuration;
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            // Groups thousands with an apostrophe, e.g. 1234567 formats as 1'234'567; the pattern
            // has no fraction digits, so the decimal separator does not appear for whole
            // millisecond values.
            symbols.setGroupingSeparator('\'');
            symbols.setDecimalSeparator('.');
            messageDecimalFormat.setDecimalFormatSymbols(symbols);
        }

        @Override
        public void run() {
            try {
                while (!interrupted) {
                    writePending();
                    sleep(10);
                }
            } catch (InterruptedException e) {
                LogHelper.log(this, LogHelper.WARN, "profiler interrupted", e);
            }
        }

        @Override
        public void interrupt() {
            this.interrupted = true;
            super.interrupt();
        }

        /**
         * Builds path/<date>-<applicationId>-profiler.txt and reuses the writer already open for
         * that name in the current pass. Returns null when the configuration has no path, and
         * throws IOException when the directory cannot be created.
         */
        private FileWriter openFile() throws IOException {
            String path = configuration.getFilePathAsString();
            if (path == null) {
                return null;
            }
            String filename = path + File.separator
                            + MessageFormat.format("{0}-{1}-profiler.txt", fileDateFormat.format(new Date()), Srf.Configuration.getApplicationId());
            if (!writers.containsKey(filename)) {
                File directory = new File(path);
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("could not access target directory: " + directory);
                }
                File file = new File(filename);
                //open in append mode
                writers.put(filename, new FileWriter(file, true));
            }
            return writers.get(filename);
        }

        /**
         * Closing flushes the buffered text to disk; a failure on one file is logged and the
         * remaining files are still closed.
         */
        private void closeAll() {
            for (String filename : writers.keySet()) {
                try {
                    FileWriter writer = writers.get(filename);
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                    LogHelper.log(this, LogHelper.ERROR, "close file write", e);
                }
            }
            writers.clear();
        }

        /**
         * Removes records one at a time and writes each as duration, grouped duration with ms,
         * network type, connection quality, tag and message, tab separated, e.g. 1234 gives 1234,
         * then 1'234ms, then the rest. Records whose tag does not match are dropped; an exception
         * on one record is logged and the loop goes on with the next.
         */
        private void writePending() {

            while (!queue.isEmpty()) {
                try {
                    Record record = queue.remove(0);
                    if (!configuration.match(record.instance.tag)) {
                        continue;
                    }
                    FileWriter writer = openFile();
                    if (writer != null) {
                        String message = record.duration + "\t"
                                + messageDecimalFormat.format(record.duration)
                                + "ms\t"
                                + record.networkTypeAndConnectionQuality.first
                                + "\t"
                                + record.networkTypeAndConnectionQuality.second
                                + "\t"
                                + record.instance.tag
                                + "\t"
                                + (record.instance.args == null ? record.instance.message : MessageFormat.format(record.instance.message, record.instance.args));
                        Log.println(
                                        (record.instance.limit != -1 && record.duration > record.instance.limit ? Log.ERROR : record.instance.logLevel),
                                        record.instance.tag,
                                        message);
                        writer.write(messageDateFormat.format(new Date()) + "\t" + message + "\n");
                    } else {
                        // no target file available, keep the remaining records queued
                        break;
                    }
                } catch (Exception e) {
                    LogHelper.log(this, LogHelper.ERROR, "write migration storage", e);
                }
            }
            // Runs after every pass, even an empty one, so no file stays open between polls.
            closeAll();
        }

        /**
         * Snapshot made by stop() on the caller thread; it holds the Profiler itself, so tag,
         * message, args, limit and logLevel are read only when the Writer handles it, and changes
         * made before that show up in the output.
         */
        static class Record {

            Profiler instance;

            long duration;

            /**
             * Read when the record is built, so it reflects the network at stop() time.
             */
            Pair<NetworkUtil.NetworkType, NetworkUtil.ConnectionQuality> networkTypeAndConnectionQuality;

            public Record(Profiler instance, long startTime) {
                this.instance = instance;
                this.duration = System.currentTimeMillis() - startTime;
                this.networkTypeAndConnectionQuality = NetworkUtil.getNetworkTypeAndConnectionQuality();
            }
        }
    }

    /**
     * results of profiler configruation
     */
    public static class Result {

        private Configuration configuration;

        public Result(Configuration configuration) {
            this.configuration = configuration;
        }

        /**
         * Deletes the whole path/suffix directory, including files from earlier days; does nothing
         * when no path is configured or the directory does not exist.
         */
        public void clear(Context context) {

            String path = configuration.getFilePathAsString();
            if (path == null) {
                return;
            }

            File directory = new File(path);
            if (directory.exists()) {
                FileUtil.delete(directory);
            }
        }

        /**
         * Runs as an async task and makes up to three attempts, sleeping 2 seconds after each
         * failed one; an attempt succeeds when the storage permissions are granted and launch()
         * reports success. If no attempt succeeds the result is ACCESS_DENIED, even when
         * permission was granted but launch() kept returning false.
         */
        public Defer<State> send(@NonNull Context context) {
            return DeferFactory.getInstance()
                               .forAsyncTask(() -> {
                                   Pair<String, String> filePath = configuration.getFilePath();
                                   if (filePath == null) {
                                       return State.NOTHING_TO_SEND;
                                   }
                                   PermissionHelper permissionHelper = new PermissionHelper(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                   permissionHelper.setContext(context);
                                   for (int x = 0; x < 3; x++) {
                                       if (permissionHelper.check()) {
                                           // prepareToSend returns false when the source directory
                                           // does not exist, which ends with NOTHING_TO_SEND
                                           // instead of retrying.
                                           if (!Functions.<Boolean> checkedException(() -> prepareToSend(filePath))) {
                                               return State.NOTHING_TO_SEND;
                                           }
                                           // Attachments are the files in the application's own
                                           // directory, exposed through the
                                           // <applicationId>.provider FileProvider authority, not
                                           // the copy made by prepareToSend.
                                           boolean sent = new SendMail().subject(new StringResource("Profiler results for: " + Srf.Configuration.getApplicationId()))
                                                                        .attachments(FileUtil.getFiles(new File(filePath.first + File.separator + filePath.second),
                                                                                        file -> FileProvider.getUriForFile(context,
                                                                                                        Srf.Configuration.getApplicationId() + ".provider",
                                                                                                        file)))
                                                                        .choosable(true)
                                                                        .launch(context);
                                           if (sent) {
                                               return State.SENT;
                                           }
                                       }
                                       Functions.sleep(2 * 1000);
                                   }
                                   return State.ACCESS_DENIED;
                               });
        }

        /**
         * Copies path/suffix to the same suffix under external storage, deleting an earlier copy
         * first so files from a previous send do not remain.
         */
        private boolean prepareToSend(@NonNull Pair<String, String> filePath) throws IOException {
            // Copy outside application container to make it sendable
            File source = new File(filePath.first + File.separator + filePath.second);
            if (source.exists()) {
                File target = new File(Environment.getExternalStorageDirectory() + File.separator + filePath.second);
                if (target.exists()) {
                    FileUtil.delete(target);
                }
                FileUtil.copyFromTo(source, target);
                return true;
            }
            return false;
        }

        /**
         * SENT only when launch() reported success; the popup shows a toast for the other two
         * states.
         */
        public enum State {
            SENT,
            ACCESS_DENIED,
            NOTHING_TO_SEND
        }
    }

    /**
     * configuration of Profiler
     */
    public static class Configuration {

        /**
         * Relative part of the output location, so files land in
         * <filesDir>/profiler/<applicationId>.
         */
        @SuppressWarnings("hiding")
        private final static String FILE_PATH_SUFFIX = "profiler/" + Srf.Configuration.getApplicationId();

        private boolean enabled;

        /**
         * Non-null only while enabled; stop() reads it directly and skips queuing when it is null.
         */
        private Writer writer;

        /**
         * Null means every tag matches; otherwise a record is written only when its Profiler tag
         * is in this array.
         */
        private String[] tags;

        private Pair<String, String> filePath;

        /**
         * enabled starts false, so a stored true passes the change check in setEnabled and starts
         * the writer during construction.
         */
        public Configuration() {
            setFilePath(String.valueOf(Srf.Configuration.getApplication()
                                                        .getFilesDir()), FILE_PATH_SUFFIX);
            setEnabled(Srf.Configuration.getPreferenceStore()
                                        .get(Profiler.TAG, Boolean.class, false));
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Stores the flag, then starts a new Writer or interrupts the running one; a new Writer is
         * built each time because a Thread can be started only once. A call with the current value
         * does nothing, so at most one Writer runs per configuration.
         */
        public void setEnabled(boolean enabled) {
            if (this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            Srf.Configuration.getPreferenceStore()
                            .put(Profiler.TAG, this.enabled);

            if (enabled) {
                writer = onCreateWriter();
                writer.start();
            } else {
                writer.interrupt();
                writer = null;
            }
        }

        public boolean match(String tag) {
            return tags == null || ArrayUtils.contains(this.tags, tag);
        }

        public void setTags(String... tags) {
            this.tags = tags;
        }

        public String getFilePathAsString() {
            return filePath != null ? filePath.first + File.separator + filePath.second : null;
        }

        public Pair<String, String> getFilePath() {
            return filePath;
        }

        public void setFilePath(String path, String suffix) {
            filePath = new Pair<>(path, suffix);
        }

        public Result getResult() {
            return new Result(this);
        }

        /**
         * Both entries act on the global configuration through getConfiguration(), not on this
         * instance. SENT shows no toast, while the other two states and flushing each show a
         * message.
         */
        public PopupMenu showPopup(View view) {
            return Popup.show(view,
                            new Pair<>(new StringResource(R.string.profiler_action_send), () -> getConfiguration().getResult()
                                                                                                                 .send(view.getContext())
                                                                                                                 .then(state -> {
                                                                                                                     switch (state) {
                                                                                                                     case NOTHING_TO_SEND:
                                                                                                                         new Toaster(view.getContext()).show(new StringResource(R.string.profiler_message_nothing_to_send));
                                                                                                                         break;
                                                                                                                     case ACCESS_DENIED:
                                                                                                                         new Toaster(view.getContext()).show(new StringResource(R.string.profiler_message_access_denied));
                                                                                                                         break;
                                                                                                                     }
                                                                                                                 })),
                            new Pair<>(new StringResource(R.string.profiler_action_flush), () -> {
                                getConfiguration().getResult()
                                                  .clear(view.getContext());
                                new Toaster(view.getContext()).show(new StringResource(R.string.profiler_message_deleted));
                            }));
        }

        /**
         * Override point to supply another Writer; called each time profiling is switched on.
         */
        protected Writer onCreateWriter() {
            return new Writer(this);
        }
    }
}
