package com.lanmeno.crs.util.logging;

public class LoggingHelper {

    /**
     * Logs how many lines of each level were logged so far.
     */
    public static void logStatistics(Logger logger, Logger.Level level) {
        StringBuilder builder = new StringBuilder("log statistics:");
        for (Logger.Level l : Logger.Level.values()) {
            if (l != Logger.Level.OFF) {
                builder.append(' ').append(l.name().toLowerCase()).append('=').append(Logger.counts.get(l.ordinal()));
            }
        }
        logger.log(level, builder.toString());
    }
}
