package util

/**
 * The items chosen in a selection list, kept in the order they were chosen. When full, adding an
 * item drops the oldest one, so a capacity of 1 keeps a single choice.
 */
class SelectionSet<T>(private val capacity: Int) : LinkedHashSet<T>(capacity) {
    override fun add(element: T): Boolean {
        // Re-adding a chosen item keeps its place; it does not become the newest.
        if (contains(element)) return false
        // Insertion order makes first() the oldest choice.
        while (size >= capacity) remove(first())
        return super.add(element)
    }
}
