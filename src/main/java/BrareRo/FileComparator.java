package BrareRo;

import java.util.Comparator;

/**
 * Raw Comparator; both arguments must be FileElementView or the cast in compare throws.
 */
public class FileComparator implements Comparator {
    int sortField;
    boolean ascending;
    /**
     * Descending order swaps the arguments instead of negating the result.
     */
    private int compareNames(FileElementView file1, FileElementView file2) {
        int compare = 0;

        if (ascending)
            compare = file1.baseName.compareToIgnoreCase(file2.baseName);
        else
            compare = file2.baseName.compareToIgnoreCase(file1.baseName);

        return compare;
    }
    public int compareItems(FileElementView file1, FileElementView file2) {
        // Directories go first
        if (file1.directory != file2.directory)
            return Boolean.compare(file2.directory, file1.directory);

        // 1 sorts by extension, 2 by size, 3 by last modified time and 4 by duration; any other
        // value sorts by name.
        switch (sortField) {
            case 1: // by extension
                // Directories are still sorted by name
                if (file1.directory)
                    return compareNames(file1, file2);

                if (!file1.extension.equalsIgnoreCase(file2.extension)) {
                    if (ascending)
                        return file1.extension.compareToIgnoreCase(file2.extension);
                    else
                        return file2.extension.compareToIgnoreCase(file1.extension);
                }

                // Extensions equal but for letter case are ordered by name
                return compareNames(file1, file2);

            case 2: // by size
                // Directories are still sorted by name
                if (file1.directory)
                    return compareNames(file1, file2);

                if (file1.entry.size != file2.entry.size) {
                    if (ascending)
                        return Long.compare(file1.entry.size, file2.entry.size);
                    else
                        return Long.compare(file2.entry.size, file1.entry.size);
                }

                // Equal sizes are ordered by name
                return compareNames(file1, file2);

            // Directories are not special-cased here, so they are ordered among themselves by time
            // as well.
            case 3: // by time modified
                if (file1.entry.getLastModified() != file2.entry.getLastModified()) {
                    if (ascending)
                        return Long.compare(file1.entry.getLastModified(), file2.entry.getLastModified());
                    else
                        return Long.compare(file2.entry.getLastModified(), file1.entry.getLastModified());
                }

                // Equal times are ordered by name
                return compareNames(file1, file2);

            case 4: // by duration
                if (file1.entry.duration != file2.entry.duration) {
                    if (ascending)
                        return Long.compare(file1.entry.duration, file2.entry.duration);
                    else
                        return Long.compare(file2.entry.duration, file1.entry.duration);
                }

                // Equal durations are ordered by name
                return compareNames(file1, file2);

            default:
                return compareNames(file1, file2);
        }
    }
    public FileComparator(int sortField, boolean ascending) {
        this.sortField = sortField;
        this.ascending = ascending;
    }
    @Override
    public int compare(Object o1, Object o2) {
        return compareItems((FileElementView)o1, (FileElementView) o2);
    }
}
