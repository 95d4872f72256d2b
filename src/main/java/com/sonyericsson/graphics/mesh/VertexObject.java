package com.sonyericsson.graphics.mesh;

import java.util.List;

/**
 * A vertex object is something that holds a list of vertices.
 */
public interface VertexObject {
    /**
     * Get the vertex list.
     * 
     * @return The vertex list.
     */
    List<Vertex> getVertexList();    
}
