package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Map构造器
 */
public final class ToMap<K, V> {
	private final Map<K, V> map;

	private ToMap(int expectedSize) {
		// Capacity for the default load factor 0.75, so expectedSize entries fit without a resize.
		this.map = new HashMap<>((int) (expectedSize / 0.75f) + 1);
	}

	/**
	 * @param expectedSize 预计的元素个数
	 */
	public static <K, V> ToMap<K, V> get(int expectedSize) {
		return new ToMap<>(expectedSize);
	}

	/**
	 * @return 可修改的Map
	 */
	public Map<K, V> build() {
		return this.map;
	}
}
