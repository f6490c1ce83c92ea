/*
 * Adds no members; it behaves exactly as NoConstraint under another name.
 */
package com.zentaria.nativeutil.properties;

public class DefaultValidator extends NoConstraint {
}
