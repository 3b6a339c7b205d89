package com.elvara.android.service;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.elvara.android.Global;
import com.elvara.android.data.Profile;
import com.elvara.im.ImConfig;
import com.elvara.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Once an activity binds TalkService, the service connects to the IM stand-in and logs in with
 * the stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkServiceLoginTest {

    private AppHost host;

    @Before
    public void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() {
        host.stop();
    }

    @Test
    public void boundServiceLogsIn() {
        int uid = host.im.addUser("ann@example.com", "secret");
        Global.setCommonUid(uid);
        Global.setCommonUserPassword("secret");
        ImConfig.LOGIN_UID = uid; // as Global.init reads it when the app starts with this account
        ContentValues me = new ContentValues();
        new Profile("Ann", "", uid).toContentValues(me);
        me.put(Profile.UID, uid);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profile.Uri_Profile, me);
        host.bindTalkService();
        host.launch();
        assertTrue(AppHost.await(Global::isLoggedIn, 10000));
    }
}
