package com.zentaria.util.methods;

import com.zentaria.util.interfaces.IResourceContributor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

/**
 * Resolves message keys against the bundles of the registered resource contributors.
 * <p>
 * Message syntax: {@code key#arg0#arg1...}; the pattern found for key gets {0}, {1}, ... replaced
 * by the arguments. A message may go on with sub-messages, each started by '@' and one directive
 * character: {@code @#text} appends text as it is, {@code @(key#args} appends " (" plus the
 * resolved sub-message and closes the parenthesis at the end of the message, {@code @,key#args}
 * appends ", " plus the resolved sub-message. Example:
 * {@code "Done_in_X_s#65@# @(_x_minute#1@,_x_second#5"} gives "Done in 65 s (1 minute, 5 seconds)".
 * A message of several lines is resolved line by line. A key that is not found falls back to the
 * key itself (followed by its arguments); a line "key rest" whose whole text is no key but whose
 * first word is one gives the resolved word followed by the rest.
 */
public final class FlLocale {

    /**
     * The bundle search order follows this list, and the first bundle holding a key wins.
     */
    private static final List<IResourceContributor> CONTRIBUTORS = new ArrayList<>();
    private static List<ResourceBundle> messageBundles;
    private static List<ResourceBundle> errorBundles;
    private static boolean serviceLoaded;

    private FlLocale() {
    }

    /** The current date and time in the medium style of the default locale. */
    public static String now() {
        // Uses the default locale at call time, so the text follows changes to it.
        return LocalDateTime.now().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(Locale.getDefault()));
    }

    /** The resolved message; falls back to the key. */
    public static String getString(final String message) {
        return resolve(message, false, false);
    }

    /**
     * The resolved message. With plain set, a key that is not found is made readable: a trailing
     * "[context]" is dropped and underscores become spaces ("Step[study]" gives "Step").
     */
    public static String getString(final String message, final boolean plain) {
        return resolve(message, false, plain);
    }

    /** Like getString, but the error bundles are searched first. */
    public static String getErrorString(final String message) {
        return resolve(message, true, false);
    }

    private static String resolve(final String message, final boolean error, final boolean plain) {
        if (message == null) {
            return "";
        }
        if (message.indexOf('\n') >= 0) {
            // Limit -1 keeps trailing empty lines, so the line count is preserved.
            final String[] lines = message.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                lines[i] = resolve(lines[i], error, plain);
            }
            return String.join("\n", lines);
        }
        // Limit -1 keeps empty segments, so "a@" or "a@@b" keep their '@' through the fallback
        // branch below.
        final String[] segments = message.split("@", -1);
        final StringBuilder sb = new StringBuilder(resolveOne(segments[0], error, plain));
        int open = 0;
        for (int i = 1; i < segments.length; i++) {
            final String seg = segments[i];
            final char c = seg.isEmpty() ? '\0' : seg.charAt(0);
            final String rest = seg.isEmpty() ? "" : seg.substring(1);
            if (c == '#') {
                sb.append(rest);
            }
            else if (c == '(') {
                sb.append('(').append(resolveOne(rest, error, plain));
                open++;
            }
            else if (c == ',') {
                sb.append(", ").append(resolveOne(rest, error, plain));
            }
            else {
                // not a directive: keep the '@' as text
                sb.append('@').append(seg);
            }
        }
        // All parentheses close at the end, so with unknown keys "A@(B@,C" gives "A(B, C)".
        for (int i = 0; i < open; i++) {
            sb.append(')');
        }
        return sb.toString();
    }

    /** Resolves one "key#arg0#arg1" part. */
    private static String resolveOne(final String part, final boolean error, final boolean plain) {
        final String[] items = part.split("#", -1);
        final String key = items[0];
        final String[] args = new String[items.length - 1];
        System.arraycopy(items, 1, args, 0, args.length);
        String pattern = lookup(key, error);
        if (pattern != null) {
            return fill(pattern, args);
        }
        // The arguments fill the first word's pattern and the rest of the key follows. space > 0
        // means a leading space never splits.
        final int space = key.indexOf(' ');
        if (space > 0) {
            pattern = lookup(key.substring(0, space), error);
            if (pattern != null) {
                return fill(pattern, args) + key.substring(space);
            }
        }
        // For an unknown key the arguments follow after spaces, so "Missing#a#b" gives "Missing a
        // b".
        final StringBuilder sb = new StringBuilder(plain ? readable(key) : key);
        for (final String a : args) {
            sb.append(' ').append(a);
        }
        return sb.toString();
    }

    private static String fill(final String pattern, final String[] args) {
        String s = pattern;
        for (int i = 0; i < args.length; i++) {
            // This is plain text replacement. Placeholders without an argument stay as written,
            // extra arguments are ignored, and there is no quoting as in MessageFormat.
            s = s.replace("{" + i + "}", args[i]);
        }
        return s;
    }

    private static String readable(final String key) {
        String s = key;
        final int br = s.indexOf('[');
        // br > 0 keeps a key that starts with '[' unchanged.
        if (br > 0 && s.endsWith("]")) {
            s = s.substring(0, br);
        }
        return s.replace('_', ' ');
    }

    /**
     * synchronized guards the lazy bundle load. An empty key returns before it and never triggers
     * it.
     */
    private static synchronized String lookup(final String key, final boolean error) {
        if (key.isEmpty()) {
            return null;
        }
        if (messageBundles == null) {
            loadBundles();
        }
        final String found = find(error ? errorBundles : messageBundles, key);
        // The other bundle kind is the fallback, so error keys still resolve through getString.
        return found != null ? found : find(error ? messageBundles : errorBundles, key);
    }

    private static String find(final List<ResourceBundle> bundles, final String key) {
        for (final ResourceBundle b : bundles) {
            if (b.containsKey(key)) {
                return b.getString(key);
            }
        }
        return null;
    }

    private static void loadBundles() {
        // ServiceLoader runs only once per process, and later reloads reuse CONTRIBUTORS.
        if (!serviceLoaded) {
            serviceLoaded = true;
            for (final IResourceContributor c : ServiceLoader.load(IResourceContributor.class)) {
                // Contributors are deduplicated by class.
                if (!isKnown(c)) {
                    CONTRIBUTORS.add(c);
                }
            }
        }
        messageBundles = new ArrayList<>();
        errorBundles = new ArrayList<>();
        for (final IResourceContributor c : CONTRIBUTORS) {
            addBundle(messageBundles, c.getResource(), c);
            addBundle(errorBundles, c.getErrorResource(), c);
        }
    }

    private static boolean isKnown(final IResourceContributor contributor) {
        for (final IResourceContributor c : CONTRIBUTORS) {
            if (c.getClass() == contributor.getClass()) {
                return true;
            }
        }
        return false;
    }

    private static void addBundle(final List<ResourceBundle> bundles, final String name, final IResourceContributor c) {
        if (name == null) {
            return;
        }
        try {
            // The contributor's class loader lets its plugin's bundles be found.
            bundles.add(ResourceBundle.getBundle(name, Locale.getDefault(), c.getClass().getClassLoader()));
        }
        catch (final MissingResourceException e) {
            // a contributor without this bundle adds no keys
        }
    }
}
