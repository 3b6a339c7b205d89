/*
 * Base for typed events: each subclass returns its Type and dispatches itself to a handler bound
 * by that type. An event carries a source and a dead flag. kill marks it dead and drops the
 * source, revive makes it live again with no source, and getSource checks liveness first.
 */
package com.elvara.im.common;

public abstract class Event<H extends EventHandler> {

    public static class Type<H> {

        private static int nextHashCode;

        /**
         * Each new Type takes the next value of one counter shared by all Types, starting at 1,
         * and hashCode returns that value.
         */
        private final int index = ++nextHashCode;

        @Override
        public final int hashCode() {
            return index;
        }

        @Override
        public String toString() {
            return "Event type";
        }
    }

    private boolean dead;
    private Object source;

    protected Event() {
    }

    public abstract Type<H> getAssociatedType();

    public Object getSource() {
        assertLive();
        return source;
    }

    public String toDebugString() {
        String className = this.getClass().getName();
        // Keeps only the text after the last dot of the class name, so com.example.FooEvent gives
        // "event: FooEvent:".
        String name = className.substring(className.lastIndexOf(".") + 1);
        return "event: " + name + ":";
    }

    @Override
    public String toString() {
        return "An event type";
    }

    protected void assertLive() {
        // A Java assert runs only when assertions are enabled; without them a killed event's
        // getSource just returns null.
        assert !dead : "This event has already finished being processed by its original handler manager, so you can no longer access it";
    }

    protected final boolean isLive() {
        return !dead;
    }

    protected void kill() {
        dead = true;
        source = null;
    }

    protected void revive() {
        dead = false;
        source = null;
    }

    protected abstract void dispatch(H handler);

    /**
     * Package-private, so only classes in this package can set the source.
     */
    void setSource(Object source) {
        this.source = source;
    }
}
