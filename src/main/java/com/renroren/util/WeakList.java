/*
 * Keeps a list of values held only weakly, so they can still be garbage collected. Cleared entries
 * stay in the list until purgeCleared removes the ones the collector has placed on the reference
 * queue. Until then size counts them and get returns null for them.
 */
package com.renroren.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakList<T> {

    private ArrayList<WeakReference<T>> refs;
    private ReferenceQueue<T> queue;

    public WeakList() {
        this.refs = new ArrayList<WeakReference<T>>();
        this.queue = new ReferenceQueue<T>();
    }

    public void add(T val) {
        this.refs.add(new WeakReference<T>(val, this.queue));
    }

    public void purgeCleared() {
        WeakReference<T> ref;
        // ArrayList.remove uses equals, which for references is identity, so exactly the enqueued
        // reference is dropped.
        while ((ref = (WeakReference<T>) this.queue.poll()) != null) {
            this.refs.remove(ref);
        }
    }

    public boolean contains(T val) {
        return indexOf(val) >= 0;
    }

    public T get(int index) {
        return refs.get(index).get();
    }

    /**
     * Searches from the end, so the last matching index wins. A null argument matches the last
     * cleared entry, which makes contains(null) true while dead entries remain.
     */
    public int indexOf(T val) {
        for (int i = refs.size() - 1; i >= 0; --i) {
            T v = refs.get(i).get();

            if (v == val || (v != null && val != null && v.equals(val))) {
                return i;
            }
        }

        return -1;
    }

    public void removeAt(int index) {
        refs.remove(index);
    }

    public void remove(T val) {
        int idx = indexOf(val);
        if (idx != -1) removeAt(idx);
    }

    public int size() {
        return refs.size();
    }

    @Override
    public String toString() {
        Iterator<WeakReference<T>> it = refs.iterator();
        if (! it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            T e = it.next().get();
            if (e != null) {
                sb.append(e.getClass().getSimpleName()).append('@').append(Integer.toHexString(e.hashCode()));
            } else {
                sb.append("DEAD");
            }

            if (! it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }
}
