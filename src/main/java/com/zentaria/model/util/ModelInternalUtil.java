/*
 * Looks up study steps in a model and writes the model's entity tree to a plain-text recovery
 * file. saveRecoveryFile walks every object the model contains and skips those that are not
 * ModelEntity. For each entity it writes one line, starting with a slash-separated tag path that
 * path() builds by climbing parent() toward the model.
 */
package com.zentaria.model.util;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.RecoveryPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;

/** Model helpers used by the solver operations. */
public final class ModelInternalUtil {

    private ModelInternalUtil() {
    }

    /** The study step named by an analysis name "study/step" (null if there is none). */
    public static StudyFeature getAnalysisFeature(final Model model, final String analysisName) {
        // A null model gives null without any lookup.
        return model == null ? null : model.findStudyStep(analysisName);
    }

    /**
     * Writes the model tree (each entity's path, type, operation and property values) as text to
     * "model.recovery" in the recovery directory, so the settings of a run can be restored by hand.
     */
    public static void saveRecoveryFile(final Model model) {
        File dir = new File(RecoveryPaths.getRecoveryDirectory());
        // The directory is created only when it is missing, and a failed mkdirs raises
        // FlException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FlException("Cannot_create_recovery_directory_X#" + dir.getPath());
        }
        File file = new File(dir, "model.recovery");
        // The writer creates or truncates the file and is closed by try-with-resources. Failing to
        // open the file or to resolve the charset is an IOException, which is rethrown as
        // FlException at the catch below.
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            out.println(model.name());
            for (Iterator<EObject> it = model.eAllContents(); it.hasNext(); ) {
                EObject o = it.next();
                if (!(o instanceof ModelEntity)) {
                    continue;
                }
                ModelEntity e = (ModelEntity)o;
                StringBuilder line = new StringBuilder(path(e)).append(' ').append(e.getClass().getSimpleName());
                // Entities without an operation get only their path and class name.
                if (e instanceof PropFeature && ((PropFeature)e).getOperation() != null) {
                    PropFeature f = (PropFeature)e;
                    line.append(' ').append(f.getOperationID()).append(f.isActiveFlag() ? "" : " (inactive)");
                    for (String n : f.getOperation().getPropSet().getNames()) {
                        Property p = f.getOperation().getPropSet().getFromAllProperty(n);
                        // A listed name with no property is written as "null".
                        Object v = p == null ? null : p.getValue();
                        // String arrays print as "[a, b]" instead of as an array identity.
                        line.append(' ').append(n).append('=')
                            .append(v instanceof String[] ? Arrays.toString((String[])v) : String.valueOf(v));
                    }
                }
                out.println(line);
            }
        }
        catch (IOException ex) {
            throw new FlException("Cannot_write_recovery_file_X#" + file.getPath(), ex);
        }
    }

    private static String path(final ModelEntity e) {
        StringBuilder b = new StringBuilder(String.valueOf(e.tag()));
        // The walk stops at the Model or at a container that is not a ModelEntity, so the model's
        // own tag never appears. An entity "m1" inside "c1" inside the model gives "c1/m1".
        for (ModelEntity p = parent(e); p != null && !(p instanceof Model); p = parent(p)) {
            b.insert(0, p.tag() + "/");
        }
        return b.toString();
    }

    private static ModelEntity parent(final ModelEntity e) {
        // Returning null here ends the walk in path().
        return e.getContainer() instanceof ModelEntity ? (ModelEntity)e.getContainer() : null;
    }
}
