package com.sonyericsson.graphics.mesh;

/**
 * A point of a mesh, with the velocity and acceleration that the physics moves it by.
 */
public class Vertex {

    public float x;

    public float y;

    /** Velocity. */
    public float vx;

    public float vy;

    /** Acceleration, summed from the constraints' forces. */
    public float ax;

    public float ay;

    /** False while the vertex is held in place, so that only the other end of a constraint moves. */
    public boolean movable = true;
}
