// Stand-in for the maker's logging library: factory handing out loggers backed by java.util.logging.
package com.wn.log.liblogger;

import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.wn.log.WNLogger;

/**
 * Creates WNLogger instances that write to java.util.logging.
 */
public final class WNLibLoggerFactory
{
    private WNLibLoggerFactory()
    {
    }

    /** Logger whose JUL name is the given name. */
    public static WNLogger getLogger(String name)
    {
        return new JulLogger(Logger.getLogger(name), name);
    }

    /** Logger whose JUL name is baseName; className is recorded as the source class. */
    public static WNLogger getLogger(String baseName, String className)
    {
        return new JulLogger(Logger.getLogger(baseName), className);
    }

    /** WNLogger that formats the message and hands it to a JUL logger. */
    private static final class JulLogger implements WNLogger
    {
        private final Logger jul;
        private final String sourceClass;

        JulLogger(Logger jul, String sourceClass)
        {
            this.jul = jul;
            this.sourceClass = sourceClass;
        }

        private void log(Level level, String fmt, Object[] args)
        {
            if (!jul.isLoggable(level))
            {
                return;
            }
            String msg = fmt;
            if (fmt != null && args != null && args.length > 0)
            {
                try
                {
                    msg = String.format(fmt, args);
                }
                catch (IllegalFormatException e)
                {
                    msg = fmt;
                }
            }
            jul.logp(level, sourceClass, null, msg);
        }

        @Override
        public void debug(String fmt, Object... args)
        {
            log(Level.FINE, fmt, args);
        }

        @Override
        public void error(String fmt, Object... args)
        {
            log(Level.SEVERE, fmt, args);
        }

        @Override
        public void info(String fmt, Object... args)
        {
            log(Level.INFO, fmt, args);
        }

        @Override
        public void trace(String fmt, Object... args)
        {
            log(Level.FINER, fmt, args);
        }

        @Override
        public void warn(String fmt, Object... args)
        {
            log(Level.WARNING, fmt, args);
        }

        @Override
        public boolean isDebugEnabled()
        {
            return jul.isLoggable(Level.FINE);
        }

        @Override
        public boolean isTraceEnabled()
        {
            return jul.isLoggable(Level.FINER);
        }
    }
}
