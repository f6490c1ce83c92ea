package com.zentaria.model.util;

import com.zentaria.util.exceptions.FlException;

/** The equations of a study step could not be compiled. */
public class MultiphysicsException extends FlException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public MultiphysicsException(final String message) {
        super(message);
    }
}
