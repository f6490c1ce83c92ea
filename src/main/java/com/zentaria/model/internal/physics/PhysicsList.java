package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityList;

/** The physics interfaces of a model; create(tag, componentTag) makes one in the component. */
public class PhysicsList extends ModelEntityList<Physics> {

    @Override
    protected Physics newEntity(String tag, String componentTag) {
        Model m = getModel();
        return new Physics(m == null || componentTag == null ? null : m.modelNode(componentTag));
    }

    /** The variables of the model as they are now. */
    public IVariableData getVarData() {
        // A snapshot built now; later model changes do not show in it.
        return new VariableData(getModel());
    }
}
