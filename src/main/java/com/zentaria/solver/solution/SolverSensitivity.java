/*
 * Defines a sensitivity node whose settings are the objective "sensfunc", a description and the
 * "sensmethod" choice. After creation it takes the model's first optimization objective, when that
 * objective has a source entity, and switches the method to adjoint. getProps passes only the
 * description names to the property set.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.OptFeatureList;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.resources.EdimInfo;

import java.util.ArrayList;

public class SolverSensitivity extends SolverStandardAttributeNode
{
    public SolverSensitivity(String sTag)
    {
        super( sTag, new AbstractSolverProps[] { SensitivityAttributes.getInstance() } );
    }
    
    public String getDescription()
    {
        return "Sensitivity"; //$NON-NLS-1$
    }
    
    @Override
    protected void addPostCreateInit( SolverSequence solSeq, PropFeature feature )
    {        
        OptFeatureList objective = feature.getModel().opt().objective();
        // The first objective is looked up by the tag of the first element; without objectives or
        // without a source entity the feature keeps its defaults, including "forward" for
        // sensmethod.
        if( ( objective.size() > 0 ) && ( objective.get( objective.iterator().next().tag() ).getDerivedFrom() != null ) ) {
            // The source's scoped name loses its first "root." and the source tag is appended: a
            // scoped name "root.comp1." with tag "int1" gives "comp1.int1".
            String compName = objective.get( objective.iterator().next().tag() ).getDerivedFrom().scopeDot().replaceFirst("root\\.", "");   //$NON-NLS-1$ //$NON-NLS-2$
            String intop = objective.get( objective.iterator().next().tag() ).getDerivedFrom().tag();
            feature.set( "sensfunc", compName + intop );
            
            // An objective found this way selects the adjoint method.
            feature.set( "sensmethod", "adjoint" );
        }
    }

    @Override
    public void getProps( SolverRunState runState )
    {
        NativeArgs myprops = runState.getPrimaryResult();

        ArrayList<String> myprops_list = new ArrayList<String>();

        myprops_list.add( "descr" );
        myprops_list.add( "descractive" );

        // Only the two description names are passed as the name list.
        propSet.toProp( myprops, myprops_list );
    }
    
    /**
     * Single shared instance that registers this node's properties in the "general" group.
     */
    private static class SensitivityAttributes extends AbstractSolverProps { 
    private static SensitivityAttributes instance = new SensitivityAttributes();
        
        private SensitivityAttributes()
        {
    super( "general", "General" ); //$NON-NLS-1$
        }
        
        public static SensitivityAttributes getInstance()
        {
    return instance; 
        }
        
        @Override
        public void addProps(PropertyRegistry registry, PropFeature feature )
        {
            Property func = new ChoiceProp("sensfunc", "Objective", "");//$NON-NLS-1$ //$NON-NLS-2$
    // The objective choice carries expression info whose description is read from the "descr"
    // property.
    ExpressionInfo funcExprInfo = new EdimInfo(-1);
    funcExprInfo.setDescriptionProp( "descr" );
    func.annotate().setInfo(funcExprInfo);
    registry.registerProp( func );

            Property descr = new ChoiceProp("descr", "Description", "");//$NON-NLS-1$ //$NON-NLS-2$
            descr.annotate().markDescription();
            BooleanProp descractive = new BooleanProp("descractive", descr.getDescription(), false);
            // Ties descr's activation to the descractive flag, whose default is false.
            descr.annotate().setActivation(descr, descractive, null);
            descractive.annotate().markDescription();
            registry.registerProp(descr);
            registry.registerProp(descractive);
            
            // Forward is the default method; addPostCreateInit sets adjoint when an objective
            // source is found.
            registry.registerProp( new ChoiceProp2( "sensmethod",
                                                    "Sensitivity_method", "forward",
                                                    new String[] { "adjoint", "forward" },
                                                    new String[] { "Adjoint", "Forward" } ) );

        }
        
        public boolean isOneCol() 
        { 
            return true;
        }
    }
}
