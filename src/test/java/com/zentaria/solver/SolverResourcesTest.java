package com.zentaria.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.solver.resources.SolverResourceContributor;
import com.zentaria.util.interfaces.IResourceContributor;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

/** The plug-in's message bundles and how FlLocale builds texts from them. */
class SolverResourcesTest {

    /**
     * The contributor is registered as a service, its two bundles load, and every operation's
     * description key is in the message bundle and FlLocale resolves it to that text.
     */
    @Test
    void bundlesLoadAndEveryOperationDescriptionResolves() {
        final List<Class<?>> registered = new ArrayList<Class<?>>();
        // ServiceLoader finds only contributors registered as services, so a missing registration
        // fails here.
        ServiceLoader.load(IResourceContributor.class).forEach(c -> registered.add(c.getClass()));
        assertTrue(registered.contains(SolverResourceContributor.class), registered.toString());

        final SolverResourceContributor contributor = new SolverResourceContributor();
        final ResourceBundle messages = ResourceBundle.getBundle(contributor.getResource());
        final ResourceBundle errors = ResourceBundle.getBundle(contributor.getErrorResource());
        final List<String> missing = new ArrayList<String>();
        for (final SolverOperationID.ID id : SolverOperationID.ID.values()) {
            final String key = id.getDescription();
            // Failures are collected so that one assertion reports every bad key at once.
            if (!messages.containsKey(key) || messages.getString(key).isBlank() || !FlLocale.getString(key).equals(messages.getString(key))) {
                missing.add(id + ":" + key);
            }
        }
        assertEquals(List.of(), missing);
        assertEquals("Stationary Solver", FlLocale.getString("Stationary_solver"));
        assertEquals(errors.getString("Solution_not_initialized"), FlLocale.getErrorString("Solution_not_initialized"));
    }

    /**
     * A solution-time log line as SolverOperation builds it: '#' separates the arguments and the
     * suffix of formatElapsedTime chains '@' sub-keys (singular and plural units, closing
     * parenthesis); runs up to 60 s get no suffix.
     */
    @Test
    void solutionTimeLineResolvesArgumentsAndElapsedTimeSubKeys() {
        // 60 s is the last value without a suffix; 61 s is the first with one.
        assertEquals("", SolverAdaptionUtils.formatElapsedTime(60));
        assertEquals("Solution time of s1 in sol1: 61 s (1 minute, 1 second)", timeLine(61));
        // 3725 = 3600 + 2·60 + 5, which gives 1 hour, 2 minutes, 5 seconds.
        assertEquals("Solution time of s1 in sol1: 3725 s (1 hour, 2 minutes, 5 seconds)", timeLine(3725));
        // 90061 = 86400 + 3600 + 60 + 1.
        assertEquals("Solution time of s1 in sol1: 90061 s (1 day, 1 hour, 1 minute, 1 second)", timeLine(90061));
        // 172800 = 2·86400; the smaller units are still shown as zero, in plural.
        assertEquals("Solution time of s1 in sol1: 172800 s (2 days, 0 hours, 0 minutes, 0 seconds)", timeLine(172800));
        // "\n" separates keys that are resolved one by one; "#" passes arguments to the key before
        // it.
        assertEquals("Canceled.\nSolution time of s1 in sol1: 5 s", FlLocale.getString("Canceled\nX_in_Y_solution_time_Z_s#s1#sol1#5"));
    }

    private static String timeLine(final int seconds) {
        // The suffix goes straight after the last argument, so its '@' sub-keys belong to the time
        // key.
        return FlLocale.getString("X_in_Y_solution_time_Z_s#s1#sol1#" + seconds + SolverAdaptionUtils.formatElapsedTime(seconds));
    }
}
