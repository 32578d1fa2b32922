/*
 * Reads a source as UTF-8 text line by line and drives a Processor over it. onProcessBefore
 * decides whether to read at all, onProcessLine sees each line as it arrives, and onProcessAfter
 * receives the whole content once the stream ends. Subclasses only supply openInputStream for
 * their source type, and reading blocks, so it is meant for worker threads.
 */
package ch.srf.android.core.util.reader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class AbstractProcessableReader<T> {

    private T source;

    /**
     * When false, lines are joined with no separator, since readLine strips their terminators.
     */
    private boolean preserveLineBreaks;

    AbstractProcessableReader(final T source) {
        this.source = source;
    }

    @WorkerThread
    public void read(@Nullable final OnProcessAfter onProcessAfter) throws IOException {
        // There is no before-check and no line callback, so the stream is always read and only the
        // full content is delivered.
        this.read(new ProcessorAdapter(null, null, onProcessAfter));
    }

    @WorkerThread
    public void read(final Processor processor) throws IOException {

        StringBuilder buffer = new StringBuilder();

        BufferedReader bufferedReader = null;

        try {
            // Returning false skips opening the stream, so neither the line callback nor
            // onProcessAfter runs.
            if (processor.onProcessBefore()) {

                bufferedReader = new BufferedReader(new InputStreamReader(openInputStream(source), StandardCharsets.UTF_8));

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    processor.onProcessLine(line);
                    buffer.append(line);
                    if (preserveLineBreaks) {
                        // Appended after every line, including the last: "a\nb" gives "a\r\nb\r\n"
                        // here and "ab" without it.
                        buffer.append("\r\n");
                    }
                }

                processor.onProcessAfter(buffer.toString());
            }
        }
        catch (Throwable throwable) {
            // Every failure, whether from the stream or from a callback, surfaces as an
            // IOException wrapping the original, so an IOException is wrapped once more.
            throw new IOException(throwable);
        }
        finally {
            if (bufferedReader != null) {
                // Closing the reader also closes the stream returned by openInputStream; if
                // opening failed, there is nothing to close.
                bufferedReader.close();
            }
        }
    }

    public void setPreserveLineBreaks(final boolean preserveLineBreaks) {
        this.preserveLineBreaks = preserveLineBreaks;
    }

    protected abstract InputStream openInputStream(@NonNull final T source) throws IOException;

    public interface OnProcessBefore {
        boolean onProcessBefore();
    }

    public interface OnProcessAfter {
        void onProcessAfter(String content);
    }

    public interface OnProcessLine {
        void onProcessLine(String line);
    }

    public interface Processor {

        /**
         * Will be called before the stream is read.
         * Consumers can prevent the reading of the stream by returning <code>false</code>.
         * @return <code>true</code> to read the stream
         */
        boolean onProcessBefore();

        /**
         * Will be called when content has been processed entirely.
         * @param content the whole content read
         */
        void onProcessAfter(String content);

        /**
         * Will be called on each single line.
         * @param line the line read
         */
        void onProcessLine(String line);
    }

    /**
     * Bridges optional single-method callbacks to Processor; a missing callback is a no-op, and a
     * missing before-check counts as permission to read.
     */
    static class ProcessorAdapter implements Processor {

        private OnProcessLine onProcessLine;
        private OnProcessBefore onProcessBefore;
        private OnProcessAfter onProcessAfter;

        ProcessorAdapter(@Nullable final OnProcessBefore onProcessBefore,
                         @Nullable final OnProcessLine onProcessLine,
                         @Nullable final OnProcessAfter onProcessAfter) {
            this.onProcessBefore = onProcessBefore;
            this.onProcessLine = onProcessLine;
            this.onProcessAfter = onProcessAfter;
        }

        @Override
        public boolean onProcessBefore() {
            return this.onProcessBefore == null || this.onProcessBefore.onProcessBefore();
        }

        @Override
        public void onProcessAfter(final String content) {
            if (this.onProcessAfter != null) {
                this.onProcessAfter.onProcessAfter(content);
            }
        }

        @Override
        public void onProcessLine(final String line) {
            if (this.onProcessLine != null) {
                this.onProcessLine.onProcessLine(line);
            }
        }
    }
}
