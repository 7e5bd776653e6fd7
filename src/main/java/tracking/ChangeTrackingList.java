package tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list whose content is replaced as a whole and that reports whether the replacement changed
 * anything. Equal elements stay in place and take over the new state where they can.
 */
public class ChangeTrackingList<E> extends ArrayList<E> {

	public ChangeTrackingList(int capacity) {
		super(capacity);
	}

	public boolean replaceWith(List<? extends E> items) {
		// A size difference alone counts as a change, e.g. when trailing items are dropped.
		boolean changed = size() != items.size();
		List<E> merged = new ArrayList<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			E item = items.get(i);
			// Items past the old end are compared with null, so they always count as changed.
			E old = i < size() ? get(i) : null;
			if (old == null || !Objects.equals(old, item)) {
				changed = true;
				merged.add(item);
			} else if (old instanceof data.Updatable) {
				// The kept element takes over the new state, and its own report decides the
				// change.
				changed |= ((data.Updatable<Object>) old).applyUpdate(item);
				merged.add(old);
			} else if (old instanceof util.Updatable && ((util.Updatable<Object>) old).canChangeTo(item)) {
				changed = true;
				merged.add(item);
			} else {
				merged.add(old);
			}
		}
		// Built apart and swapped in at the end, so get(i) above always reads the old content.
		clear();
		addAll(merged);
		return changed;
	}
}
