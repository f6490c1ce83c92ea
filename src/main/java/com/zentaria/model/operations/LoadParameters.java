package com.zentaria.model.operations;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.ActivationListener;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Side effect of a file property: reads parameter values from the chosen text file into the
 * feature's "pname" and "plist". Lines starting with '%' or '#' are comments; a first line that is
 * not numeric gives the parameter names; every numeric line is one parameter point, one column per
 * parameter (values separated by blanks or commas). plist is stored point by point.
 */
public class LoadParameters implements ActivationListener {
    private final PropFeature feature;

    public LoadParameters(PropFeature feature) {
        this.feature = feature;
    }

    @Override
    public void activate(Property property) {
        String file = property.getString();
        // An empty or blank file name does nothing, and pname and plist keep their values.
        if (file == null || file.trim().isEmpty())
            return;
        List<String> lines;
        try {
            // The name is trimmed, and the whole file is read as UTF-8.
            lines = Files.readAllLines(Paths.get(file.trim()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable file throws before the feature is changed.
            throw new FlException("Cannot_read_file_X#" + file.trim(), e);
        }
        String[] names = null;
        List<String> values = new ArrayList<String>();
        int columns = -1;
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("%") || t.startsWith("#"))
                continue;
            // Semicolons also separate values, besides blanks and commas.
            String[] cells = t.split("[\\s,;]+");
            if (!isNumeric(cells)) {
                // Names may appear only once and only before any data; a second text line, or text
                // after data, is an error.
                if (names != null || !values.isEmpty())
                    throw new FlException("Invalid_parameter_file_X#" + file.trim());
                names = cells;
                continue;
            }
            // Every data row must have as many values as the first data row.
            if (columns < 0)
                columns = cells.length;
            else if (cells.length != columns)
                throw new FlException("Invalid_parameter_file_X#" + file.trim());
            for (String c : cells)
                values.add(c);
        }
        // The name count must equal the column count, so 2 names with 3 columns fails.
        if (names != null && columns >= 0 && names.length != columns)
            throw new FlException("Invalid_parameter_file_X#" + file.trim());
        // Properties are set only if the feature has them.
        if (names != null && this.feature.hasProperty("pname"))
            this.feature.set("pname", names);
        if (this.feature.hasProperty("plist"))
            this.feature.set("plist", String.join(" ", values));
    }

    private static boolean isNumeric(String[] cells) {
        for (String c : cells) {
            try {
                // parseDouble also accepts "NaN", "Infinity" and "1e-3", so such lines count as
                // data.
                Double.parseDouble(c);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
