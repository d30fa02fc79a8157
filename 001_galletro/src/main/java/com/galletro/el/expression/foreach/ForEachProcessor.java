package com.galletro.el.expression.foreach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The state of the "each" iterations of one rule: a stack of collections, each with its position.
 * A collection is found again by equals, so a list built afresh by every evaluation of the same
 * expression (such as the child elements of a node) continues where the last one stopped.
 */
public class ForEachProcessor {

    /**
     * The stack only grows; nothing here removes an entry.
     */
    private final List<Entry> stack = new ArrayList<Entry>();

    private static class Entry {
        final Collection<?> collection;
        final Iterator<?> iterator;

        Entry(Collection<?> collection) {
            this.collection = collection;
            // The iterator is taken once, at push; the position lives in it, not in the
            // collection.
            this.iterator = collection.iterator();
        }
    }

    /**
     * Starts iterating the collection.
     * 
     * @param ruleName
     *            the rule iterating, for information; may be null
     */
    public void pushOnStack(Collection<?> collection, String ruleName) {
        // An equal collection pushed again shadows the earlier entry, because find searches from
        // the top.
        stack.add(new Entry(collection));
    }

    public boolean containsCollection(Collection<?> collection) {
        return find(collection) != null;
    }

    /**
     * @return true if the collection has elements left; false also for a collection not on the
     *         stack
     */
    public boolean hasNext(Collection<?> collection) {
        Entry entry = find(collection);
        return entry != null && entry.iterator.hasNext();
    }

    /**
     * @return the next element of the collection
     * @throws java.util.NoSuchElementException
     *             when it has none left
     */
    public Object next(Collection<?> collection) {
        // For a collection not on the stack, find returns null and this throws
        // NullPointerException; check containsCollection first.
        return find(collection).iterator.next();
    }

    private Entry find(Collection<?> collection) {
        // Searching from the top finds the innermost of equal nested collections.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).collection.equals(collection)) {
                return stack.get(i);
            }
        }
        return null;
    }
}
