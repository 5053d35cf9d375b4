// Stand-in server (host side), not part of the plug-in.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * A logger (SLF4J, all levels enabled, with a java.util.logging twin) that prints
 * {@code [LEVEL] [name] message}, followed by the stack trace when a throwable is given.
 */
final class StandInLogger extends LegacyAbstractLogger {
    private final transient Consumer<String> out;
    private final transient java.util.logging.Logger jul = java.util.logging.Logger.getAnonymousLogger();

    StandInLogger(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
        jul.setUseParentHandlers(false);
        jul.setLevel(java.util.logging.Level.ALL);
        jul.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                String label = level >= 1000 ? "ERROR" : level >= 900 ? "WARN" : level >= 800 ? "INFO"
                        : level >= 500 ? "DEBUG" : "TRACE";
                emit(label, formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** The java.util.logging form of this logger. */
    java.util.logging.Logger jul() {
        return jul;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] args, Throwable error) {
        emit(level.name(), MessageFormatter.basicArrayFormat(message, args), error);
    }

    private void emit(String level, String message, Throwable error) {
        StringWriter text = new StringWriter().append("[" + level + "] [" + name + "] " + message);
        if (error != null) {
            text.append('\n');
            error.printStackTrace(new PrintWriter(text));
        }
        out.accept(text.toString().stripTrailing());
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    /**
     * Every level reports enabled, so debug and trace lines always print, unlike a Paper plug-in
     * logger, which at its default level leaves them out.
     */
    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }
}
