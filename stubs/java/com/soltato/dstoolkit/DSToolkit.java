/*
 * Stand-in for the maker's DSToolkit, which can't be had: only the members that the library calls.
 * Its crypto classes hand on to Java's own RSA, so there is nothing to set up here.
 */
package com.soltato.dstoolkit;

public final class DSToolkit
{
    // takes the toolkit's home folder, as the caller gives it
    public static void init(String path)
    {
    }
}
