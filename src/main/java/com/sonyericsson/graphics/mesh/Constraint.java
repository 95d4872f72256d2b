package com.sonyericsson.graphics.mesh;

/**
 * A constraint applies force to the vertices within the constraint.
 * This has to be implemented.
 */
public abstract class Constraint {
    /**
     * Applies force to the vertices in the constraint
     */
    public abstract void applyConstraint();
}
