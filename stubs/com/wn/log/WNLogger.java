// Stand-in for the maker's logging library: the logger interface the device services use.
package com.wn.log;

/**
 * Logger taking printf-style formats; a format without args is logged as is.
 */
public interface WNLogger
{
    void debug(String fmt, Object... args);

    void error(String fmt, Object... args);

    void info(String fmt, Object... args);

    void trace(String fmt, Object... args);

    void warn(String fmt, Object... args);

    boolean isDebugEnabled();

    boolean isTraceEnabled();
}
