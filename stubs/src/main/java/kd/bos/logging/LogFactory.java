/* Stand-in of the host platform (kd.bos), written from what the project calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging under the class name, so its usual configuration applies.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            public void info(String msg, Object... args) {
                log(logger, Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                log(logger, Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                log(logger, Level.SEVERE, msg, args);
            }
        };
    }

    private static void log(Logger logger, Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(msg);
        for (int at = text.indexOf("{}"); at >= 0 && used < args.length; at = text.indexOf("{}", from)) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Object last = args.length > used ? args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
