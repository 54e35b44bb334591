/*
 * Records how the processing of one jar is going and logs a one-line summary of it. Callers record
 * the last step with trace, extra details with traceDetails and exceptions with traceError.
 * unfinished, finish and cancel set the processing status. Each status change, like trace, logs
 * the rebuilt message at trace level. finish chooses FINISHED or FINISHED_WITH_ERRORS by whether
 * any exception was collected, so traceError calls must come before finish to count. statusIn and
 * assertStatusIn compare the last step with expected ones; assertStatusIn also logs a warning when
 * it does not match.
 */
package com.lanmeno.crs.client.jars.tracker;

import com.lanmeno.crs.util.logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class JarTracker {
    private final Logger logger = Logger.getLogger(JarTracker.class);

    private JarFile jar;
    private URL url;
    private String path;
    private JarTrackerEnum state = JarTrackerEnum.NONE; // last state
    private JarDetailsEnum jarDetails = JarDetailsEnum.NO_INFO;
    /**
     * Printed only while processingStatus is IN_PROGRESS; each unfinished call overwrites it.
     */
    private JarUnfinishedReasonEnum unfinishedReason = JarUnfinishedReasonEnum.WAITING_FOR_EXECUTOR;
    private final List<Exception> exceptions = new ArrayList<>();
    private JarProcessingStatusEnum processingStatus = JarProcessingStatusEnum.IN_PROGRESS;

    public JarTracker(JarFile jar, URL url, String path) {
        this.jar = jar;
        this.url = url;
        this.path = path;
    }

    public void info() {
        logger.info(getMessage());
    }

    public void trace(JarTrackerEnum state) {
        this.state = state;
        logger.trace(getMessage());
    }

    public void unfinished(JarUnfinishedReasonEnum unfinishedReason) {
        this.unfinishedReason = unfinishedReason;
        // Sets IN_PROGRESS again even after finish or cancel, so the message shows the new reason.
        this.processingStatus = JarProcessingStatusEnum.IN_PROGRESS;
        logger.trace(getMessage());
    }

    private String getJarName() {
        // A null jar gives a null name, and StringBuilder prints it as "null".
        return jar != null ? jar.getName() : null;
    }

    private String getMessage() {
        StringBuilder builder = new StringBuilder();
        builder.append("JarTracker [name=").append(getJarName()).append(", url=").append(url).append(", path=").append(path).append("] ");
        builder.append(processingStatus).append(" ");
        if (processingStatus == JarProcessingStatusEnum.IN_PROGRESS) {
            builder.append("[").append(unfinishedReason).append("] ");
        }
        builder.append("status=").append(state).append(", details=").append(jarDetails);

        // Each exception goes on its own tab-indented line after an "exceptions:" header; for
        // example, two exceptions A and B give ",\nexceptions: \n\tA\n\tB".
        if (exceptions.size() > 0) {
            builder.append(",\n" + exceptions.stream().map(e -> Objects.toString(e))
                                             .collect(Collectors.joining("\n\t", "exceptions: \n\t", "")));
        }
        return builder.toString();
    }

    public void traceDetails(JarDetailsEnum jarDetails) {
        this.jarDetails = jarDetails;
    }

    public void traceError(Exception e) {
        this.exceptions.add(e);
    }

    public void finish() {
        // An empty list means a clean finish, including when traceError and cancel were never
        // called.
        this.processingStatus = exceptions.isEmpty() ? JarProcessingStatusEnum.FINISHED : JarProcessingStatusEnum.FINISHED_WITH_ERRORS;
        logger.trace(getMessage());
    }

    public void cancel(Exception e) {
        // A null cause still cancels, but no null entry is added to the exception list.
        if (e != null) {
            exceptions.add(e);
        }
        this.processingStatus = JarProcessingStatusEnum.CANCELLED;
        logger.trace(getMessage());
    }

    public boolean hasStatus(JarTrackerEnum jte) {
        return this.state.equals(jte);
    }

    public boolean statusIn(JarTrackerEnum... jtes) {
        // With no arguments the stream is empty, so the result is false.
        return Arrays.stream(jtes).anyMatch(jte -> hasStatus(jte));
    }

    @Override
    public String toString() {
        return getMessage();
    }

    /**
     * Returns false and logs instead of throwing, so the caller decides how to handle an
     * unexpected step.
     */
    public boolean assertStatusIn(String s, JarTrackerEnum... jtes) {
        if (!statusIn(jtes)) {
            // The format arguments are, in order: this tracker's message, the caller's label s,
            // the current state and the expected states joined by commas.
            logger.warning("Unexpected state of %s %s: expected actual=%s, to be in [%s]", this, s,
                           state, Arrays.stream(jtes).map(jte -> Objects.toString(jte)).collect(Collectors.joining(",")));
            return false;
        }
        return true;
    }
}
