/*
 * Tests the consistent-hash ring in two modes: routing only, and rings whose nodes hold keys that
 * must move when nodes change. The nested StoreHash keeps keys in per-node sets, keeps saved
 * filter maps in memory, and logs every hook call to events, so the tests can assert both which
 * hooks run and in what order. After each change, assertEveryKeyWhereRouted checks that every key
 * is held once, by the node get now returns. The last test makes transfers throw, serializes the
 * saved filters, and replays them on a second ring over the same stores.
 */
package shz.core.alg.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import shz.core.serializable.SerializableLongPredicate;
import shz.core.serializable.SerializableStringPredicate;

class ConsistentHashTest {
	/*
	 * With one virtual node each, the positions of "X-0" lie on the ring in the order
	 * H < A < C < D < G < B < E < F, so H is the lowest of any set that holds it.
	 */
	private static final List<String> KEYS = new ArrayList<>();

	static {
		// One fixed key set shared by all tests, so routes taken at different times can be
		// compared key by key.
		for (int i = 0; i < 2000; i++) KEYS.add("key" + i);
	}

	private static Set<String> set(String... nodes) {
		return new HashSet<>(Arrays.asList(nodes));
	}

	/**
	 * Snapshots the current route of every key, so routes before and after a change can be
	 * compared.
	 */
	private static Map<String, String> routes(ConsistentHash hash) {
		Map<String, String> routes = new HashMap<>();
		KEYS.forEach(key -> routes.put(key, hash.get(key)));
		return routes;
	}

	@SuppressWarnings("unchecked")
	private static <T> T reread(T saved) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(saved);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}

	@Test
	void routesEachKeyToTheNextVirtualNodeClockwise() {
		ConsistentHash hash = new NonStorageConsistentHash();
		// An empty ring routes every key to null.
		assertNull(hash.get("key0"));
		// The blank node " " is dropped, as the next assertion shows.
		hash.setNodes(set("A", "B", " ", "C"));
		assertEquals(set("A", "B", "C"), hash.getNodes());
		// 128 positions per node by default: 3 × 128 = 384 entries in the loop.
		assertEquals(3 * 128, hash.getLoop().size());
		Map<String, String> routes = routes(hash);
		assertEquals(set("A", "B", "C"), new HashSet<>(routes.values()));
		KEYS.forEach(key -> {
			long h = ConsistentHash.hash(key);
			assertTrue(h >= 0 && h < 1L << 32);
			// Recomputes the route independently: take the first position at or above the key's
			// hash, or wrap to the lowest position when the hash is past the last one.
			Map.Entry<Long, String> next = hash.getLoop().ceilingEntry(h);
			assertEquals((next == null ? hash.getLoop().firstEntry() : next).getValue(), hash.get(key));
		});
		assertNull(hash.get(" "));
		assertNull(hash.get(null));

		// A second setNodes on a ring that already has nodes changes neither the nodes nor any
		// route.
		hash.setNodes(set("D"));
		assertEquals(set("A", "B", "C"), hash.getNodes());
		assertEquals(routes, routes(hash));
		assertThrows(IllegalArgumentException.class, () -> new NonStorageConsistentHash(0));
	}

	@Test
	void addsAndDeletesNodesWithoutMigration() {
		ConsistentHash hash = new NonStorageConsistentHash();
		hash.add("A");
		hash.delete("A");
		// Adding and deleting a lone node leaves getNodes null, whereas deleting every node after
		// setNodes leaves it empty.
		assertNull(hash.getNodes());
		assertNull(hash.get("key0"));

		hash.setNodes(set("A", "B", "C"));
		Map<String, String> before = routes(hash);
		hash.add("D");
		Map<String, String> added = routes(hash);
		assertTrue(added.containsValue("D"));
		// Adding D may only move keys to D; every other key keeps its old node.
		KEYS.forEach(key -> assertTrue(added.get(key).equals(before.get(key)) || "D".equals(added.get(key))));

		hash.delete("B");
		Map<String, String> deleted = routes(hash);
		assertFalse(deleted.containsValue("B"));
		// Deleting B may only move keys that B held.
		KEYS.forEach(key -> assertTrue(deleted.get(key).equals(added.get(key)) || "B".equals(added.get(key))));

		hash.delete(set("A", "C", "D"));
		assertTrue(hash.getNodes().isEmpty());
		assertNull(hash.get("key0"));
	}

	@Test
	void addMigratesKeysToTheNewNodeAfterSavingTheFilters() {
		// One position per node, so positions follow the order given in the class comment.
		StoreHash hash = new StoreHash(1, new HashMap<>());
		hash.setNodes(set("A", "B", "C"));
		KEYS.forEach(hash::store);

		// H is the lowest position, so its range wraps past zero; E's range does not.
		for (String node : Arrays.asList("H", "E")) {
			hash.events.clear();
			hash.add(node);
			// The successful path saves the filter map before the transfer and records no
			// cancelAddMap.
			assertEquals(Arrays.asList("saveAddMap " + node, "transferForAdd " + node, "cancelAddMsg " + node), hash.events);
			hash.assertEveryKeyWhereRouted();
		}
	}

	@Test
	void deleteMigratesKeysToTheSuccessorsAndClearsTheLastNode() {
		StoreHash hash = new StoreHash(1, new HashMap<>());
		hash.setNodes(set("A", "B", "C", "H"));
		KEYS.forEach(hash::store);

		// H is the lowest position, so its range wraps past zero; B's range does not.
		for (String node : Arrays.asList("H", "B", "A")) {
			hash.events.clear();
			hash.delete(node);
			assertEquals(Arrays.asList("saveDeleteMap " + node, "transferForDelete " + node, "cancelDeleteMsg " + node), hash.events);
			hash.assertEveryKeyWhereRouted();
		}

		hash.events.clear();
		hash.delete("C");
		// With no other node left to receive keys, the ring clears the store instead of saving and
		// transferring.
		assertEquals(Arrays.asList("clear C", "cancelDeleteMsg C"), hash.events);
		assertFalse(hash.stores.containsKey("C"));
		assertNull(hash.get("key0"));
	}

	@Test
	void retriesSavedMigrationsOnTheFirstSetNodes() throws Exception {
		Map<String, Set<String>> stores = new HashMap<>();
		// Both rings share this stores map, so the second ring sees the keys the first left
		// behind.
		StoreHash failed = new StoreHash(128, stores);
		failed.setNodes(set("A", "B", "C"));
		KEYS.forEach(failed::store);
		// While failing is set, delete and add rethrow from their transfer, and so do the
		// no-argument retries.
		failed.failing = true;
		assertThrows(IllegalStateException.class, () -> failed.delete("B"));
		assertThrows(IllegalStateException.class, () -> failed.add("D"));
		assertThrows(IllegalStateException.class, failed::transferForDelete);
		assertThrows(IllegalStateException.class, failed::transferForAdd);
		// Only the maps of the failed nodes remain saved.
		assertEquals(set("B"), failed.deleteMaps.keySet());
		assertEquals(set("D"), failed.addMaps.keySet());

		// A new ring over the same stores, as after a restart, reads back the serialized filters.
		StoreHash retried = new StoreHash(128, stores);
		retried.deleteMaps.putAll(reread(failed.deleteMaps));
		retried.addMaps.putAll(reread(failed.addMaps));
		// The first setNodes replays the saved migrations, deletes before adds; the expected list
		// has two transferForAdd calls for D, and each migration cancels its map before its
		// message.
		retried.setNodes(set("A", "C", "D"));
		assertEquals(Arrays.asList("transferForDelete B", "cancelDeleteMap B", "cancelDeleteMsg B",
				"transferForAdd D", "transferForAdd D", "cancelAddMap D", "cancelAddMsg D"), retried.events);
		assertTrue(retried.deleteMaps.isEmpty() && retried.addMaps.isEmpty());
		retried.assertEveryKeyWhereRouted();
	}

	/**
	 * A caller's ring: each node keeps its keys in an in-memory store, and the saved filters stay
	 * in memory until cancelled.
	 */
	private static class StoreHash extends ConsistentHash {
		/**
		 * Passed in so two ring instances can share it.
		 */
		final Map<String, Set<String>> stores;
		/**
		 * Saved filter maps keyed by node name, held until cancelled.
		 */
		final Map<String, Map<String, SerializableStringPredicate>> deleteMaps = new HashMap<>();
		final Map<String, Map<String, SerializableLongPredicate>> addMaps = new HashMap<>();
		final List<String> events = new ArrayList<>();
		/**
		 * When set, both transfer hooks throw before they log or move anything.
		 */
		boolean failing;

		StoreHash(int num, Map<String, Set<String>> stores) {
			super(num, true);
			this.stores = stores;
		}

		void store(String key) {
			this.stores.computeIfAbsent(get(key), node -> new HashSet<>()).add(key);
		}

		void assertEveryKeyWhereRouted() {
			Map<String, String> holders = new HashMap<>();
			// put returning a non-null value means a key sits in two stores.
			this.stores.forEach((node, keys) -> keys.forEach(key -> assertNull(holders.put(key, node), key)));
			// Every key must be held by exactly the node it now routes to.
			KEYS.forEach(key -> assertEquals(get(key), holders.get(key), key));
		}

		private void move(String src, Predicate<String> keyFilter, String dest) {
			Set<String> keys = this.stores.getOrDefault(src, Collections.emptySet());
			// Copy the keys first, then remove them, as in the example's move.
			keys.stream().filter(keyFilter).forEach(key -> this.stores.computeIfAbsent(dest, node -> new HashSet<>()).add(key));
			keys.removeIf(keyFilter);
		}

		@Override
		protected void clear(String node) {
			this.events.add("clear " + node);
			this.stores.remove(node);
		}

		@Override
		protected Set<String> getFailureNodesForDelete() {
			// Returns a copy, so cancelDeleteMap removing entries does not alter a set already
			// handed out.
			return new HashSet<>(this.deleteMaps.keySet());
		}

		@Override
		protected void saveDeleteMap(String node, Map<String, SerializableStringPredicate> map) {
			this.events.add("saveDeleteMap " + node);
			this.deleteMaps.put(node, map);
		}

		@Override
		protected Map<String, SerializableStringPredicate> getDeleteMap(String node) {
			return this.deleteMaps.get(node);
		}

		@Override
		protected void cancelDeleteMap(String node) {
			this.events.add("cancelDeleteMap " + node);
			this.deleteMaps.remove(node);
		}

		@Override
		protected void transferForDelete(String src, Map<String, SerializableStringPredicate> dest) {
			// Throwing first leaves the stores untouched and logs no event for the failed attempt.
			if (this.failing) throw new IllegalStateException("transfer failed");
			this.events.add("transferForDelete " + src);
			dest.forEach((node, keyFilter) -> move(src, keyFilter, node));
		}

		@Override
		protected void cancelDeleteMsg(String node) {
			this.events.add("cancelDeleteMsg " + node);
		}

		@Override
		protected Set<String> getFailureNodesForAdd() {
			return new HashSet<>(this.addMaps.keySet());
		}

		@Override
		protected void saveAddMap(String node, Map<String, SerializableLongPredicate> map) {
			this.events.add("saveAddMap " + node);
			this.addMaps.put(node, map);
		}

		@Override
		protected Map<String, SerializableLongPredicate> getAddMap(String node) {
			return this.addMaps.get(node);
		}

		@Override
		protected void cancelAddMap(String node) {
			this.events.add("cancelAddMap " + node);
			this.addMaps.remove(node);
		}

		@Override
		protected void transferForAdd(String src, Predicate<String> keyFilter, String dest) {
			if (this.failing) throw new IllegalStateException("transfer failed");
			// Logs the receiving node, whereas transferForDelete logs the source.
			this.events.add("transferForAdd " + dest);
			move(src, keyFilter, dest);
		}

		@Override
		protected void cancelAddMsg(String node) {
			this.events.add("cancelAddMsg " + node);
		}
	}
}
