package com.here.android.mpa.internal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * WeakListenerList is used to retain interface references weakly; instances are
 * only included during iteration if they are still strongly referenced by the
 * wider application.
 *
 * @param <T> an interface to use weak references for instances of
 */
class WeakListenerList<T> {

    /**
     * Cleared references are pruned when a listener is added.
     */
    protected List<WeakReference<T>> references;

    public WeakListenerList() {
        this.references = new ArrayList<>();
    }

    /**
     * Adds a weak reference as a listener
     *
     * @param ref A weak reference to something that implements T
     */
    public void add(WeakReference<T> ref) {
        Preconditions.checkNotNull(ref, "Cannot add null WeakReference");

        synchronized (this.references) {
            for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            this.references.add(ref);
        }
    }

    /**
     * Removes given listener from this pending list.
     */
    public void remove(T listener) {
        synchronized (references) {
            for (Iterator<WeakReference<T>> it = references.iterator(); it.hasNext(); ) {
                T ref = it.next().get();
                if (ref == listener) {
                    it.remove();
                }
            }
        }
    }


    /**
     * Iterates over the listeners still strongly referenced
     *
     * @param consumer The consumer that the strong reference is passed to. Do
     *                 not pass the reference onward.
     */
    public void forEachLive(Consumer<T> consumer) {
        ArrayList<WeakReference<T>> copyRefs = new ArrayList<>();

        synchronized (this.references) {
            for (WeakReference<T> ref : this.references) {
                if (ref != null) {
                    copyRefs.add(ref);
                }
            }
        }

        for (WeakReference<T> ref : copyRefs) {
            // Resolve once and keep the local reference, so the listener cannot be collected
            // between the check and the call.
            T strongRef = ref.get();
            if (strongRef != null) {
                consumer.accept(strongRef);
            }
        }
    }

    /**
     * Posts forEachLive to the main thread.
     *
     * @param consumer The consumer that the strong reference is passed to. Do
     *                 <strong>NOT</strong> hold onto this argument in the
     *                 consumer.
     */
    public void forEachAsync(Consumer<T> consumer) {
        forEachAsyncThen(consumer, null);
    }

    /**
     * Posts forEachLive to the main thread, and executes doThen
     * after completion.
     *
     * @param consumer The consumer that the strong reference is passed to. Do
     *                 <strong>NOT</strong> hold onto this argument in the
     *                 consumer.
     * @param doThen   The code to run upon completion.
     */
    public void forEachAsyncThen(Consumer<T> consumer, Runnable doThen) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                forEachLive(consumer);

                if (doThen != null) {
                    doThen.run();
                }
            }
        });
    }

    /**
     * The number of listeners present in the list, live or pending GC.
     *
     * @return The number of listeners present.
     */
    int size() {
        return references.size();
    }

    /**
     * A consumer.
     *
     * @param <T> A reference type.
     */
    interface Consumer<T> {
        /**
         * Accepts a strong reference.
         *
         * @param instance A strong reference to something. <strong>DO NOT STRONGLY REFERENCE THIS ARGUMENT</strong>
         */
        void accept(T instance);
    }
}
