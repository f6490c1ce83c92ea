package com.zentaria.util.exceptions;

import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unchecked program exception. It carries one or more message keys (resolved through FlLocale when
 * shown; a key may carry '#'-separated arguments) and named parameters such as "Feature", "Error"
 * or "Detail". getMessage() is the first message key.
 */
public class FlException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final String CANCEL_KEY = "Canceled_computation";
    private static final String CANCEL_MARK = "<CANCEL>";

    /**
     * Never empty, because every constructor adds an entry, so getMessage() always has a first
     * element.
     */
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();
    /** True when the cause is only the origin of this exception's own text (the (Throwable) constructor). */
    private final boolean causeIsOrigin;

    public FlException(final String message) {
        super(message);
        this.messages.add(message == null ? "" : message);
        this.causeIsOrigin = false;
    }

    public FlException(final String message, final Throwable cause) {
        super(message, cause);
        this.messages.add(message == null ? "" : message);
        this.causeIsOrigin = false;
    }

    /** Wraps any throwable; an FlException's messages and parameters are taken over. */
    public FlException(final Throwable cause) {
        super(cause);
        if (cause instanceof FlException) {
            final FlException fl = (FlException) cause;
            this.messages.addAll(fl.messages);
            this.parameters.putAll(fl.parameters);
        }
        else {
            // A throwable without a message is shown by its simple class name.
            this.messages.add(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        }
        // The cause's text is already in messages, so niceString does not repeat the cause.
        this.causeIsOrigin = true;
    }

    @Override
    public String getMessage() {
        return this.messages.get(0);
    }

    /** Adds a message line after the existing ones. */
    public void appendMessage(final String message) {
        this.messages.add(message);
    }

    /** Adds a message line in front; it becomes the main message. */
    public void prependMessage(final String message) {
        // After this call getMessage() returns the new line.
        this.messages.add(0, message);
    }

    /** Adds (or replaces) a named parameter shown as "name: value". */
    public void addParameterPair(final String name, final String value) {
        // An existing name keeps its position and gets the new value.
        this.parameters.put(name, value);
    }

    /** True when this exception or one in its cause chain stands for a canceled computation. */
    public boolean isCancelException() {
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof FlException) {
                for (final String m : ((FlException) t).messages) {
                    // The exact key or any message containing the mark counts, at any depth of the
                    // chain.
                    if (m != null && (m.equals(CANCEL_KEY) || m.contains(CANCEL_MARK))) {
                        return true;
                    }
                }
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /**
     * The readable text: the localized messages, one per line, the parameters as "name: value",
     * then the lines of the cause that are not shown yet.
     */
    public String niceString() {
        final List<String> lines = new ArrayList<>();
        for (final String m : this.messages) {
            lines.add(FlLocale.getErrorString(m));
        }
        for (final Map.Entry<String, String> p : this.parameters.entrySet()) {
            lines.add(FlLocale.getString(p.getKey()) + ": " + p.getValue());
        }
        final Throwable cause = getCause();
        if (cause != null && cause != this && !this.causeIsOrigin) {
            final String text = cause instanceof FlException ? ((FlException) cause).niceString()
                    : FlLocale.getErrorString(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            // Each line of the cause is added only if it is not shown yet.
            for (final String line : text.split("\n")) {
                if (!isShown(lines, line)) {
                    lines.add(line);
                }
            }
        }
        return String.join("\n", lines);
    }

    private static boolean isShown(final List<String> lines, final String line) {
        for (final String l : lines) {
            // A line also counts as shown when it is a parameter's value, so "Error: disk full"
            // hides a cause line "disk full".
            if (l.equals(line) || l.endsWith(": " + line)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // The keys are joined unresolved, as in "...FlException: A / B".
        return getClass().getName() + ": " + String.join(" / ", this.messages);
    }
}
