package com.zenvirel.nxauctionhouse.core.logging;

import org.slf4j.Logger;

/**
 * Wrapper around the SLF4J logger for the plugin.
 *
 * <p>Debug messages are only emitted when debug mode is enabled.
 */
public final class PluginLogger {

    private final Logger delegate;
    private final String version;
    private boolean debugEnabled;

    public PluginLogger(final Logger delegate, final String version) {
        // The delegate is not null-checked, so a null delegate fails only at the first log call.
        this.delegate = delegate;
        this.version = version;
        // Debug stays off until setDebugEnabled(true), and debug() calls made before that are
        // dropped.
        this.debugEnabled = false;
    }

    // -------------------------------------------------------------------------
    // Logging methods
    // -------------------------------------------------------------------------

    /** Logs an informational message. */
    public void info(final String message, final Object... args) {
        delegate.info(message, args);
    }

    /** Logs a warning message. */
    public void warn(final String message, final Object... args) {
        delegate.warn(message, args);
    }

    /** Logs an error message. */
    public void error(final String message, final Object... args) {
        delegate.error(message, args);
    }

    /** Logs an error message with a Throwable. */
    public void error(final String message, final Throwable throwable) {
        // Java picks this overload over the varargs one when the second argument is a Throwable,
        // so SLF4J logs the stack trace instead of using it as a format argument.
        delegate.error(message, throwable);
    }

    /**
     * Logs a debug message only when debug mode is enabled.
     *
     * @param message the message template
     * @param args    format arguments
     */
    public void debug(final String message, final Object... args) {
        if (this.debugEnabled) {
            // The prefix is joined to the template, so {} placeholders still line up with args.
            // The line is logged at SLF4J debug level, so the underlying logger must also allow
            // debug for it to appear.
            delegate.debug("[DEBUG] " + message, args);
        }
    }

    // -------------------------------------------------------------------------
    // Debug toggle
    // -------------------------------------------------------------------------

    /**
     * Enables or disables debug mode.
     *
     * @param enabled true to enable debug logging
     */
    public void setDebugEnabled(final boolean enabled) {
        this.debugEnabled = enabled;
        if (enabled) {
            // Enabling announces itself at info level so the message shows even where debug output
            // is filtered; disabling is silent.
            info("Debug logging enabled.");
        }
    }

    /** Returns true if debug mode is currently active. */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    // -------------------------------------------------------------------------
    // Startup banner
    // -------------------------------------------------------------------------

    /** Prints the standard NxAH startup banner to the console. */
    public void printBanner() {
        info("================================================");
        info("  NxAuctionHouse v{} by ExampleAuthor", version);
        info("  Economy Ecosystem Plugin");
        info("================================================");
    }

    /** Returns the plugin version string. */
    public String getVersion() {
        return version;
    }
}
