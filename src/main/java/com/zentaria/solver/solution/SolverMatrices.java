/*
 * Keeps two name-keyed maps, one of matrix entries and one of vector entries, and answers the
 * matrix and vector queries by passing the name (and block indices where given) together with both
 * maps to a SolverMatrixData helper. assembleInto hands the same maps to
 * SolverMatrixData.loadMatrices along with the feature and the assembly form, and clearCache
 * empties them. Between those calls, the queries answer from whatever the maps hold.
 */
package com.zentaria.solver.solution;

import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.matrix.MatrixEntry;
import com.zentaria.nativeutil.matrix.VectorEntry;
import com.zentaria.solver.AbstractSolverProps;

import java.util.HashMap;

public abstract class SolverMatrices
  extends SolverBase
{
  /**
   * Both maps are passed to every SolverMatrixData call in this class.
   */
  private HashMap<String, MatrixEntry> matrixEntries = new HashMap();
  private HashMap<String, VectorEntry> vectorEntries = new HashMap();

  public SolverMatrices(String tag, AbstractSolverProps[] propertys) {
    super(tag, propertys);
  }

  protected void assembleInto(NativeArgs sargs, SolverMatrixData.AssembleType form) {
    // The loader receives this node's feature, the requested assembly form, the target arguments
    // sargs and both maps.
    SolverMatrixData.loadMatrices(sargs, form, this.feature, this.matrixEntries, this.vectorEntries);
  }

  /**
   * After this, every query works from empty maps until they are filled again.
   */
  protected void clearCache()
  {
    this.matrixEntries.clear();
    this.vectorEntries.clear();
  }

  @Override
  public boolean isReal(String matrix)
  {
    // The answer comes from SolverMatrixData.isSet on the two maps.
    return SolverMatrixData.isSet(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int getM(String matrix)
  {
    // Row, column and nonzero counts are each looked up by name in the same two maps.
    return SolverMatrixData.getRowCount(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int getN(String matrix)
  {
    return SolverMatrixData.getColumnCount(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int getNnz(String matrix)
  {
    return SolverMatrixData.getElementCount(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getSparseMatrixVal(String matrix)
  {
    // Values, column pointers and row indices come from separate helper calls, each resolving the
    // name again against the maps.
    return SolverMatrixData.getSparseValues(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int[] getSparseMatrixCol(String matrix)
  {
    return SolverMatrixData.getColumnPointers(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int[] getSparseMatrixRow(String matrix)
  {
    return SolverMatrixData.getRowIndices(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getVector(String matrix)
  {
    return SolverMatrixData.getRealVector(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getSparseMatrixValImag(String matrix)
  {
    // The imaginary values are taken from SolverMatrixData.getSparseNonzeros.
    return SolverMatrixData.getSparseNonzeros(matrix, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getVectorImag(String vector)
  {
    return SolverMatrixData.getImagVector(vector, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getSparseMatrixValBlock(String matrix, int block_i, int block_j)
  {
    // Matrix block queries take a block row and a block column index, while vector block queries
    // take a block index and an entry index.
    return SolverMatrixData.getSparseBlock(matrix, block_i, block_j, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int[] getSparseMatrixColBlock(String matrix, int block_i, int block_j)
  {
    return SolverMatrixData.getBlockColumnPointers(matrix, block_i, block_j, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public int[] getSparseMatrixRowBlock(String matrix, int block_i, int block_j)
  {
    return SolverMatrixData.getBlockRowIndices(matrix, block_i, block_j, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getVectorBlock(String vector, int block_i, int entry_i)
  {
    return SolverMatrixData.getRealVectorBlock(vector, block_i, entry_i, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getSparseMatrixValImagBlock(String matrix, int block_i, int block_j)
  {
    return SolverMatrixData.getSparseBlockValues(matrix, block_i, block_j, this.matrixEntries, this.vectorEntries);
  }

  @Override
  public double[] getVectorImagBlock(String vector, int block_i, int entry_i)
  {
    return SolverMatrixData.getImagVectorBlock(vector, block_i, entry_i, this.matrixEntries, this.vectorEntries);
  }
}
