package com.elvara.im.common;

import static org.junit.Assert.assertEquals;

import com.elvara.im.events.ConnectionStateChangedEvent;
import com.elvara.im.events.ConnectionStateChangedHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    @Test
    public void firedEventReachesItsHandlerUntilRemoved() {
        EventBus bus = EventBusFactory.create("test");
        final List<String> states = new ArrayList<String>();
        HandlerRegistration registration = ConnectionStateChangedEvent.bind(bus,
                new ConnectionStateChangedHandler() {
                    @Override
                    public void onStateChanged(ConnectionStateChangedEvent event) {
                        states.add(event.getState() + ":" + event.getDescription());
                    }
                });
        bus.fireEvent(new ConnectionStateChangedEvent("loggedIn"));
        bus.fireEvent(new ConnectionStateChangedEvent(
                ConnectionStateChangedEvent.ConnectionState.fatalError, "auth failed"));
        registration.removeHandler();
        bus.fireEvent(new ConnectionStateChangedEvent("disconnected"));

        assertEquals(2, states.size());
        assertEquals("loggedIn:null", states.get(0));
        assertEquals("fatalError:auth failed", states.get(1));
    }
}
