/*
 * Declares an empty public class with no fields or methods.
 */
package org.brinodex.programmer.ref;

public class FSKManager
{
}
