/*
 * Sorts files by their name string alone, case-sensitively, ignoring parent paths.
 */
package app.superchat

import java.io.File

internal class BoundedDirectChildrenComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = compareValues(left.name, right.name)
}
