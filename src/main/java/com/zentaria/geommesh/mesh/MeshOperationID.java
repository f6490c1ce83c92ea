package com.zentaria.geommesh.mesh;

/** The mesh operations the solver creates in mesh sequences. */
public final class MeshOperationID {

    /**
     * Only holds the enum and is never instantiated.
     */
    private MeshOperationID() {
    }

    public enum ID {
        /** Starts from the mesh of another sequence ("sequence"). */
        REFERENCE("Reference", "ref"),
        /** Scales the element size of the referenced mesh ("scale"). */
        SCALE("Scale", "scale"),
        /** Refines the mesh ("rmethod"). */
        REFINE("Refine", "refine");

        private final String typeName;
        private final String tagPrefix;

        ID(String typeName, String tagPrefix) {
            this.typeName = typeName;
            this.tagPrefix = tagPrefix;
        }

        /** The type a mesh feature of this operation is created with. */
        public String getTypeName() {
            return typeName;
        }

        /** The prefix of the tags of features of this operation. */
        public String getTagPrefix() {
            return tagPrefix;
        }

        /** The operation of a type name, or null. */
        public static ID of(String typeName) {
            for (ID id : values()) {
                // Matching is exact and case-sensitive: "reference" gives null.
                if (id.typeName.equals(typeName)) {
                    return id;
                }
            }
            // Any unlisted type name, including null, gives null.
            return null;
        }
    }
}
