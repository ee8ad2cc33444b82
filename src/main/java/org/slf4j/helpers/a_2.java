/*
 * Implements the logging overloads once. Each public debug, error, info, trace or warn method asks
 * the matching is...Enabled check, using the marker variant when a marker is given. When the check
 * passes, it hands off to one of the private adapters a, b, d or e, which reshape the arguments
 * into a single call to the abstract c(level, marker, msg, args, throwable). A subclass supplies
 * c, the enabled checks, and the name held in b. On deserialization, readResolve replaces the
 * instance with whatever Xd.e.getLogger returns for that name.
 */
package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Base logger that checks the level and hands every call to a single abstract method.
 */
abstract public class a_2 implements Xd.c_2, Serializable {

    /**
     * Fixed serialization version; changing it makes streams written with the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2529255052481744503L;

    /**
     * Never assigned in this class, so subclasses must set it; getName and readResolve both depend
     * on it.
     */
    protected String b;

    /**
     * Plain-message overloads go through d, so c receives null args and null throwable.
     */
    public void debug(String msg) {
        // Checking first means a disabled level does no array building or adapter work.
        if (isDebugEnabled()) {
            d(Yd.d.DEBUG, null, msg, null);
        }
    }

    public void error(String msg) {
        if (isErrorEnabled())
            d(Yd.d.ERROR, null, msg, null);
    }

    public void info(String msg) {
        if (isInfoEnabled())
            d(Yd.d.INFO, null, msg, null);
    }

    public void trace(String msg) {
        if (isTraceEnabled()) {
            d(Yd.d.TRACE, null, msg, null);
        }
    }

    public void warn(String msg) {
        if (isWarnEnabled())
            d(Yd.d.WARN, null, msg, null);
    }

    /**
     * A single argument goes to e and is always wrapped as a format argument, even if it is a
     * Throwable; debug("x={}", ex) reaches c with args {ex} and a null throwable.
     */
    public void debug(String format, Object arg) {
        if (isDebugEnabled()) {
            e(Yd.d.DEBUG, null, format, arg);
        }
    }

    public void error(String format, Object arg) {
        if (isErrorEnabled()) {
            e(Yd.d.ERROR, null, format, arg);
        }
    }

    public void info(String format, Object arg) {
        if (isInfoEnabled()) {
            e(Yd.d.INFO, null, format, arg);
        }
    }

    public void trace(String format, Object arg) {
        if (isTraceEnabled()) {
            e(Yd.d.TRACE, null, format, arg);
        }
    }

    public void warn(String format, Object arg) {
        if (isWarnEnabled()) {
            e(Yd.d.WARN, null, format, arg);
        }
    }

    /**
     * Two-argument overloads go through a, which separates arg2 when it is a Throwable.
     */
    public void debug(String format, Object arg1, Object arg2) {
        if (isDebugEnabled()) {
            a(Yd.d.DEBUG, null, format, arg1, arg2);
        }
    }

    public void error(String format, Object arg1, Object arg2) {
        if (isErrorEnabled()) {
            a(Yd.d.ERROR, null, format, arg1, arg2);
        }
    }

    public void info(String format, Object arg1, Object arg2) {
        if (isInfoEnabled()) {
            a(Yd.d.INFO, null, format, arg1, arg2);
        }
    }

    public void trace(String format, Object arg1, Object arg2) {
        if (isTraceEnabled()) {
            a(Yd.d.TRACE, null, format, arg1, arg2);
        }
    }

    public void warn(String format, Object arg1, Object arg2) {
        if (isWarnEnabled()) {
            a(Yd.d.WARN, null, format, arg1, arg2);
        }
    }

    /**
     * Varargs overloads go through b, which lets g decide whether the array holds a throwable to
     * split off.
     */
    public void debug(String format, Object... arguments) {
        if (isDebugEnabled()) {
            b(Yd.d.DEBUG, null, format, arguments);
        }
    }

    public void error(String format, Object... arguments) {
        if (isErrorEnabled()) {
            b(Yd.d.ERROR, null, format, arguments);
        }
    }

    public void info(String format, Object... arguments) {
        if (isInfoEnabled()) {
            b(Yd.d.INFO, null, format, arguments);
        }
    }

    public void trace(String format, Object... arguments) {
        if (isTraceEnabled()) {
            b(Yd.d.TRACE, null, format, arguments);
        }
    }

    public void warn(String format, Object... arguments) {
        if (isWarnEnabled()) {
            b(Yd.d.WARN, null, format, arguments);
        }
    }

    /**
     * Message-plus-Throwable overloads pass the throwable straight to c with null args.
     */
    public void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            d(Yd.d.DEBUG, null, msg, t);
        }
    }

    public void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            d(Yd.d.ERROR, null, msg, t);
        }
    }

    public void info(String msg, Throwable t) {
        if (isInfoEnabled()) {
            d(Yd.d.INFO, null, msg, t);
        }
    }

    public void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            d(Yd.d.TRACE, null, msg, t);
        }
    }

    public void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            d(Yd.d.WARN, null, msg, t);
        }
    }

    /**
     * The marker overloads mirror the ones above but gate on the marker variant of the enabled
     * check and pass the marker on to c unchanged.
     */
    public void debug(Xd.g marker, String msg) {
        if (isDebugEnabled(marker)) {
            d(Yd.d.DEBUG, marker, msg, null);
        }
    }

    public void error(Xd.g marker, String msg) {
        if (isErrorEnabled(marker)) {
            d(Yd.d.ERROR, marker, msg, null);
        }
    }

    public void info(Xd.g marker, String msg) {
        if (isInfoEnabled(marker))
            d(Yd.d.INFO, marker, msg, null);
    }

    public void trace(Xd.g marker, String msg) {
        if (isTraceEnabled(marker)) {
            d(Yd.d.TRACE, marker, msg, null);
        }
    }

    public void warn(Xd.g marker, String msg) {
        if (isWarnEnabled(marker)) {
            d(Yd.d.WARN, marker, msg, null);
        }
    }

    public void debug(Xd.g marker, String format, Object arg) {
        if (isDebugEnabled(marker)) {
            e(Yd.d.DEBUG, marker, format, arg);
        }
    }

    public void error(Xd.g marker, String format, Object arg) {
        if (isErrorEnabled(marker)) {
            e(Yd.d.ERROR, marker, format, arg);
        }
    }

    public void info(Xd.g marker, String format, Object arg) {
        if (isInfoEnabled(marker)) {
            e(Yd.d.INFO, marker, format, arg);
        }
    }

    public void trace(Xd.g marker, String format, Object arg) {
        if (isTraceEnabled(marker)) {
            e(Yd.d.TRACE, marker, format, arg);
        }
    }

    public void warn(Xd.g marker, String format, Object arg) {
        if (isWarnEnabled(marker)) {
            e(Yd.d.WARN, marker, format, arg);
        }
    }

    public void debug(Xd.g marker, String format, Object arg1, Object arg2) {
        if (isDebugEnabled(marker))
            a(Yd.d.DEBUG, marker, format, arg1, arg2);
    }

    public void error(Xd.g marker, String format, Object arg1, Object arg2) {
        if (isErrorEnabled(marker)) {
            a(Yd.d.ERROR, marker, format, arg1, arg2);
        }
    }

    public void info(Xd.g marker, String format, Object arg1, Object arg2) {
        if (isInfoEnabled(marker)) {
            a(Yd.d.INFO, marker, format, arg1, arg2);
        }
    }

    public void trace(Xd.g marker, String format, Object arg1, Object arg2) {
        if (isTraceEnabled(marker)) {
            a(Yd.d.TRACE, marker, format, arg1, arg2);
        }
    }

    public void warn(Xd.g marker, String format, Object arg1, Object arg2) {
        if (isWarnEnabled(marker)) {
            a(Yd.d.WARN, marker, format, arg1, arg2);
        }
    }

    public void debug(Xd.g marker, String format, Object... arguments) {
        if (isDebugEnabled(marker)) {
            b(Yd.d.DEBUG, marker, format, arguments);
        }
    }

    public void error(Xd.g marker, String format, Object... arguments) {
        if (isErrorEnabled(marker)) {
            b(Yd.d.ERROR, marker, format, arguments);
        }
    }

    public void info(Xd.g marker, String format, Object... arguments) {
        if (isInfoEnabled(marker)) {
            b(Yd.d.INFO, marker, format, arguments);
        }
    }

    public void trace(Xd.g marker, String format, Object... arguments) {
        if (isTraceEnabled(marker)) {
            b(Yd.d.TRACE, marker, format, arguments);
        }
    }

    public void warn(Xd.g marker, String format, Object... arguments) {
        if (isWarnEnabled(marker)) {
            b(Yd.d.WARN, marker, format, arguments);
        }
    }

    public void debug(Xd.g marker, String msg, Throwable t) {
        if (isDebugEnabled(marker)) {
            d(Yd.d.DEBUG, marker, msg, t);
        }
    }

    public void error(Xd.g marker, String msg, Throwable t) {
        if (isErrorEnabled(marker)) {
            d(Yd.d.ERROR, marker, msg, t);
        }
    }

    public void info(Xd.g marker, String msg, Throwable t) {
        if (isInfoEnabled(marker)) {
            d(Yd.d.INFO, marker, msg, t);
        }
    }

    public void trace(Xd.g marker, String msg, Throwable t) {
        if (isTraceEnabled(marker)) {
            d(Yd.d.TRACE, marker, msg, t);
        }
    }

    public void warn(Xd.g marker, String msg, Throwable t) {
        if (isWarnEnabled(marker)) {
            d(Yd.d.WARN, marker, msg, t);
        }
    }

    /**
     * Only arg2 is tested, so a Throwable in arg1 stays a format argument. For example, warn("{}
     * failed", "job", ex) reaches c with args {"job"} and throwable ex, while warn("{} {}", "a",
     * "b") gives args {"a", "b"} and a null throwable.
     */
    private void a(Yd.d level, Xd.g marker, String msg, Object arg1, Object arg2) {
        if (arg2 instanceof Throwable) {
            // trim tailing arg from arguments
            c(level, marker, msg, new Object[]{arg1}, (Throwable) arg2);
        } else {
            // pass arg2 because it is a regular argument of type Object
            c(level, marker, msg, new Object[]{arg1, arg2}, null);
        }
    }

    private void b(Yd.d level, Xd.g marker, String msg, Object[] args) {
        // If g.getThrowableCandidate returns non-null, that value becomes the throwable and c gets
        // g.trimmedCopy(args). Otherwise the caller's array reference is passed to c as is.
        Throwable throwable = g.getThrowableCandidate(args);
        if (throwable != null) {
            Object[] trimmedCopy = g.trimmedCopy(args);
            c(level, marker, msg, trimmedCopy, throwable);
        } else {
            c(level, marker, msg, args, null);
        }
    }

    private void d(Yd.d level, Xd.g marker, String msg, Throwable throwable) {
        // Null args lets c tell a plain message apart from a format call.
        c(level, marker, msg, null, throwable);
    }

    private void e(Yd.d level, Xd.g marker, String msg, Object arg) {
        c(level, marker, msg, new Object[]{arg}, null);
    }

    /**
     * Every public logging method here reaches c only after its enabled check has passed. The
     * throwable is either null or the value split off by a or b, or passed directly by the
     * message-plus-Throwable overloads.
     */
    protected abstract void c(Yd.d level, Xd.g marker, String msg, Object[] args, Throwable throwable);

    /**
     * Return the name of this logger instance.
     *
     * @return name of this logger instance
     */
    public String getName() {
        // Null if the subclass never assigned b.
        return b;
    }

    /**
     * These checks are the only gates the public methods consult before building arguments.
     */
    abstract public boolean isDebugEnabled();

    abstract public boolean isDebugEnabled(Xd.g marker);

    abstract public boolean isErrorEnabled();

    abstract public boolean isErrorEnabled(Xd.g marker);

    abstract public boolean isInfoEnabled();

    abstract public boolean isInfoEnabled(Xd.g marker);

    abstract public boolean isTraceEnabled();

    abstract public boolean isTraceEnabled(Xd.g marker);

    abstract public boolean isWarnEnabled();

    abstract public boolean isWarnEnabled(Xd.g marker);

    /**
     * On deserialization, resolve to the logger the factory returns for this name.
     *
     * @return the logger for getName()
     * @throws ObjectStreamException
     */
    protected Object readResolve() throws ObjectStreamException {
        // The lookup uses getName, so the replacement's identity depends entirely on the
        // serialized value of b.
        return Xd.e.getLogger(getName());
    }
}
