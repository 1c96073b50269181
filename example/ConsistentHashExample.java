/*
 * Builds two rings over the same three nodes: one files every key in a per-node in-memory set and
 * moves keys when nodes change, the other only routes. It then adds one node and deletes another
 * on both rings. For each key it prints where get routes it, which set actually holds it, and
 * where the routing-only ring sends it. The library calls the clear and transfer hooks of
 * StoreHash during add and delete, which keeps the sets in step with routing. setNodes must come
 * before store, because store asks get for the node.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import shz.core.alg.hash.ConsistentHash;
import shz.core.alg.hash.NonStorageConsistentHash;
import shz.core.serializable.SerializableStringPredicate;

/**
 * Plays a caller of the library: a ring whose nodes keep their keys in in-memory stores and move
 * them on add and delete, beside a ring that only routes.
 */
public class ConsistentHashExample {

	static class StoreHash extends ConsistentHash {
		/**
		 * Maps a node name to the keys it holds; a node gets an entry only once a key is stored or
		 * moved to it.
		 */
		final Map<String, Set<String>> stores = new HashMap<>();

		StoreHash() {
			super(true);
		}

		void store(String key) {
			// Files the key under whatever node get picks now, so it must run after setNodes.
			this.stores.computeIfAbsent(get(key), node -> new HashSet<>()).add(key);
		}

		String holder(String key) {
			// Scans every store and returns the first node whose set contains the key, or null if
			// no set does.
			return this.stores.entrySet().stream().filter(e -> e.getValue().contains(key)).map(Map.Entry::getKey).findFirst().orElse(null);
		}

		private void move(String src, Predicate<String> keyFilter, String dest) {
			// A node with no entry yields a fresh empty set, so the copy and the removal both do
			// nothing and src gets no entry.
			Set<String> keys = this.stores.getOrDefault(src, new HashSet<>());
			// Keys are copied to dest before removeIf drops them from src; reversing the two steps
			// would leave nothing to copy.
			keys.stream().filter(keyFilter).forEach(key -> this.stores.computeIfAbsent(dest, node -> new HashSet<>()).add(key));
			keys.removeIf(keyFilter);
		}

		@Override
		protected void clear(String node) {
			this.stores.remove(node);
		}

		@Override
		protected void transferForDelete(String src, Map<String, SerializableStringPredicate> dest) {
			// Each entry names a receiving node and the filter that picks which of src's keys go
			// to it.
			dest.forEach((node, keyFilter) -> move(src, keyFilter, node));
		}

		@Override
		protected void transferForAdd(String src, Predicate<String> keyFilter, String dest) {
			move(src, keyFilter, dest);
		}
	}

	public static void main(String[] args) {
		Set<String> nodes = new HashSet<>(Arrays.asList("cache-1", "cache-2", "cache-3"));
		String[] keys = {"user:1", "user:2", "user:3", "order:10", "order:11", "order:12", "cart:7", "cart:8"};

		NonStorageConsistentHash router = new NonStorageConsistentHash();
		router.setNodes(nodes);
		StoreHash hash = new StoreHash();
		hash.setNodes(nodes);
		for (String key : keys) hash.store(key);

		hash.add("cache-4");
		router.add("cache-4");
		hash.delete("cache-2");
		router.delete("cache-2");

		// Where the get and store columns agree, the key sits on the node it now routes to; the
		// router column gives the routing-only ring's choice for comparison.
		System.out.println("nodes: " + hash.getNodes());
		System.out.printf("%-10s %-10s %-10s %s%n", "key", "get", "store", "router");
		for (String key : keys) {
			System.out.printf("%-10s %-10s %-10s %s%n", key, hash.get(key), hash.holder(key), router.get(key));
		}
	}
}
