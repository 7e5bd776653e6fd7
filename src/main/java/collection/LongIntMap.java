package collection;

import androidx.collection.LongSparseArray;

/** Maps long ids to int values (e.g. employee id to wait minutes). */
public class LongIntMap extends LongSparseArray<Integer> {

	public LongIntMap() {
		super();
	}

	public LongIntMap(int capacity) {
		super(capacity);
	}

	public Integer getOrDefault(long key, Integer defaultValue) {
		return get(key, defaultValue);
	}
}
