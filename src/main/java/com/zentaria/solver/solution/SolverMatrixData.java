/*
 * Names a fixed catalog of solver matrices and vectors and gives static lookups over two maps the
 * caller owns, one for sparse matrices and one for vectors. MatrixID ties each name to a kind, an
 * assembly group and an optional dependency setting. loadMatrices fills the maps for one group
 * from a NativeArgs handle, filtered by settings. Each accessor first resolves the name through
 * MatrixID to pick a map, then delegates to the stored entry. It throws FlException when the name
 * is unknown, not loaded, or of the wrong kind, and splits interleaved complex vector data with
 * two private helpers.
 */
package com.zentaria.solver.solution;

import com.zentaria.model.internal.SolverFeature;
import com.zentaria.nativemph.util.NativeArgs;
import com.zentaria.nativeutil.matrix.MatrixEntry;
import com.zentaria.nativeutil.matrix.VectorEntry;
import com.zentaria.util.exceptions.FlException;

import java.util.Locale;
import java.util.Map;

/**
 * Holds no state; every method is static and works only on the maps passed in, so the same maps
 * must be given to loadMatrices and to the accessors.
 */
public class SolverMatrixData {

	/**
	 * The kind decides which map an entry is stored in and which accessors accept its name.
	 */
	public enum MatrixType {
		Sparse, Vector
	}
	/**
	 * Groups entries by assembly stage; one loadMatrices call loads only the entries of a single
	 * group.
	 */
	public enum AssembleType {
		Assemble, Optimization, Femlin, Femstate
	}

	/**
	 * The mcode is used three ways: as the map key, as the settings key read by loadMatrices, and,
	 * lowercased, as the native name. Some mcodes repeat across groups ("Null", "D", "ud"), and
	 * find returns the first declared entry. For example, find("Null") yields NULL rather than
	 * Nullstate, and find("D") yields D rather than Dstate; the paired entries have the same kind,
	 * so isSparse and isVector give the same answer either way.
	 */
	public enum MatrixID {
		// type, assemble type, mcode, description, depends
		L(MatrixType.Vector, AssembleType.Assemble, "L", "Load_vector", ""), K(
				MatrixType.Sparse, AssembleType.Assemble, "K",
				"Stiffness_matrix", ""), D(MatrixType.Sparse,
				AssembleType.Assemble, "D", "Damping_matrix", ""), E(
				MatrixType.Sparse, AssembleType.Assemble, "E", "Mass_matrix",
				""), M(MatrixType.Vector, AssembleType.Assemble, "M",
				"Constraint_vector", ""), N(MatrixType.Sparse,
				AssembleType.Assemble, "N", "Constraint_Jacobian", ""), NF(
				MatrixType.Sparse, AssembleType.Assemble, "NF",
				"Constraint_force_Jacobian", ""), NP(MatrixType.Sparse,
				AssembleType.Optimization, "NP",
				"Optimization_constraint_Jacobian", ""), MP(MatrixType.Vector,
				AssembleType.Optimization, "MP",
				"Optimization_constraint_vector", ""), MLB(MatrixType.Vector,
				AssembleType.Optimization, "MLB",
				"Lower_bound_constraint_vector", ""), MUB(MatrixType.Vector,
				AssembleType.Optimization, "MUB",
				"Upper_bound_constraint_vector", ""), Lc(MatrixType.Vector,
				AssembleType.Femlin, "Lc", "Eliminated_load_vector", ""), Kc(
				MatrixType.Sparse, AssembleType.Femlin, "Kc",
				"Eliminated_stiffness_matrix", ""), Dc(MatrixType.Sparse,
				AssembleType.Femlin, "Dc", "Eliminated_damping_matrix", ""), Ec(
				MatrixType.Sparse, AssembleType.Femlin, "Ec",
				"Eliminated_mass_matrix", ""), NULL(MatrixType.Sparse,
				AssembleType.Femlin, "Null",
				"Constraint_null-space_basis", ""), NULLF(MatrixType.Sparse,
				AssembleType.Femlin, "Nullf",
				"Constraint_force_null-space_basis", ""), ud(
				MatrixType.Vector, AssembleType.Femlin, "ud",
				"Particular_solution_(ud)", ""), uscale(MatrixType.Vector,
				AssembleType.Femlin, "uscale", "Scale_vector", ""),

		/**
		 * The Femstate entries marked "static" depend on the settings key "static": loadMatrices
		 * loads them only while that setting is exactly "off". The other entries in this group
		 * have no dependency.
		 */
		Mstate(MatrixType.Sparse, AssembleType.Femstate, "Mc", "Mc", "static"), MAstate(
				MatrixType.Sparse, AssembleType.Femstate, "MA", "MA", ""), MBstate(
				MatrixType.Sparse, AssembleType.Femstate, "MB", "MB", ""), Nullstate(
				MatrixType.Sparse, AssembleType.Femstate, "Null", "Null",
				"static"), Dstate(MatrixType.Sparse, AssembleType.Femstate, "D",
				"D", ""), Cstate(MatrixType.Sparse, AssembleType.Femstate, "C",
				"C", ""), udstate(MatrixType.Vector, AssembleType.Femstate,
				"ud", "ud", "static"), x0state(MatrixType.Vector,
				AssembleType.Femstate, "x0", "x0", "static");

		// fields

		private MatrixType type;
		private AssembleType assType;
		private String description;
		private String mcode;
		/**
		 * Settings key that must read "off" before this entry is loaded; the empty string means no
		 * dependency.
		 */
		private String depends;

		// constructors

		MatrixID(MatrixType type, AssembleType assType, String mcode,
				String description, String depends) {
			this.type = type;
			this.assType = assType;
			this.mcode = mcode;
			this.description = description;
			this.depends = depends;
		}

		// methods

		boolean matchesName(String name) {
			// The comparison is exact and case-sensitive against both the mcode and the
			// description, so "k" matches nothing and "Stiffness_matrix" matches K. A null name
			// throws NullPointerException from name.equals.
			if (name.equals(mcode) || name.equals(description)) {
				return true;
			}
			return false;
		}

		public String getMcode() {
			return mcode;
		}
		
		public String getDescription() {
			return description;
		}

		public String getDepends() {
			return depends;
		}

		public MatrixType getMatrixType() {
			return type;
		}

		public AssembleType getAssembleType() {
			return assType;
		}

		/**
		 * Scans entries in declaration order and returns the first match. An unknown name throws
		 * the same "_is_not_stored" message that the accessors use for names missing from the
		 * maps, so callers cannot tell the two cases apart by the message.
		 */
		public static MatrixID find(String name) {
			for (MatrixID m : MatrixID.values()) {
				if (m.matchesName(name)) {
					return m;
				}
			}
			throw new FlException(name + "_is_not_stored");
		}

		/**
		 * An unknown name throws from find rather than returning false, so this never returns
		 * false for a name that is not in the catalog.
		 */
		public static boolean isSparse(String name) {
			return find(name).getMatrixType().equals(MatrixType.Sparse);
		}

		public static boolean isVector(String name) {
			return find(name).getMatrixType().equals(MatrixType.Vector);
		}
	}

	/**
	 * Mutates the caller's maps with put, so loading into the same maps again, or for another
	 * group, replaces any earlier entry under the same mcode. Each native object is fetched under
	 * the lowercased mcode, so "Kc" is read as "kc" and "NF" as "nf". Locale.ENGLISH keeps that
	 * mapping independent of the default locale.
	 */
	public static void loadMatrices(NativeArgs h,
		      AssembleType assembleType, SolverFeature settingsData,
		      Map<String, MatrixEntry> sparseMats,
		      Map<String, VectorEntry> vectors
		    ) {
		  for (MatrixID m : MatrixID.values()) {
			  // check whether the assemble type matches
			  if (m.getAssembleType().equals(assembleType)) {
				  // skip matrices whose dependency setting is active (no dependency always passes)
				  if ("".equals(m.getDepends()) || settingsData.getString(m.getDepends()).equals("off")) {
					  // only load matrices whose own setting is switched on
					  if (settingsData.getString(m.getMcode()).equals("on")) {
						  if (m.getMatrixType().equals(MatrixType.Sparse)) {
							  // The key stays the original mcode ("Kc"), not the lowercased native
							  // name, so later lookups must use the mcode spelling.
							  sparseMats.put(m.getMcode(), h.getMatrix(m.getMcode().toLowerCase(Locale.ENGLISH)));
						  }
						  else if (m.getMatrixType().equals(MatrixType.Vector)) {
							  vectors.put(m.getMcode(), h.getVector(m.getMcode().toLowerCase(Locale.ENGLISH)));
						  }
					  }
				  }
			  }
		  }
	  }

	/**
	 * The result comes from the stored entry's isReal, so it reports whether the data is
	 * real-valued, not whether it was loaded. A name absent from its map throws instead of
	 * returning false. The maps are keyed by mcode, so a description-only name such as
	 * "Load_vector" resolves its kind but is then reported as not stored.
	 */
	public static boolean isSet(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).isReal();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				return vectors.get(matrixName).isReal();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	/**
	 * For vectors the first dimension is the row count; an empty size array gives 0.
	 */
	public static int getRowCount(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getRowCount();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				int[] size = vectors.get(matrixName).getSize();
				return size.length>0 ? size[0] : 0;
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	
	/**
	 * For vectors the size array {5} gives 1 column, {5, 3} gives 3, and an empty array gives 0.
	 */
	public static int getColumnCount(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getColumnCount();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				int[] size = vectors.get(matrixName).getSize();
				return size.length>0 ? ((size.length>1) ? size[1] : 1) : 0;
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	/**
	 * For vectors the size array {5, 3} gives 15 and {5} gives 5. The product is int arithmetic,
	 * so it wraps if the two dimensions multiply past Integer.MAX_VALUE.
	 */
	public static int getElementCount(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getElementCount();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				int[] size = vectors.get(matrixName).getSize();
				return size.length>0 ? ((size.length>1) ? size[0] * size[1] : size[0]) : 0;
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	
	/**
	 * Delegates to getValues, whereas getSparseNonzeros delegates to getNonzeros; the two may
	 * return different arrays. A vector name throws "_is_not_sparse" when it is stored and
	 * "_is_not_stored" when it is not.
	 */
	public static double[] getSparseValues(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getValues();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	/**
	 * Returns the second array from getIndices; getRowIndices returns the first array from the
	 * same call.
	 */
	public static int[] getColumnPointers(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getIndices()[1];
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	public static int[] getRowIndices(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getIndices()[0];
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	/**
	 * Sparse names are rejected with "_is_not_a_vector". For vectors, the whole value array and
	 * the entry's isReal flag are handed to extractRealPart.
	 */
	public static double[] getRealVector(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_a_vector");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				return extractRealPart(vectors.get(matrixName).getValues(), vectors.get(matrixName).isReal());
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	public static double[] getSparseNonzeros(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getNonzeros();
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	/**
	 * A real-valued vector yields an all-zero array of the same length rather than an error.
	 */
	public static double[] getImagVector(String matrixName, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_a_vector");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				return extractImagPart(vectors.get(matrixName).getValues(), vectors.get(matrixName).isReal());
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}


	/**
	 * rowStart and rowEnd are passed through unchanged; their bounds and inclusivity are whatever
	 * MatrixEntry.getBlockValues applies.
	 */
	public static double[] getSparseBlock(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getBlockValues(rowStart, rowEnd);
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

		
	/**
	 * Calls getBlockIndices and keeps only the second array; getBlockRowIndices makes its own call
	 * and keeps the first, so each array of a block costs a separate call.
	 */
	public static int[] getBlockColumnPointers(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getBlockIndices(rowStart, rowEnd)[1];
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}
		
	public static int[] getBlockRowIndices(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getBlockIndices(rowStart, rowEnd)[0];
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}


	public static double[] getRealVectorBlock(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_a_vector");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				// The real/complex flag of the whole entry is applied to the block, so the block
				// is split with the same (re, im) pairing as the full vector.
				boolean isReal = vectors.get(matrixName).isReal();
				return extractRealPart(vectors.get(matrixName).getBlock(rowStart, rowEnd), isReal);
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	/**
	 * Delegates to getBlockNonzeros, while getSparseBlock delegates to getBlockValues.
	 */
	public static double[] getSparseBlockValues(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				return sparseMats.get(matrixName).getBlockNonzeros(rowStart, rowEnd);
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_sparse");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	public static double[] getImagVectorBlock(String matrixName, int rowStart, int rowEnd, 
			Map<String, MatrixEntry> sparseMats,
			Map<String, VectorEntry> vectors) {
		if (MatrixID.isSparse(matrixName)) {
			if (sparseMats.containsKey(matrixName)) {
				throw new FlException(matrixName + "_is_not_a_vector");
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else if (MatrixID.isVector(matrixName)) {
			if (vectors.containsKey(matrixName)) {
				// As in getRealVectorBlock, the entry-wide isReal flag decides how the block is
				// split.
				boolean isReal = vectors.get(matrixName).isReal();
				return extractImagPart(vectors.get(matrixName).getBlock(rowStart, rowEnd), isReal);
			}
			else {
				throw new FlException(matrixName + "_is_not_stored");
			}
		} else {
			throw new FlException(matrixName + "_is_not_stored");
		}
	}

	
	
	/**
	 * When the data is real or empty, the input array itself is returned, not a copy. Complex
	 * input {1, 2, 3, 4} holds the pairs (1, 2) and (3, 4) and yields {1, 3}. An odd length drops
	 * the last element, since length/2 rounds down: 5 values give 2 real parts.
	 */
	private static double[] extractRealPart(double[] allValues, boolean isReal) {
		if (allValues.length == 0 || isReal) {
			return allValues;
		}
		else {
			// complex values are stored interleaved as (re, im) pairs
			double[] realPart = new double[allValues.length/2];
			for (int i=0; i<realPart.length; i++) {
				// The even positions 0, 2, 4, … hold the real parts.
				realPart[i] = allValues[2*i];
			}
			return realPart;
		}
	}
	
	/**
	 * Empty input is returned as is. Real input yields zeros of the same length, so {7, 8} gives
	 * {0.0, 0.0}. Complex input {1, 2, 3, 4} yields the odd positions, {2, 4}.
	 */
	private static double[] extractImagPart(double[] allValues, boolean isReal) {
		if (allValues.length == 0) {
			return allValues;
		}

		double[] imagPart = null;
		
		if (isReal) {
			imagPart = new double[allValues.length];
			for (int i=0; i<imagPart.length; i++) {
				imagPart[i] = 0.0;
			}
			return imagPart;
		}
		
		// Rounding down matches extractRealPart, so both helpers return arrays of equal length for
		// the same complex input.
		imagPart = new double[allValues.length/2];
		for (int i=0; i<imagPart.length; i++) {
			imagPart[i] = allValues[2*i+1];
		}

		return imagPart;
	}
	
}
