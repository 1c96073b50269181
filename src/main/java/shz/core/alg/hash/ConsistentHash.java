/*
 * Maps string keys to physical nodes through a ring of 32-bit coordinates derived from MD5, with
 * num virtual positions per node held in a concurrent skip-list map. setNodes must run first: it
 * builds the ring once and replays failed migrations, and until it runs add and delete return
 * early. When storage is on, add and delete work out the hash ranges that change owner, pass them
 * to persistence hooks, then call the abstract transfer methods. The attempt/cancel message hooks
 * wrap each change so a subclass can record unfinished work, and the overridable hooks do nothing
 * or return null by default.
 */
package shz.core.alg.hash;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shz.core.Coder;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.serializable.SerializableLongPredicate;
import shz.core.serializable.SerializableStringPredicate;

/**
 * 一致性Hash算法
 *
 * 一致性hash算法用于解决通过hash取模映射到集群时节点变更对hash映射关系的影响问题，此问题极易造成缓存失效，从而降低命中率
 * 一致性hash主要是对hash空间（即hash值域）的操作，即通过对hash空间的索引来保存hash值到集群节点的映射关系
 *
 * 整个hash空间是一个2^32环状结构，每个hash值即为描述在此环状结构中该值所在位置，称之为坐标，该坐标的取值范围为：[0,2^32)
 *
 * 每个hash值映射到环上不小于该值的第一个虚拟节点（不存在则取环上第一个虚拟节点）所对应的实际服务节点
 *
 * 在服务节点变更时，由子类实现节点删除时的资源迁移或节点加入时的资源获取
 *
 * 支持持久化策略：持久化时保存迁移过滤器，便于迁移失败后重试
 */
public abstract class ConsistentHash {
	/**
	 * 【每个】实际服务节点所对应的虚拟节点数
	 */
	private final int num;
	/**
	 * 缓存持久化策略
	 * 只会在服务的【添加】和【移除】时，执行缓存迁移策略
	 */
	private final boolean storage;

	/**
	 * 实际服务节点
	 */
	private Set<String> nodes;

	/**
	 * 虚拟节点环
	 * key：虚拟节点的hash坐标，取值范围为[0,2^32)
	 * value：对应的实际服务节点
	 */
	private volatile ConcurrentSkipListMap<Long, String> loop;

	/**
	 * A count below 1 is rejected because a node with no ring position could never be found by a
	 * lookup.
	 */
	protected ConsistentHash(int num, boolean storage) {
		if (num <= 0) throw new IllegalArgumentException("虚拟节点数不能小于1");//虚拟节点个数至少为1

		this.num = num;
		this.storage = storage;
	}

	protected ConsistentHash(boolean storage) {
		// Defaults to 128 virtual positions for each physical node.
		this(128, storage);
	}

	/**
	 * 根据缓存Key获得对应缓存所在的节点
	 *
	 * @param key 缓存Key
	 * @return 该缓存所在的物理节点
	 */
	public final String get(String key) {
		// Blank keys map to no node.
		if (NullHelp.isBlank(key)) return null;//缓存Key不能为空
		// An empty ring returns null here, because ceiling calls firstKey, which fails on an empty
		// map.
		return NullHelp.isEmpty(this.loop) ? null : ceiling(hash(key));
	}

	protected static long hash(String key) {
		// The key's UTF-8 bytes are digested with MD5 and folded into a ring coordinate.
		return hash(Coder.hash(key.getBytes(StandardCharsets.UTF_8), "MD5"));
	}

	private static long hash(byte[] digest) {
		// The first four digest bytes are read little-endian, e.g. bytes 0x01,0x02,0x03,0x04 give
		// 0x04030201.
		long hash = ((long) (digest[3] & 0xFF) << 24) |
				((long) (digest[2] & 0xFF) << 16) |
				((long) (digest[1] & 0xFF) << 8) |
				(digest[0] & 0xFF);
		// The mask keeps the result in [0, 2^32), the ring's coordinate range.
		return hash & 0xffffffffL;
	}

	/**
	 * 初始化服务节点
	 * 一次性加入Loop集群中
	 * 只在第一次指定服务节点时有效
	 */
	public final void setNodes(Set<String> nodes) {
		if (NullHelp.isEmpty(nodes)) return;//服务节点不能为空
		// Blank names are dropped, and if nothing remains the ring stays uninitialized.
		nodes = nodes.stream().filter(NullHelp::nonBlank).collect(Collectors.toSet());
		if (NullHelp.isEmpty(nodes)) return;
		if (this.loop == null) {
			synchronized (this) {//加锁防止重复构造
				// Checked again inside the lock so that concurrent callers build the ring once;
				// later calls leave the existing nodes untouched.
				if (this.loop == null) {
					this.nodes = nodes;
					this.loop = new ConcurrentSkipListMap<>();
					this.nodes.forEach(node -> {
						for (int i = 0; i < this.num; i++) {
							// Each node gets num positions, from hashing "node-0" through
							// "node-(num-1)".
							this.loop.put(hash(joint(node, i)), node);
						}
					});
					// Deletions are replayed before additions, both from filters the subclass
					// saved.
					this.transferForDelete();//重试上次失败的迁移
					this.transferForAdd();//重试上次失败的迁移
				}
			}
		}
	}

	/**
	 * 处理节点删除事件失败的消息
	 */
	public final void transferForDelete() {
		Set<String> nodes = getFailureNodesForDelete();
		if (NullHelp.nonEmpty(nodes)) {
			nodes.stream().filter(NullHelp::nonBlank).forEach(node -> {
				Map<String, SerializableStringPredicate> map = getDeleteMap(node);
				if (NullHelp.nonEmpty(map)) {
					transferForDelete(node, map);
					cancelDeleteMap(node);
				}
				// Runs whether or not a saved map was found, so the node is not reported as failed
				// again.
				cancelDeleteMsg(node);
			});
		}
	}

	/**
	 * 子类提供。用于获得上次删除处理失败的节点，
	 * 再由{@link ConsistentHash#transferForDelete()}重新进行缓存迁移
	 */
	protected Set<String> getFailureNodesForDelete() {
		// The default null means no deletion is retried.
		return null;
	}

	/**
	 * 子类提供。用于保存删除节点时的缓存迁移过滤器，便于失败后重试
	 *
	 * @param node 待删除的节点
	 * @param map  key：接收迁移资源的后继服务节点；value：对应待迁移资源的过滤器
	 */
	protected void saveDeleteMap(String node, Map<String, SerializableStringPredicate> map) {
	}

	/**
	 * 子类实现。用于处理上次在实际删除处理时失败并保存的缓存迁移数据
	 *
	 * @param node 待删除的节点
	 * @return map 删除时保存的缓存迁移过滤器
	 */
	protected Map<String, SerializableStringPredicate> getDeleteMap(String node) {
		return null;
	}

	/**
	 * 子类实现。用于取消上次在实际删除处理时失败并保存的缓存迁移数据
	 *
	 * @param node 待删除的节点
	 */
	protected void cancelDeleteMap(String node) {}

	/**
	 * 用于在删除节点时，将对应节点的缓存迁移到其后继服务节点上
	 * 【迁移非存在的资源导致的失败可以不理会】
	 *
	 * @param src  待删除的源节点
	 * @param dest key：接收迁移资源的后继服务节点；value：对应待迁移资源的过滤器
	 */
	protected abstract void transferForDelete(String src, Map<String, SerializableStringPredicate> dest);

	protected void attemptDeleteMsg(String node) {}

	protected void cancelDeleteMsg(String node) {}

	/**
	 * 当服务节点下线时，需要进行节点移除
	 * 持久化时将该节点的资源迁移到其后继服务节点上
	 * 移除最后一个节点时清除该节点的资源
	 *
	 * @param node 待删除的节点
	 */
	public final void delete(String node) {
		// Does nothing before setNodes has created the node set, or when the node is not a member.
		if (NullHelp.isBlank(node) || this.nodes == null || !this.nodes.contains(node)) return;
		// The attempt message is recorded before any change; the finally block cancels it even on
		// an exception or the early non-storage return.
		attemptDeleteMsg(node);
		try {
			if (this.nodes.remove(node)) {
				// With no node left there is no successor, so the ring is emptied and the subclass
				// discards the node's data instead of moving it.
				if (this.nodes.isEmpty()) {
					this.loop.clear();
					clear(node);
				} else {
					long[] hashes = new long[this.num];
					for (int i = 0; i < this.num; i++) {
						// The removed positions are kept in hashes so that the ranges they owned
						// can be rebuilt below.
						this.loop.remove(hashes[i] = hash(joint(node, i)));
					}
					if (!this.storage) return;//非持久化就不管虚拟节点对应的hash偏移量
					//将待删除节点的虚拟节点的hash偏移量按照其在hash值域中的位置复制到后继节点
					Map<String, SerializableLongPredicate> longPredicateMap = ToMap.<String, SerializableLongPredicate>get(this.nodes.size()).build();
					Map<String, SerializableStringPredicate> stringPredicateMap = ToMap.<String, SerializableStringPredicate>get(this.nodes.size()).build();
					for (int i = 0; i < this.num; i++) {
						long hash = hashes[i];
						// Looked up after the removal, so this is the nearest remaining position
						// at or below hash, wrapping to lastKey.
						long floorKey = floorKey(hash);
						// Keys in (floorKey, hash] belonged to the removed virtual node and now
						// resolve to its clockwise successor. When it was the lowest on the ring,
						// floorKey is lastKey and the range wraps: (floorKey, 2^32) and [0, hash].
						SerializableLongPredicate predicate = floorKey <= hash ? v -> v > floorKey && v <= hash : v -> v > floorKey || v <= hash;
						// Also looked up after the removal, so this returns the remaining node
						// that now owns the freed range.
						String ceiling = ceiling(hash);
						SerializableLongPredicate oldPredicate = longPredicateMap.get(ceiling);
						// Several removed positions can share one successor, so their ranges are
						// ORed, e.g. (100,250] and (900,1000] both going to node b.
						longPredicateMap.put(ceiling, oldPredicate == null ? predicate : v -> oldPredicate.test(v) || predicate.test(v));
						// The filter reads longPredicateMap when it is tested, so it sees the
						// fully merged predicate and not the one present when this entry was
						// written.
						stringPredicateMap.put(ceiling, key -> longPredicateMap.get(ceiling).test(hash(key)));
					}
					// Saved before the transfer so that a failure can be replayed by
					// transferForDelete().
					saveDeleteMap(node, stringPredicateMap);//持久化
					transferForDelete(node, stringPredicateMap);//执行迁移
				}
			}
		} finally {
			cancelDeleteMsg(node);
		}
	}

	/**
	 * 最后一个服务节点移除时，清除该服务器上的资源
	 *
	 * @param node 待移除的节点
	 */
	protected abstract void clear(String node);

	/**
	 * 一次性删除多个节点
	 *
	 * @param nodes 待删除的节点
	 */
	public final void delete(Set<String> nodes) {
		if (NullHelp.nonEmpty(nodes)) {
			// Nodes are removed one at a time, so each removal sees the ring already shrunk by the
			// ones before it.
			nodes.forEach(this::delete);
		}
	}

	/**
	 * 处理节点新增事件失败的消息
	 */
	public final void transferForAdd() {
		Set<String> nodes = getFailureNodesForAdd();
		if (NullHelp.nonEmpty(nodes)) {
			nodes.stream().filter(NullHelp::nonBlank).forEach(node -> {
				Map<String, SerializableLongPredicate> map = getAddMap(node);
				if (NullHelp.nonEmpty(map)) {
					// Each saved hash predicate becomes a key filter by hashing the key the same
					// way get does.
					map.forEach((src, predicate) -> transferForAdd(src, key -> predicate.test(hash(key)), node));
					cancelAddMap(node);
				}
				cancelAddMsg(node);
			});
		}
	}

	/**
	 * 子类提供。用于获得上次添加处理失败的节点，
	 * 再由{@link ConsistentHash#transferForAdd()}重新进行缓存迁移
	 */
	protected Set<String> getFailureNodesForAdd() {
		return null;
	}

	/**
	 * 子类提供。用于保存添加节点时的缓存迁移过滤器，便于失败后重试
	 * 根据一致性hash的原理，只有分割后的那部分hash值域范围内的缓存才需要迁移到新的服务
	 * 因此这里只保存每个分割后的hash值域范围
	 *
	 * @param node 当前节点为正在添加的节点
	 * @param map  key：当前节点在添加前的原始后继服务节点；value：该节点将需要迁移到当前节点的资源的过滤器
	 */
	protected void saveAddMap(String node, Map<String, SerializableLongPredicate> map) {
	}

	/**
	 * 子类实现。用于处理上次在实际添加处理时失败并保存的缓存迁移数据
	 *
	 * @param node 当前节点为正在添加的节点
	 * @return map 添加时需要迁移的对应节点缓存数据，key：当前节点在添加前的原始后继服务节点；value：该节点将需要迁移到当前节点的资源的过滤器
	 */
	protected Map<String, SerializableLongPredicate> getAddMap(String node) {
		return null;
	}

	/**
	 * 子类实现。用于取消上次在实际添加处理时失败并保存的缓存迁移数据
	 *
	 * @param node 当前节点为正在添加的节点
	 */
	protected void cancelAddMap(String node) {
	}

	/**
	 * 用于在添加节点时，将原后继服务节点上符合过滤器的缓存迁移到新节点上
	 * 【迁移非存在的资源导致的失败可以不理会】
	 *
	 * @param src       原后继服务节点
	 * @param keyFilter 待迁移缓存Key的过滤器
	 * @param dest      新节点
	 */
	protected abstract void transferForAdd(String src, Predicate<String> keyFilter, String dest);

	protected void attemptAddMsg(String node) {}

	protected void cancelAddMsg(String node) {}

	/**
	 * 向集群中添加节点
	 *
	 * @param node 待添加的节点
	 */
	public final void add(String node) {
		// Like delete, this needs setNodes to have run; nodes that are already members are
		// ignored.
		if (NullHelp.isBlank(node) || this.nodes == null || this.nodes.contains(node)) return;
		attemptAddMsg(node);
		try {
			long[] hashes = new long[this.num];
			for (int i = 0; i < this.num; i++) {
				hashes[i] = hash(joint(node, i));
			}
			Map<String, SerializableLongPredicate> map = null;//原后继节点 → 需要迁移到当前节点的缓存过滤器
			// With no current nodes there is no former owner to take keys from.
			if (this.storage && !this.nodes.isEmpty()) {
				//先在加入前计算各原后继节点需要迁移到当前节点的hash区间，再加入节点并进行迁移
				map = ToMap.<String, SerializableLongPredicate>get(this.nodes.size()).build();
				for (int i = 0; i < this.num; i++) {
					long hash = hashes[i];
					// The new positions are not on the ring yet, so this reflects the old layout:
					// e.g. with old positions 100 (a) and 400 (b), a new position 250 takes
					// (100,250] from b.
					long floorKey = floorKey(hash);
					SerializableLongPredicate predicate = floorKey <= hash ? v -> v > floorKey && v <= hash : v -> v > floorKey || v <= hash;
					String ceiling = ceiling(hash);
					SerializableLongPredicate oldPredicate = map.get(ceiling);
					map.put(ceiling, oldPredicate == null ? predicate : v -> oldPredicate.test(v) || predicate.test(v));
				}
				// Saved before the ring changes, so a failed transfer can be retried with the same
				// ranges.
				saveAddMap(node, map);//持久化
			}
			// Positions are inserted only after every range is computed; inserting earlier would
			// make ceiling return the new node itself.
			this.nodes.add(node);
			for (int i = 0; i < this.num; i++) {
				this.loop.put(hashes[i], node);
			}
			if (map != null) {
				// Migration runs once the new node is on the ring, pulling matching keys from each
				// former owner.
				map.forEach((src, predicate) -> transferForAdd(src, key -> predicate.test(hash(key)), node));
			}
		} finally {
			cancelAddMsg(node);
		}
	}

	/**
	 * 一次性添加多个节点
	 *
	 * @param nodes 待添加的节点
	 */
	public final void add(Set<String> nodes) {
		if (NullHelp.nonEmpty(nodes)) {
			// Nodes are added one at a time, so each node's ranges are computed against a ring
			// that already holds the earlier ones.
			nodes.forEach(this::add);
		}
	}

	/**
	 * 获得hash所在虚拟节点的物理节点名称
	 *
	 * @param hash 待检索的值
	 * @return 物理节点名称
	 */
	private String ceiling(long hash) {
		// An exact hit means hash sits on a virtual position, and that position's node owns it.
		String node = this.loop.get(hash);
		if (node == null && !this.loop.containsKey(hash)) {
			Long ceilingKey = this.loop.ceilingKey(hash);
			// Past the highest position the ring wraps: with positions 100 and 400, a hash of 500
			// goes to the owner of 100.
			return this.loop.get(ceilingKey == null ? this.loop.firstKey() : ceilingKey);
		}
		return node;
	}

	/**
	 * @param hash 指定的值
	 * @return 不大于hash的最大偏移量，不存在则取虚拟节点的最后一个值
	 */
	private long floorKey(long hash) {
		Long floorKey = this.loop.floorKey(hash);
		// The matching wrap: a hash below every position takes lastKey as its predecessor.
		return floorKey == null ? this.loop.lastKey() : floorKey;
	}

	/**
	 * 拼接虚拟节点名称
	 *
	 * @param node 物理节点名称
	 * @param i    第i个虚拟节点
	 * @return 虚拟节点名称
	 */
	private String joint(String node, int i) {
		// e.g. node "a" with i 2 gives "a-2".
		return node + "-" + i;
	}

	public final int getNum() {
		return num;
	}

	public final boolean isStorage() {
		return storage;
	}

	public final Set<String> getNodes() {
		// Returns the live set that add and delete change, not a copy.
		return nodes;
	}

	public final ConcurrentSkipListMap<Long, String> getLoop() {
		return loop;
	}

}
