package org.apache.io.file.comparator;

import java.io.Serializable;
import java.util.Comparator;

class ReverseComparator implements Serializable, Comparator {
    public int compare(Object obj1, Object obj2)
    {
        // Swapping the arguments flips the order; equal elements still give 0.
        return delegate.compare(obj2, obj1);
    }

    private final Comparator delegate;
    public ReverseComparator(Comparator comparator)
    {
        // Rejected at construction, so compare never sees a null delegate.
        if(comparator == null)
        {
            throw new IllegalArgumentException("Delegate comparator is missing");
        } else
        {
            delegate = comparator;
            return;
        }
    }
}
