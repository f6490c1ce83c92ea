package com.zentaria.model.internal;

/** The components of a model (model.modelNode()). */
public class ModelNodeList extends ModelEntityList<ModelNode> {

    @Override
    protected ModelNode newEntity(final String tag, final String type) {
        // The type is ignored; every member is a plain ModelNode.
        return new ModelNode();
    }
}
