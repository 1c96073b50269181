/*
 * Ring routing with storage off, whose transfer and clear hooks do nothing, so adding or removing
 * nodes only changes where keys are looked up.
 */
package shz.core.alg.hash;

import java.util.Map;
import java.util.function.Predicate;

import shz.core.serializable.SerializableStringPredicate;

/**
 * 不进行缓存迁移的一致性Hash算法
 */
public class NonStorageConsistentHash extends ConsistentHash {

	public NonStorageConsistentHash(int num) {
		super(num, false);
	}

	public NonStorageConsistentHash() {
		super(false);
	}

	@Override
	protected final void clear(String node) {}

	@Override
	protected final void transferForDelete(String src, Map<String, SerializableStringPredicate> dest) {}

	@Override
	protected final void transferForAdd(String src, Predicate<String> keyFilter, String dest) {}

}
