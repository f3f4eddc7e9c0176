/*
 * Declares an empty class with no fields or methods.
 */
package org.brinodex.programmer.models;

public class ModelParse {
}
