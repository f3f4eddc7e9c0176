/*
 * Orders models by name with String.compareTo, so ModelCache sorts its list case-sensitively.
 */
package org.brinodex.programmer.models;

import java.util.Comparator;

public class ModelComparator implements Comparator<Model>{

    @Override
    public int compare(Model v1, Model v2) {
        return v1.name.compareTo(v2.name);
    }
}
