/*
 * Turns the lower-limit string property into parallel arrays of field-variable names and limit
 * values for the native solver arguments. A single property group holds that string, which is
 * empty by default.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;
import com.zentaria.util.classes.DoubleList;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.StringSplitter;

import java.util.ArrayList;

public class SolverLowerLimit extends SolverStandardAttributeNode {
  private static class LowerLimitOption extends AbstractSolverProps {
    private static LowerLimitOption instance = new LowerLimitOption();

    private LowerLimitOption() {
      super("lower_limit", "Lower_limit");
    }

    public static LowerLimitOption getInstance() {
      return instance;
    }

    @Override
    protected void addProps(PropertyRegistry reg, PropFeature feat) {
      StringProp lowerLimit = new StringProp("lowerlimit", "Lower_limits_(field_variables)", "");
      reg.registerProp(lowerLimit);
    }
  }

  public String getDescription()
  {
    return "Lower_limit";
  }

  public SolverLowerLimit(String tag) {
    super(tag, new AbstractSolverProps[] {
      LowerLimitOption.getInstance() });
  }

  @Override
  public void getProps(SolverRunState rs) {
    NativePropBuilder nargs = rs.getPrimaryResult();
    ArrayList names = new ArrayList();
    // Both names are kept out of toProp below, so lowerlimit reaches the arguments only in its
    // parsed form.
    names.add("fieldnameselection");
    names.add("lowerlimit");
    FlStringList list = new FlStringList();
    DoubleList vals = new DoubleList();
    // entries alternate between a field variable name and its lower limit
    String[] fields = StringSplitter.split(this.feature.getString("lowerlimit"), 32);
    // An odd count would leave a name without a value, so it is rejected; a value that is not a
    // number makes parseDouble throw NumberFormatException.
    if (fields.length % 2 != 0) {
      throw new FlException("The_property_lowerlimit_must_contain_an_even_number_of_entries");
    }
    // Example: the fields u, 0, T, 273 give the names [u, T] and the values [0.0, 273.0].
    for (int j = 0; j < fields.length; j += 2) {
      list.add(fields[j]);
      vals.add(Double.parseDouble(fields[(j + 1)]));
    }
    // When there are no pairs, neither array is set.
    if (list.size() > 0) {
      nargs.setStrings("llimitfivar", list.toArray());
      nargs.setDoubles("llimitval", vals.toArray());
    }
    this.propSet.toProp(nargs, names);
  }
}
