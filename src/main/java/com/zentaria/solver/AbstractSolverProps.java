/*
 * Base class for solver property collectors. collectProps fills a registry by running the
 * subclass's addProps and then the optional addExtraProps hook, in that order. getPropNames runs
 * only addProps into a throwaway registry, so the names it returns leave out anything the extra
 * hook adds. createControlCheck builds a display condition from the "control" property of a
 * feature, or of its grandparent container when that is a SolverFeature.
 */
package com.zentaria.solver;

import com.zentaria.core.props.AbstractPropCollector;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropertyRegistry;

public abstract class AbstractSolverProps extends AbstractPropCollector {
	/**
	 * Starts true and is reported by isDefaultExpanded; subclasses may change it.
	 */
	protected boolean defaultExpanded = true;

	protected AbstractSolverProps(String tag, String name) {
		super(tag, name);
	}

	/**
	 * Final, so every collector keeps the base-then-extra order.
	 */
	public final void collectProps(PropertyRegistry propGroup, PropFeature currFeature) {
		addProps(propGroup, currFeature);

		addExtraProps(propGroup, currFeature);
	}

	protected abstract void addProps(PropertyRegistry propGroup, PropFeature currFeature);

	/**
	 * Empty by default; subclasses override it to add properties that getPropNames must not list.
	 */
	protected void addExtraProps(PropertyRegistry propGroup, PropFeature currFeature) {
	}

	public String[] getPropNames(PropFeature currFeature) {
		PropertyRegistry props = new PropertyRegistry("tmpset", "Temporary set");
		addProps(props, currFeature);
		return props.getNames();
	}

	public boolean isDefaultExpanded() {
		return this.defaultExpanded;
	}

	protected static PropAnnotationInfo.Condition createControlCheck(final PropFeature propFeature) {
		return new PropAnnotationInfo.Condition() {
			// Satisfied only when the resolved feature has "control" set to any value other than
			// "user"; a missing property counts as not satisfied.
			public boolean isSatisfied() {
				PropFeature feature = propFeature;
				if ((feature.getContainer() != null) && (feature.getContainer().getContainer() != null)
						&& (feature.getContainer().getContainer() instanceof SolverFeature)) {
					feature = (PropFeature) feature.getContainer().getContainer();
				}

				if (feature.hasProperty("control")) {
					String control = feature.getString("control");
					if (!"user".equals(control)) {
						return true;
					}
				}
				return false;
			}

		};
	}
}
