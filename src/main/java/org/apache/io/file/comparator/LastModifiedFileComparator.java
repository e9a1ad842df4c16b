package org.apache.io.file.comparator;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public class LastModifiedFileComparator implements Serializable, Comparator {
    /**
     * Shared instances; DESCENDING reverses ASCENDING rather than having its own logic.
     */
    public static final Comparator ASCENDING;
    public static final Comparator DESCENDING;
    static {
        ASCENDING = new LastModifiedFileComparator();
        DESCENDING = new ReverseComparator(ASCENDING);
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        File file1 = (File)obj1;
        File file2 = (File)obj2;
        // The long difference is reduced to -1, 0 or 1; 2000 against 500 gives 1500, so 1.
        // Non-File arguments throw ClassCastException.
        long result = file1.lastModified() - file2.lastModified();
        if(result < 0L)
            return -1;
        return result > 0L ? 1 : 0;
    }
}
