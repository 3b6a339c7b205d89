package com.elvara.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvara.stubs.AppHost;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Boot starts the service 10 s later for a registered user; the service's own alarms (restart
 * every 600 s, heart check 10 s after a start) and USER_PRESENT come back through
 * TalkServiceReceiver as starts of their type; a close with delay_ms stops it after the delay.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsAndBootTest {

    private static AppHost host;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        host.stop();
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The start type of the next start the app asked for, -1 for none, 0 for a start without one. */
    private int nextStartType() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return -1;
        }
        assertEquals(TalkService.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra(TalkService.PARAM_START_TYPE, 0);
    }

    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootAlarmsAndUserPresentStartTheServiceAndCloseStopsItAfterTheDelay() {
        Device.signIn(host.im, "ann@example.com", "secret");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pass(9900);
        assertEquals(-1, nextStartType());
        pass(100);
        Intent boot = shadowOf(app).peekNextStartedService();
        assertEquals(0, nextStartType());

        @SuppressWarnings("unchecked")
        ServiceController<TalkService>[] service = new ServiceController[1];
        long now = System.currentTimeMillis();
        Device.start(service, boot);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm restart = alarm(alarms, TalkServiceReceiver.START_TALK_INTENT);
        ScheduledAlarm heartCheck = alarm(alarms, TalkServiceReceiver.HEART_CHECK_INTENT);
        assertEquals(600000, restart.interval);
        assertEquals(now + 600000, restart.triggerAtTime, 1000);
        assertEquals(now + 10000, heartCheck.triggerAtTime, 1000);

        alarms.fireAlarm(heartCheck);
        pass(10);
        assertEquals(TalkService.START_TYPE_HEART_CHECK, nextStartType());
        alarms.fireAlarm(restart);
        pass(10);
        assertEquals(TalkService.START_TYPE_NORMAL, nextStartType());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pass(10);
        assertEquals(TalkService.START_TYPE_USER_PRESENT, nextStartType());

        app.sendBroadcast(new Intent(TalkServiceReceiver.CLOSE_TALK_INTENT).putExtra(TalkServiceReceiver.PARAM_DEPLAY, 5000));
        pass(4900);
        assertNull(shadowOf(app).getNextStoppedService());
        pass(100);
        assertEquals(TalkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service[0].destroy();
    }

    @Test
    public void unregisteredUserIsNotStartedAtBootAndHasNoRestartAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pass(11000);
        assertEquals(-1, nextStartType());

        @SuppressWarnings("unchecked")
        ServiceController<TalkService>[] service = new ServiceController[1];
        Device.start(service, new Intent(app, TalkService.class).putExtra(TalkService.PARAM_START_TYPE, TalkService.START_TYPE_ACTIVITY));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarm(alarms, TalkServiceReceiver.START_TALK_INTENT));
        assertNull(alarm(alarms, TalkServiceReceiver.HEART_CHECK_INTENT));

        app.sendBroadcast(new Intent(TalkServiceReceiver.CLOSE_TALK_INTENT));
        pass(10);
        assertNotNull(shadowOf(app).getNextStoppedService());
        service[0].destroy();
    }
}
