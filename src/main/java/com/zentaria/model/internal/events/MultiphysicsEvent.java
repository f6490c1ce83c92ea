package com.zentaria.model.internal.events;

import com.zentaria.model.applapi.SolEventInfo;
import com.zentaria.model.internal.Field;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.StudyFeature;

/**
 * A model-wide event sent to every feature registered with addMultiphysicsEventHandler:
 * SOLVED after a solver stored a solution, COMPLETEDMULTIPHYSICS after the equations were
 * compiled again (it carries the fields and ODE states before and after).
 */
public class MultiphysicsEvent {
    public enum EventType {
        SOLVED, COMPLETEDMULTIPHYSICS
    }

    private final EventType eventType;
    private final StudyFeature analysis;
    private final SolEventInfo solEventInfo;
    private final ModelEntityList<Field> oldFields;
    private final ModelEntityList<Field> newFields;
    private final ModelEntityList<Ode> oldOde;
    private final ModelEntityList<Ode> newOde;

    /** A solve finished; analysis is the study step in force (null if none). No physics change. */
    public MultiphysicsEvent(StudyFeature analysis, SolEventInfo solEventInfo) {
        // A SOLVED event carries no field or ODE lists; they are null.
        this(EventType.SOLVED, analysis, solEventInfo, null, null, null, null);
    }

    /** The equations were compiled again for analysis (null: for the whole model). */
    public MultiphysicsEvent(StudyFeature analysis, ModelEntityList<Field> oldFields, ModelEntityList<Field> newFields,
            ModelEntityList<Ode> oldOde, ModelEntityList<Ode> newOde) {
        // A COMPLETEDMULTIPHYSICS event carries no SolEventInfo; it is null.
        this(EventType.COMPLETEDMULTIPHYSICS, analysis, null, oldFields, newFields, oldOde, newOde);
    }

    private MultiphysicsEvent(EventType eventType, StudyFeature analysis, SolEventInfo solEventInfo,
            ModelEntityList<Field> oldFields, ModelEntityList<Field> newFields, ModelEntityList<Ode> oldOde,
            ModelEntityList<Ode> newOde) {
        this.eventType = eventType;
        this.analysis = analysis;
        this.solEventInfo = solEventInfo;
        this.oldFields = oldFields;
        this.newFields = newFields;
        this.oldOde = oldOde;
        this.newOde = newOde;
    }

    public EventType getEventType() {
        // Check this before reading the lists, which are null for SOLVED.
        return eventType;
    }

    public StudyFeature getAnalysis() {
        // Null for SOLVED when no study step is in force, and for COMPLETEDMULTIPHYSICS when the
        // whole model was compiled.
        return analysis;
    }

    /** Fields and ODE states before/after the compile; null for a SOLVED event. */
    public ModelEntityList<Field> getOldFields() {
        return oldFields;
    }

    public ModelEntityList<Field> getNewFields() {
        return newFields;
    }

    public ModelEntityList<Ode> getOldOde() {
        return oldOde;
    }

    public ModelEntityList<Ode> getNewOde() {
        return newOde;
    }
}
