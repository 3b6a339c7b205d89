package com.elvara.im.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvara.common.CommonPreferences;
import com.elvara.common.android.PreferenceHelper;
import com.elvara.im.common.EventBusFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * KKConnection's timing: heartbeats every 25 s while the user is active and 600 s while asleep,
 * a reconnect when nothing came for 30 s (605 s asleep, 10 s at a heart check), and the
 * RetryControl backoff between failed connects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HeartbeatAndRetryTest {

    /** A link whose last packet time the test sets; it records the commands sent and each renewal. */
    static class Link extends BaseConnector {
        long lastPacket = System.currentTimeMillis();
        final List<Integer> sent = new ArrayList<>();
        int renewals;

        Link() {
            super(null);
        }

        @Override
        public long getLastPacketActiveTime() {
            return lastPacket;
        }

        @Override
        public void renewConnector(boolean isSwitchNetwork) {
            renewals++;
        }

        @Override
        public void send(int command, int rid, byte[] data) {
            sent.add(command);
        }

        @Override
        public void close() {
        }
    }

    private KKConnection connection;
    private Link link;

    @Before
    public void loggedIn() {
        PreferenceHelper.init(RuntimeEnvironment.getApplication());
        connection = new KKConnection(EventBusFactory.create("test"), new Credentials(10001, "pw", "4.8.2", "{}")) {
            @Override
            protected void newConnector() {
                mConnector = new Link();
            }
        };
        link = (Link) connection.mConnector;
        connection.mIsNetworkAvailable = true;
        connection.onConnected(); // sends the login
        connection.mSessionId.set(7); // its answer
        link.sent.clear();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int beats() {
        return Collections.frequency(link.sent, 2);
    }

    private void silentFor(long millis) {
        link.lastPacket = System.currentTimeMillis() - millis;
    }

    @Test
    public void activeUserBeatsEvery25sAndReconnectsAfter30sOfSilence() {
        connection.mIsUserActive = true;
        connection.heartBeat(false, true);
        assertEquals(1, beats());
        pass(24900);
        assertEquals(1, beats());
        silentFor(29000);
        pass(100);
        assertEquals(2, beats());
        silentFor(31000);
        pass(25000); // no beat: a reconnect after the first backoff (900 ms)
        assertEquals(2, beats());
        assertEquals(0, link.renewals);
        pass(900);
        assertEquals(1, link.renewals);
    }

    @Test
    public void asleepItBeatsEvery600sAndWaits605sAndAlarmBeatsAreNotRepeated() {
        CommonPreferences.setSleepMode(true);
        connection.heartBeat(true, true); // from the alarm: the alarm brings the next one
        assertEquals(1, beats());
        pass(1200000);
        assertEquals(1, beats());
        connection.heartBeat(false, true);
        assertEquals(2, beats());
        pass(599000);
        assertEquals(2, beats());
        silentFor(604000);
        pass(1000);
        assertEquals(3, beats());
        silentFor(606000);
        pass(600000);
        assertEquals(3, beats());
        pass(900);
        assertEquals(1, link.renewals);
        CommonPreferences.setSleepMode(false);
    }

    @Test
    public void heartCheckReconnectsALinkQuietFor10sOnlyWhenTheUserIsAway() {
        connection.mIsUserActive = true;
        silentFor(60000);
        connection.checkLongHeartReceived();
        pass(2000);
        assertEquals(0, link.renewals);

        connection.mIsUserActive = false;
        silentFor(9000);
        connection.checkLongHeartReceived();
        pass(2000);
        assertEquals(0, link.renewals);
        silentFor(10000);
        connection.checkLongHeartReceived();
        pass(900);
        assertEquals(1, link.renewals);
    }

    @Test
    public void failedConnectsBackOffUntilAnActiveUserResetsTheWait() {
        long[] waits = { 900, 2700, 6300, 11700, 18900 };
        for (long wait : waits) {
            int renewals = link.renewals;
            connection.onError(NagaConnector.ERROR_CREATE_ERROR, 0);
            pass(wait - 1);
            assertEquals(renewals, link.renewals);
            pass(1);
            assertEquals(renewals + 1, link.renewals);
        }
        connection.mIsUserActive = true; // five failures are many: an active user waits 900 ms again
        connection.onError(NagaConnector.ERROR_CREATE_ERROR, 0);
        pass(900);
        assertEquals(waits.length + 1, link.renewals);
    }

    @Test
    public void retryWaitGrowsToTenMinutesAndTurnsFatalAtSixErrors() {
        RetryControl retry = new RetryControl();
        assertEquals(900, retry.getRetryWaitTime());
        for (int i = 1; i <= 10; i++) {
            retry.increaseErrorTimes();
            assertEquals(900L * (i * (i - 1) + 1), retry.getRetryWaitTime());
            assertEquals(i > 4, retry.hasManyRetries());
            assertEquals(i >= 6, retry.isFatalErrorState());
        }
        retry.increaseErrorTimes();
        assertEquals(600000, retry.getRetryWaitTime());
        retry.clearErrors();
        assertFalse(retry.hasErrors());
        assertTrue(retry.getRetryWaitTime() == 900);
    }
}
