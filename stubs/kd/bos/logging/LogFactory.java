/*
 * Stand-in for the platform's log factory: warnings and errors go to java.util.logging, info is kept
 * at FINE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            private String text(String message, Object... args) {
                String s = message;
                for (Object a : args) {
                    s = s.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                }
                return s;
            }

            public void info(String message, Object... args) {
                // Logging at FINE means these messages are dropped under java.util.logging's
                // default INFO threshold, so an info call prints nothing here unlike the
                // platform's info log.
                logger.fine(() -> text(message, args));
            }

            public void warn(String message, Object... args) {
                logger.warning(() -> text(message, args));
            }

            public void error(String message, Object... args) {
                logger.severe(() -> text(message, args));
            }

            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            public void warn(String message, Throwable e) {
                logger.log(Level.WARNING, message, e);
            }
        };
    }
}
