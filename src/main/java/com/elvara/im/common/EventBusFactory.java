/*
 * Creates EventBus instances through a replaceable static Factory. The default builds a plain
 * EventBus, and setFactory changes what every later create call returns.
 */
package com.elvara.im.common;

public class EventBusFactory {


    public interface Factory {
        EventBus create(String name);
    }

    private static Factory factory = new Factory() {
        @Override
        public EventBus create(String name) {
            return new EventBus(name);
        }
    };

    public static EventBus create(String eventBusName) {
        return factory.create(eventBusName);
    }

    public static void setFactory(Factory f) {
        factory = f;
    }
}
