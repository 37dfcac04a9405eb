/*
 * Stores node values in a map whose entries expire by batch. Each node has a batch number, and
 * lastHits holds, per batch, the tick when that batch was last written by put or by onKeepAlive. A
 * task on a shared executor advances the tick counter once per second. get returns a value only
 * while its batch was hit within expiration ticks; otherwise it removes the value and returns
 * null. onShutdown stops the ticking and nulls all state, so the instance must not be used after
 * it.
 */
package iot.tmis.top.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class NodeValueStorage implements Map<NodeId, Object>, Runnable {
    /**
     * Shared by every instance, so all storages tick on the same three threads.
     */
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);

    /**
     * Counted in ticks, which means seconds.
     */
    private static final long DEFAULT_EXPIRATION = 60;
    private final long expiration;
    private Map<NodeId, Object> nodeValueMap = new ConcurrentHashMap<>(); // { nodeId: value }

    private AtomicLong lifetime = new AtomicLong(0L);

    /**
     * 可以理解成，lifetime是一个时钟，它在每秒时被添加1次。
     * 该时钟永久运转直到 onShutdown 被调用
     */
    public void addCount() {lifetime.incrementAndGet();}
    public long currentCount() {return lifetime.get();}

    /**
     * Indexed by batch number. Every entry starts at tick 0, so a batch that was never hit counts
     * as hit at tick 0.
     */
    private long[] lastHits;
    private Map<NodeId, Integer> node2BatchMap; // { nodeId: batch }
    private final ScheduledFuture<?> clock; // 每秒推进 lifetime 的定时任务

    public NodeValueStorage(Map<NodeId, Integer> node2BatchMap, long customExpiration) {
        this.node2BatchMap = node2BatchMap;
        // An empty map gives min 0 and max 0, which makes lastHits length 1. Batches {0,2} give
        // length 3, and index 1 is simply never hit.
        int minBatch = node2BatchMap.values().stream().mapToInt(i -> i).min().orElse(0);
        if (minBatch != 0) { // 批次必须从0开始
            throw new IllegalArgumentException("minBatch must be 0");
        }
        int maxBatch = node2BatchMap.values().stream().mapToInt(i -> i).max().orElse(0);
        lastHits = new long[maxBatch+1];
        if (customExpiration < 0){
            throw new IllegalArgumentException("expiration < 0");
        }
        expiration = customExpiration;
        // The first tick runs at once, then once per second.
        clock = executor.scheduleAtFixedRate(this, 0, 1, TimeUnit.SECONDS);
    }

    public NodeValueStorage(Map<NodeId, Integer> node2BatchMap) {
        this(node2BatchMap, DEFAULT_EXPIRATION);
    }

    public NodeValueStorage(List<NodeId> nodes, int batchSize) {
        // Node i goes to batch i/batchSize: five nodes with batchSize 2 get batches 0,0,1,1,2. A
        // batchSize of 0 throws ArithmeticException, and a duplicate node makes toMap throw
        // IllegalStateException.
        this(IntStream.range(0, nodes.size()).boxed().collect(Collectors.toMap(nodes::get, i -> i/batchSize)));
    }

    @Override
    public int size() {
        return nodeValueMap.size();
    }

    @Override
    public boolean isEmpty() {
        return nodeValueMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return nodeValueMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return nodeValueMap.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        Object value = nodeValueMap.get(key);
        if (value == null){
            return null;
        }

        // A value whose node has no batch can never be checked for freshness, so it is dropped.
        Integer batch = node2BatchMap.get(key);
        if (batch == null){
            nodeValueMap.remove(key);
            return null;
        }

        long lastHit = lastHits[batch];
        // With expiration 60 and lastHit 100, the value is returned up to tick 160 and removed at
        // tick 161.
        if (lastHit + expiration < currentCount()) {
            nodeValueMap.remove(key);
            return null;
        }
        return value;
    }

    @Override
    public Object put(NodeId key, Object value) {
        Object oldValue = nodeValueMap.put(key, value);
        // A node with no batch is still stored, but no hit is recorded, and the next get removes
        // it.
        int batch = node2BatchMap.getOrDefault(key, -1);
        if (batch != -1) {
            lastHits[batch] = currentCount();
        }
        return oldValue;
    }

    @Override
    public Object remove(Object key) {
        return nodeValueMap.remove(key);
    }

    @Override
    public void putAll(Map<? extends NodeId, ?> m) {
        m.forEach(this::put);
    }

    @Override
    public void clear() {
        nodeValueMap.clear();
    }

    @Override
    public Set<NodeId> keySet() {
        return nodeValueMap.keySet();
    }

    @Override
    public Collection<Object> values() {
        return nodeValueMap.values();
    }

    @Override
    public Set<Entry<NodeId, Object>> entrySet() {
        return nodeValueMap.entrySet();
    }

    @Override
    public void run() {
        addCount();
    }

    public void onKeepAlive(int batch) {
        // Batch numbers outside the array are ignored without error.
        if (batch >= 0 && batch < lastHits.length) {
            lastHits[batch] = currentCount();
        }
    }

    public void onShutdown() {
        clear();
        // cancel(false) lets a tick that is already running finish instead of interrupting it.
        clock.cancel(false);
        nodeValueMap = null;
        node2BatchMap = null;
        lastHits = null;
        lifetime = null;
    }
}
