/*
 * Declares an empty public final class with no members.
 */
package com.velnenor.udl;

public final class UDL {

}
