/*
 * Assembles the Femstate matrices of a model through the matrix pipeline of its parent class.
 * After creation the node holds one advanced sub-node, and only advanced nodes are allowed below
 * it. When properties are formed, the sub-nodes run first, the current solution is passed as "u",
 * and the flags of Femstate matrices that are "on" become the "out" list. Before solving, the
 * Femstate matrices are assembled. Input and output settings define parameters, expressions, a
 * static switch and one flag per Femstate matrix.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.operations.ISolverPropCollector;
import com.zentaria.nativemph.assembly.MatrixAssembler;
import com.zentaria.nativemph.assembly.MatrixAssemblerBase;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.NativePropBuilder;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp2;
import com.zentaria.nativeutil.properties.StringArrayProp;
import com.zentaria.nativeutil.properties.PropertyRegistry;
import com.zentaria.solver.AbstractSolverProps;
import com.zentaria.solver.SolverOperation;
import com.zentaria.solver.SolverOperationID;
import com.zentaria.solver.SolverOperationID.ID;
import com.zentaria.solver.SolverRunState;
import com.zentaria.solver.solution.SolverMatrixData.AssembleType;
import com.zentaria.solver.solution.SolverMatrixData.MatrixID;
import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class implementing the state space node
 * 
 */
public class SolverStateSpace extends SolverMatrices 
{
    public SolverStateSpace( String sTag )
    {
        super( sTag, new AbstractSolverProps[] {
            InputAttributes.getInstance(), OutputAttributes.getInstance(),
            SolverPropertyGroups.LogOutput.getInstance() });
    }
    
    @Override
    public void postCreateInit( SolverSequence solseq,
            SolverFeature feature )
    {
        // Every new node starts with one advanced sub-node; the base post-creation step is not
        // called.
        feature.feature().create( ID.ADV.getDefaultOpCode(), ID.ADV.getPrimaryName() );
    }
    
    @Override
    public String[] getAllowedSubOperations()
    {
        return SolverOperationID.advancedOnlyNames;
    }
    
    // Form the solver properties
    @Override
    protected void addProp( SolverRunState runState )
    {
        NativePropBuilder props = runState.getPrimaryResult();

        // Let the sub-operations contribute their properties.
        clearCache();
        ISolverPropCollector[] pv = new ISolverPropCollector[]{runState};
        // Each child runs in list order with this run state as its only collector.
        for ( Iterator iterator = feature.feature().iterator(); iterator.hasNext(); )
        {
            PropFeature pfeat = (PropFeature)iterator.next();
            ((SolverOperation)pfeat.getOperation()).execute( sequence,
                    (SolverFeature)pfeat, pv );
        }
        
        // Add solution
        ((NativeArgs)props).setSolution( "u", sequence.getSolution() ); //$NON-NLS-1$
    
        ArrayList<String> props_list = new ArrayList<String>();
        // "message" and every matrix code go into the name list, while only Femstate matrices can
        // enter "out".
        props_list.add( "message" ); //$NON-NLS-1$
        
        FlStringList outputPorts = new FlStringList();
        for ( MatrixID mID : MatrixID.values() )
        {
            props_list.add( mID.getMcode() );
            
            if ( mID.getAssembleType().equals( AssembleType.Femstate ) )
            {
                // A Femstate matrix enters "out" when its flag reads "on": with two such flags on,
                // "out" holds those two codes in MatrixID order.
                if ( feature.getString( mID.getMcode() ).equals( "on" ) )
                {
                    outputPorts.append( mID.getMcode() );
                }
            }
        }
        
        // With no flag on, no "out" entry is written at all.
        if ( outputPorts.length() > 0 )
        {
            props.putStrings( "out", outputPorts.toStringArray() );
        }
        
        propSet.toProp( props, props_list );
    }
    
    @Override
    protected MatrixAssemblerBase createAssembler( Xmesh xmesh, NativePropBuilder fes,
            NativePropBuilder props )
    {
    // The assembler is labeled "<sequence tag>/<feature tag>"; its last argument is false without
    // a study, else the study's isGenConv value.
    return new MatrixAssembler( xmesh, fes, props, sequence.tag() + "/" + feature.tag(), //$NON-NLS-1$
        sequence.getStudy() == null ? false : sequence.getStudy().isGenConv() );
    }
    
    public String getDescription()
    {
        return "State_space"; //$NON-NLS-1$
    }
    
    @Override
    protected void beforeSolve( NativeArgs fes )
    {
        // Before solving, only Femstate matrices are assembled into fes.
        assembleInto( fes, AssembleType.Femstate );
    }    
    
    private static class InputAttributes extends AbstractSolverProps {
        private static InputAttributes instance = new InputAttributes();
        
        private InputAttributes()
        {
    super( "input", "Input" ); //$NON-NLS-1$
        }
        
        public static InputAttributes getInstance()
        {
    return instance; 
        }
        
        @Override
        public void addProps(PropertyRegistry registry, PropFeature feature )
        {
            // The input parameter list starts as a single empty string.
            registry.registerProp( new StringArrayProp( "input", "Input_parameters",
                     new String[]{ "" } ));	//$NON-NLS-1$
        }
    }
    
    private static class OutputAttributes extends AbstractSolverProps { 
        private static OutputAttributes instance = new OutputAttributes();
        
        private OutputAttributes()
        {
            super( "output", "Output" ); //$NON-NLS-1$
        }
        
        public static OutputAttributes getInstance()
        {
    return instance; 
        }
        
        @Override
        public void addProps(PropertyRegistry registry, PropFeature feature )
        {
            // The output expressions also start as a single empty string.
            registry.registerProp( new StringArrayProp( "output", "Output_expressions",
                      new String[]{ "" } ));	//$NON-NLS-1$
    
            // static defaults to "on", and its "off" choice carries some of the matrix flags.
            ChoiceProp2 static_flag = new ChoiceProp2( "static", "Static",  //$NON-NLS-1$ //$NON-NLS-2$
                                                       "on", new String[] { "on", 
                                                                            "off" }, 
                                                       new String[]{ "On", "Off" } ); //$NON-NLS-1$ //$NON-NLS-2$
            for ( MatrixID mID : MatrixID.values() )
            {
                if ( mID.getAssembleType().equals( AssembleType.Femstate ) )
                {
                    BooleanProp mIDprop = new BooleanProp( mID.getMcode(),
                    mID.getDescription(), false );

                    // Flags for Mc, Null, ud and x0 are attached to the "off" choice of static
                    // instead of the registry; all other Femstate flags are registered directly.
                    if (mID.getMcode().equals("Mc")||mID.getMcode().equals("Null")
                            ||mID.getMcode().equals("ud")||mID.getMcode().equals("x0")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    {
                        static_flag.registerProp( "off", mIDprop );
                    }
                    else
                    {
                        registry.registerProp( mIDprop );                        
                    }
                }
            }
    
            // static is registered after the loop, so it already holds its attached flags.
            registry.registerProp( static_flag );
        }
    }
}
