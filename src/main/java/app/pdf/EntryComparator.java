/*
 * Orders FileEntry objects for a file list. If sortKey starts with "date" it compares modifyDate,
 * and otherwise it compares fileName. For descending order the operands are swapped. The raw
 * Comparator casts both arguments, so anything other than a FileEntry throws ClassCastException.
 */
package app.pdf;

import java.util.Comparator;

public class EntryComparator implements Comparator {
    public boolean ascending = false;
    public String sortKey;
    public EntryComparator(String key, boolean ascending) {
        this.sortKey = key;
        this.ascending = ascending;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = 0;
        FileEntry entry1 = (FileEntry) o1;
        FileEntry entry2 = (FileEntry) o2;

        // Any key with the prefix matches, for example "date" or "date_desc".
        if (sortKey.startsWith("date")) {
            if (ascending)
                result = entry1.modifyDate.compareTo(entry2.modifyDate);
            else
                result = entry2.modifyDate.compareTo(entry1.modifyDate);
        } else {
            // If either name is null, result stays 0 and the two entries count as equal.
            if (entry1.fileName != null && entry2.fileName != null) {
                if (ascending)
                    result = entry1.fileName.compareTo(entry2.fileName);
                else
                    result = entry2.fileName.compareTo(entry1.fileName);
            }
        }

        return result;
    }
}
