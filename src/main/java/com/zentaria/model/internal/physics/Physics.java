package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.ModelNode;
import com.zentaria.model.internal.ParameterContainer;

/**
 * A physics interface of a component: its parameter sets (prop), features, fields and what it
 * tells the solver (getApp).
 */
public class Physics extends com.zentaria.model.internal.ModelEntity {
    private final ModelEntityList<ParameterContainer> props;
    private final PhysicsFeatureList features;
    private final ModelEntityList<PhysicsField> fields;
    private final PhysicsApp app = new PhysicsApp();
    private ModelNode node;

    public Physics() {
        props = addChild(new ModelEntityList<ParameterContainer>("prop"));
        features = addChild(new PhysicsFeatureList());
        // The feature list gets its tag here, while the other two lists take it in their
        // constructors.
        features.setTag("feature");
        fields = addChild(new ModelEntityList<PhysicsField>("field"));
    }

    /** A physics interface of the component. */
    public Physics(ModelNode node) {
        // The three child lists are created before the node is set.
        this();
        this.node = node;
    }

    /**
     * Null when built by the no-argument constructor, or by PhysicsList without a model or
     * component tag.
     */
    @Override
    public ModelNode getParentModel() {
        return node;
    }

    /** "comp1." for a physics interface of component comp1. */
    public String shortScopeDot() {
        // Without a node the scope is the empty string, so names stay unqualified.
        return node == null ? "" : node.tag() + ".";
    }

    public ModelEntityList<ParameterContainer> prop() {
        return props;
    }

    public ParameterContainer prop(String tag) {
        return props.get(tag);
    }

    public PhysicsFeatureList feature() {
        return features;
    }

    public PhysicsFeature feature(String tag) {
        return features.get(tag);
    }

    public ModelEntityList<PhysicsField> field() {
        return fields;
    }

    public PhysicsApp getApp() {
        return app;
    }
}
