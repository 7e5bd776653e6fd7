package util

/** The items chosen in a selection list, kept in the order they were chosen. */
class SelectionSet<T>(capacity: Int) : LinkedHashSet<T>(capacity)
