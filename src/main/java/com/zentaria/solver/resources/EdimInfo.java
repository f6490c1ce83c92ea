/*
 * Expression info that holds one integer fixed at construction; resolveEdim returns it unchanged.
 */
package com.zentaria.solver.resources;

import com.zentaria.model.operations.ExpressionInfo;

public class EdimInfo extends ExpressionInfo
{
    private int edim;

    public EdimInfo(int edim)
    {
        this.edim = edim;
    }

    public int resolveEdim()
    {
        return this.edim;
    }

}
