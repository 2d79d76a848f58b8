// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves: sends nothing.
package com.google.analytics.tracking.android;

/**
 * Only holds a level. In the library, Logger is an interface that also writes the log messages.
 */
public class Logger {
    public enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    private LogLevel mLogLevel = LogLevel.WARNING;

    public void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }
}
