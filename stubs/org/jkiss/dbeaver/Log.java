/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> forClass) {
        return new Log(Logger.getLogger(forClass.getName()));
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void error(Object message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Object message, Throwable error) {
        log(Level.SEVERE, message, error);
    }

    private void log(Level level, Object message, Throwable error) {
        if (message instanceof Throwable && error == null) {
            error = (Throwable) message;
        }
        logger.log(level, String.valueOf(message), error);
    }
}
