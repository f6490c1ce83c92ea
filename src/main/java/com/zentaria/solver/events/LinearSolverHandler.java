/*
 * Coordinates which linear solver features are active inside a solver feature's child list. When
 * an active fully coupled solver, or an active segregated step inside a segregated solver, is
 * among the siblings, every linear solver in the list is turned off, and then each one referenced
 * through 'linsolver' by an active coupled solver or segregated step is turned back on and locked
 * with the no-deactivate and no-remove flags. Otherwise an active linear solver gets or loses the
 * lock depending on its parent's operation and turns off its linear siblings. Events also point
 * the coupled solvers at this feature, direct calls do not, and both share one static re-entry
 * guard.
 */
package com.zentaria.solver.events;

import com.zentaria.model.internal.ModelEntityFlags;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.SolverFeature;
import com.zentaria.model.internal.SolverFeatureList;
import com.zentaria.model.internal.SolverSequence;
import com.zentaria.model.internal.events.ModelEntityEvent;
import com.zentaria.model.operations.IOperation;
import com.zentaria.solver.solution.SolverFullyCoupled;
import com.zentaria.solver.solution.SolverIterative;
import com.zentaria.solver.solution.SolverKrylovPreconditioner;
import com.zentaria.solver.solution.SolverLinear;
import com.zentaria.solver.solution.SolverMultigrid;
import com.zentaria.solver.solution.SolverSegCoupled;
import com.zentaria.solver.solution.SolverSegStepBase;
import com.zentaria.solver.solution.SolverTimeExplicit;

import java.util.Iterator;

/**
 * Turns off linear solver nodes when there is an active solver of type fully coupled or
 * segregated.
 * Also ensures that the coupled solver features are correctly linked with the linear solver features.
 */
public class LinearSolverHandler extends SolverEventHandler
{
    /**
     * Shared instance returned by getInstance.
     */
    private static SolverEventHandler instance = new LinearSolverHandler();
    
    // Ensures that second call to applySolverSettings does nothing.
    private static boolean running = false;
    
    public LinearSolverHandler()
    {
        super( SolverEvent.LIN_SOLVER_ACTIVE );
    }
    
    @Override
    public void onModelEntityEvent( SolverSequence seq, PropFeature feature, ModelEntityEvent evt )
    {
        // Events pass true, so when this feature is a linear solver the coupled solvers'
        // 'linsolver' references are set to it.
        applySolverSettings( feature, true );
    }
    
    public static SolverEventHandler getInstance()
    {
        return instance;
    }
    
    public static void activateLinearSolver( PropFeature feature )
    {
        // Direct calls leave existing 'linsolver' references unchanged and only enforce the
        // activation and locking rules.
        applySolverSettings( feature, false );
    }
    
    /**
     * Linked to changes when the linear solver active flag or state changes.
     * 
     * @param feature The linear solver feature.
     * @param setLinsolver Whether the coupled solvers should refer to this feature.
     */
    private static void applySolverSettings( PropFeature feature, boolean setLinsolver )
    {
        // The guard makes a call that starts while this one is still working return at once; the
        // active(...) calls below change features of the same list.
        if( !running )
            try
            {
                running = true;
                
                IOperation operation = feature.getOperation();
                SolverFeatureList lst = null;
                
                // A segregated step sits two levels deeper: its own list, then the segregated
                // solver owning it, then the list holding that solver. Any other feature uses its
                // own list.
                if( operation instanceof SolverSegStepBase )
                    lst = (SolverFeatureList)( (SolverFeatureList)feature.getContainer() ).getContainer().getContainer();
                else
                    lst = (SolverFeatureList)feature.getContainer();
                
                // Lists not owned by a solver feature, and children of a multigrid solver, are
                // left alone.
                PrimitiveModelEntity container = lst.getContainer();
                if( !( container instanceof SolverFeature ) )
                    return;
                
                SolverFeature parent = (SolverFeature)container;
                IOperation parentOperation = parent.getOperation();
                if( parentOperation instanceof SolverMultigrid )
                    return;
                
                // If there is a fully coupled solver present, make sure that
                // a linear solver is assigned to the linear solver property of
                // the fully coupled solver and turn off all other linear solvers.
                boolean fullyCoupledPresent = false;
                // The scan stops at the first active fully coupled solver; for a segregated solver
                // the inner break only ends the step loop, so the outer scan goes on with the flag
                // already set.
                Iterator iter = lst.iterator();
                while( iter.hasNext() )
                {
                    PropFeature sibling = (PropFeature)iter.next();
                    IOperation siblingOperation = ( (SolverFeature)sibling ).getOperation();
                    
                    if( (siblingOperation instanceof SolverFullyCoupled) && sibling.isActive() )
                    {
                        fullyCoupledPresent = true;
                        break;
                    }
                    
                    // A segregated solver counts as soon as one of its segregated steps is active;
                    // its own active state is not tested.
                    if( siblingOperation instanceof SolverSegCoupled )
                    {
                        Iterator iter2 = ( (SolverFeature)sibling ).feature().iterator();
                        while( iter2.hasNext() )
                        {
                            PropFeature step = (PropFeature)iter2.next();
                            if( ( step.getOperation() instanceof SolverSegStepBase ) && step.isActive() )
                            {
                                fullyCoupledPresent = true;
                                break;
                            }
                        }
                    }
                }
                
                if( fullyCoupledPresent )
                {
                    // Deactivate all linear solvers
                    iter = lst.iterator();
                    // Clearing the flags before active(false) lets previously locked linear
                    // solvers be turned off; the ones still referenced are turned back on in the
                    // next pass.
                    while( iter.hasNext() )
                    {
                        PropFeature sibling = (PropFeature)iter.next();
                        
                        if( sibling.getOperation() instanceof SolverLinear )
                        {
                            sibling.getEntityFlags().remove( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                            sibling.getEntityFlags().remove( ModelEntityFlags.NOREMOVE.getLiteral() );
                            sibling.active( false );
                        }
                    }
                    
                    // Activate the linear solvers referenced by the coupled solvers.
                    iter = lst.iterator();
                    // This pass tests isActiveFlag on each sibling, whereas the scan above used
                    // isActive.
                    while( iter.hasNext() )
                    {
                        PropFeature sibling = (PropFeature)iter.next();
                        
                        if( sibling.isActiveFlag() )
                        {
                            IOperation siblingOperation = ( (SolverFeature)sibling ).getOperation();
                            
                            if( siblingOperation instanceof SolverFullyCoupled )
                            {
                                // Ensure that the fully coupled solver has a linear solver reference
                                if( setLinsolver && operation instanceof SolverLinear )
                                    ( (SolverFeature)sibling ).set( "linsolver", feature.tag() );
                                
                                // The referenced solver is switched on and locked so it cannot be
                                // deactivated or removed while the coupled solver refers to it.
                                SolverFeature linSol = (SolverFeature)sibling.getReference( "linsolver" );
                                if( !linSol.isActiveFlag() )
                                {
                                    linSol.active( true );
                                    linSol.getEntityFlags().add( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                                    linSol.getEntityFlags().add( ModelEntityFlags.NOREMOVE.getLiteral() );
                                }
                            }
                            else if( siblingOperation instanceof SolverSegCoupled )
                            {
                                // Ensure that each active segregated step has an active
                                // linear solver reference
                                Iterator iter2 = ( (SolverFeature)sibling ).feature().iterator();
                                while( iter2.hasNext() )
                                {
                                    PropFeature step = (PropFeature)iter2.next();
                                    
                                    // Steps are matched here by the literal operation ID
                                    // 'SegregatedStep', while the scan above tests for a
                                    // SolverSegStepBase operation.
                                    if( step.getOperationID().equals( "SegregatedStep" ) && step.isActiveFlag() )
                                    {
                                        // Ensure that an active segregated step has a linear solver reference
                                        if( setLinsolver && operation instanceof SolverLinear )
                                            ( (SolverFeature)step ).set( "linsolver", feature.tag() );
                                        
                                        SolverFeature linSol = (SolverFeature)step.getReference( "linsolver" );
                                        if( !linSol.isActiveFlag() )
                                        {
                                            linSol.active( true );
                                            linSol.getEntityFlags().add( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                                            linSol.getEntityFlags().add( ModelEntityFlags.NOREMOVE.getLiteral() );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else if( feature.isActiveFlag() )
                {
                    // Locking depends on the parent: under an iterative solver the feature is
                    // locked only when the parent's 'linsolver' is 'precond', under a Krylov
                    // preconditioner it is never locked, and under any other parent it is always
                    // locked.
                    if( parentOperation instanceof SolverIterative )
                    {
                        if( ( (SolverFeature)container ).getString( "linsolver" ).equals( "precond" ) )
                        {
                            feature.getEntityFlags().add( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                            feature.getEntityFlags().add( ModelEntityFlags.NOREMOVE.getLiteral() );
                        }
                        else
                        {
                            feature.getEntityFlags().remove( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                            feature.getEntityFlags().remove( ModelEntityFlags.NOREMOVE.getLiteral() );
                        }
                    }
                    else if( parentOperation instanceof SolverKrylovPreconditioner )
                    {
                        feature.getEntityFlags().remove( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                        feature.getEntityFlags().remove( ModelEntityFlags.NOREMOVE.getLiteral() );
                    }
                    else
                    {
                        feature.getEntityFlags().add( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                        feature.getEntityFlags().add( ModelEntityFlags.NOREMOVE.getLiteral() );
                    }
                    
                    // Deactivate all other linear solvers among the siblings
                    // and remove their flags.
                    iter = lst.iterator();
                    // Same clearing as in the coupled case, except that this feature itself stays
                    // active.
                    while( iter.hasNext() )
                    {
                        PropFeature sibling = (PropFeature)iter.next();
                        
                        IOperation siblingOperation = ( (SolverFeature)sibling ).getOperation();
                        
                        if( !sibling.equals( feature ) )
                            if( siblingOperation instanceof SolverLinear )
                            {
                                sibling.getEntityFlags().remove( ModelEntityFlags.NODEACTIVATE.getLiteral() );
                                sibling.getEntityFlags().remove( ModelEntityFlags.NOREMOVE.getLiteral() );
                                sibling.active( false );
                            }
                    }
                }
                
                
                // For an explicit time stepping parent, 'linsolver' is set to this feature's tag
                // whenever this point is reached, whether or not the feature is active.
                if( container instanceof SolverFeature )
                {
                    // If explicit step force the linsolver to the current one
                    if( ( (SolverFeature)container ).getOperation() instanceof SolverTimeExplicit )
                        ( (SolverFeature)container ).set( "linsolver", feature.tag() );
                }
            }
            finally
            {
                // Reset in finally, which also runs on the early returns above, so the guard is
                // not left set.
                running = false;
            }
    }
}
