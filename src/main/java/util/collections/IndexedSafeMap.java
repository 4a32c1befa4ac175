package util.collections;

import java.util.HashMap;
import java.util.Map;

public class IndexedSafeMap<K, V> extends LinkedSafeMap<K, V> {
    /**
     * Gives lookup by key without the linear list walk of the parent class. It must stay in step
     * with the list through putIfAbsent and remove.
     */
    private HashMap<K, Node<K, V>> index = new HashMap();

    @Override
    protected LinkedSafeMap.Node<K, V> findEntry(K key) {
        return index.get(key);
    }

    public boolean contains(K key) {
        return index.containsKey(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // An existing key keeps its old value, which is returned; nothing is replaced.
        LinkedSafeMap.Node<K, V> entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        index.put(key, addEntry(key, value));
        return null;
    }

    @Override
    public V remove(K key) {
        // The list unlink runs first, while findEntry can still locate the node through the index.
        V removed = super.remove(key);
        index.remove(key);
        return removed;
    }

    /** Returns the entry before the one stored for the given key. */
    public Map.Entry<K, V> ceil(K key) {
        if (contains(key)) {
            return index.get(key).previous;
        }
        return null;
    }
}
