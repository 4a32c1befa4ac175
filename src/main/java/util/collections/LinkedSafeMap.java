/*
 * Keeps key-value entries in a doubly linked list in insertion order, with linear key lookup that
 * subclasses can replace by overriding findEntry. Every iterator handed out is registered as a
 * removal listener, and remove tells each one before unlinking a node, so iteration can continue
 * across removals. Ascending and descending iterators fix their end node when created and skip
 * later additions, while iteratorWithAdditions also visits entries appended during the walk.
 */
package util.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedSafeMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * Kept in step with the list: raised in addEntry and lowered in remove.
     */
    private int size = 0;

    @Override
    public int hashCode() {
        // A sum, so the hash ignores order, while equals also requires the same order.
        int h = 0;
        for (Map.Entry<K, V> entry : this) h += entry.hashCode();
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedSafeMap)) {
            return false;
        }
        LinkedSafeMap rhs = (LinkedSafeMap) o;
        if (size() != rhs.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> lhsIterator = iterator();
        Iterator rhsIterator = rhs.iterator();
        while (lhsIterator.hasNext() && rhsIterator.hasNext()) {
            Map.Entry<K, V> lhsEntry = lhsIterator.next();
            Object rhsEntry = rhsIterator.next();
            if ((lhsEntry == null && rhsEntry != null)
                    || (lhsEntry != null && !lhsEntry.equals(rhsEntry))) {
                return false;
            }
        }
        return !lhsIterator.hasNext() && !rhsIterator.hasNext();
    }

    /**
     * Key and value must be non-null, because equals, hashCode and findEntry call methods on them;
     * entries cannot be changed after creation.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> previous;
        Node<K, V> next;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V newValue) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node) obj;
            return key.equals(entry.key) && value.equals(entry.value);
        }

        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Weak keys let iterators that callers drop be collected and stop getting notices; only the
     * keys are used.
     */
    private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();

    public Map.Entry<K, V> eldest() {
        return head;
    }

    public Map.Entry<K, V> newest() {
        return tail;
    }

    /**
     * Appends without checking for a duplicate key, so callers must look the key up first, as
     * putIfAbsent does.
     */
    protected Node<K, V> addEntry(K k, V v) {
        Node<K, V> newEntry = new Node<>(k, v);
        size++;
        Node<K, V> tailLocal = this.tail;
        if (tailLocal == null) {
            head = newEntry;
        } else {
            tailLocal.next = newEntry;
            newEntry.previous = tailLocal;
        }
        this.tail = newEntry;
        return newEntry;
    }

    public Iterator<Map.Entry<K, V>> iterator() {
        // Stop is the current tail. With A, B listed, then C added, this iterator yields only A
        // and B.
        AscendingIterator ascIterator = new AscendingIterator(head, tail);
        iterators.put(ascIterator, false);
        return ascIterator;
    }

    public ForwardIterator iteratorWithAdditions() {
        ForwardIterator iterator = new ForwardIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(tail, head);
        iterators.put(descendingIterator, false);
        return descendingIterator;
    }

    protected Node<K, V> findEntry(K k) {
        Node<K, V> node = head;
        while (node != null && !node.key.equals(k)) node = node.next;
        return node;
    }

    public V putIfAbsent(K k, V v) {
        Node<K, V> entry = findEntry(k);
        if (entry != null) {
            return entry.value;
        }
        addEntry(k, v);
        return null;
    }

    public V remove(K k) {
        Node<K, V> current = findEntry(k);
        if (current == null) {
            return null;
        }
        size--;
        // Listeners are told before unlinking, while the removed node's links still lead to its
        // neighbours.
        if (!iterators.isEmpty()) {
            for (NodeRemovalListener<K, V> iter : iterators.keySet()) {
                iter.onNodeRemoved(current);
            }
        }
        Node<K, V> previous = current.previous;
        Node<K, V> next = current.next;
        if (previous != null) {
            previous.next = next;
        } else {
            head = next;
        }
        if (current.next != null) {
            next.previous = previous;
        } else {
            tail = previous;
        }
        // Cleared so the detached node keeps no references into the list.
        current.next = null;
        current.previous = null;

        return current.value;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next().toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Walks from cursor toward stop: forward steps toward stop, and backward steps back toward the
     * start.
     */
    private static abstract class LinkedIterator<K, V>
            implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        Node<K, V> stop;
        Node<K, V> cursor;

        LinkedIterator(Node<K, V> start, Node<K, V> stop) {
            this.stop = stop;
            this.cursor = start;
        }

        /**
         * A null stop means the list was empty, or its last entry to visit was removed.
         */
        private Node<K, V> nextNode() {
            if (cursor == stop || stop == null) {
                return null;
            }
            return forward(cursor);
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> result = cursor;
            cursor = nextNode();
            return result;
        }

        /**
         * With A, B, C listed, cursor at B and stop at C: removing C moves stop back to B, so B is
         * the last entry returned. Removing B instead moves cursor on to C.
         */
        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // The only entry left to visit was removed, so iteration ends.
            if (stop == node && node == cursor) {
                stop = null;
                cursor = null;
            }

            if (stop == node) {
                // Stop is moved before cursor, so that nextNode() below compares against the new
                // stop.
                stop = backward(stop);
            }

            if (cursor == node) {
                cursor = nextNode();
            }
        }

        abstract Node<K, V> backward(Node<K, V> node);

        abstract Node<K, V> forward(Node<K, V> node);
    }

    /**
     * Walks from head to tail using next links.
     */
    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {

        AscendingIterator(Node<K, V> start, Node<K, V> stop) {
            super(start, stop);
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.previous;
        }
    }

    /**
     * Built with tail as start and head as stop, so forward follows previous links.
     */
    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {

        DescendingIterator(Node<K, V> start, Node<K, V> stop) {
            super(start, stop);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.previous;
        }
    }

    /**
     * Has no fixed end: hasNext reads current.next on each call, so nodes appended during the walk
     * are visited.
     */
    private class ForwardIterator implements Iterator<Map.Entry<K, V>>, NodeRemovalListener<K, V> {
        private Node<K, V> current;
        private boolean isStart = true;

        @Override
        public boolean hasNext() {
            if (isStart) {
                return head != null;
            }
            return current != null && current.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (isStart) {
                isStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // Steps back so that next() moves to the removed node's successor. With A, B, C and
            // current B, removing B sets current to A, and next() returns C. If the head was
            // current, the iterator returns to the start state and reads the new head.
            if (node == current) {
                current = current.previous;
                isStart = current == null;
            }
        }
    }

    interface NodeRemovalListener<K, V> {

        void onNodeRemoved(Node<K, V> node);
    }
}
