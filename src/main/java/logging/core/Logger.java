package logging.core;

import timber.log.Timber;

/**
 * Static logger for format strings with arguments; hands each message on to Timber.
 */
public class Logger {

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}
