package com.sonyericsson.graphics.mesh;

/**
 * Defines the requirement on the distance between two vertices.
 * The ideal distance between A and B is defined as dx and dy.
 * K is used to scale the force that pulls the vertices back
 * towards the ideal distance.
 */
public class AbsoluteConstraint extends Constraint {
    /** First vertex **/
    public Vertex mVertexA;
    /** Second vertex **/
    public Vertex mVertexB;

    /** Ideal distance on the x-axis between vertices **/
    public float dx;
    /** Ideal distance on the y-axis between vertices **/
    public float dy;
    /** Spring stiffness **/
    public float K;

    /**
     * Creates a constraint.
     */
    public AbsoluteConstraint() {
    }

    /**
     * Hooke spring: force = -K * (actual offset - ideal offset). Example: K 750, B.x - A.x = 110,
     * dx 100 gives fx = -7500.
     */
    @Override
    public void applyConstraint() {
        float fx = -K * (mVertexB.x - mVertexA.x - dx);
        float fy = -K * (mVertexB.y - mVertexA.y - dy);

        // A fixed end gets no force and the other end takes all of it; two movable ends share it
        // half each.
        if (!mVertexA.movable) {
            mVertexB.ax += fx;
            mVertexB.ay += fy;
        } else if (!mVertexB.movable) {
            mVertexA.ax -= fx;
            mVertexA.ay -= fy;
        } else {
            mVertexA.ax -= fx / 2;
            mVertexA.ay -= fy / 2;

            mVertexB.ax += fx / 2;
            mVertexB.ay += fy / 2;
        }
    }
}
