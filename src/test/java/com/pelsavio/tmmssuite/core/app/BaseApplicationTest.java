package com.pelsavio.tmmssuite.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.core.base.DataMap;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplicationTest.App.class)
public class BaseApplicationTest {

    public static class App extends BaseApplication implements AppCallbacks {
        Context contextSeenByInitServices;
        boolean callbacksAsked;

        @Override
        protected AppCallbacks getCallbacks() {
            callbacksAsked = true;
            return this;
        }

        @Override
        protected void initServices(DataMap map) {
            super.initServices(map);
            contextSeenByInitServices = AppContextProvider.getContext(AppContextHolder.instance);
            map.set(AppContextHolder.appVersionKey, 2261);
        }

        @Override
        public String[] getRequiredPermissions(String procName) {
            return new String[0];
        }
    }

    @Test
    public void storesContextBeforeServicesAndMarksStartupDone() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, app.contextSeenByInitServices);
        assertTrue(app.callbacksAsked);
        assertSame(app, AppContextProvider.get(AppContextHolder.appContext));
        assertEquals(Integer.valueOf(2261), AppContextProvider.get(AppContextHolder.appVersionKey));

        TmmsSuiteConsumerApplication.startupDone = false;
        app.onCreate();
        assertFalse(TmmsSuiteConsumerApplication.startupDone);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TmmsSuiteConsumerApplication.startupDone);
    }
}
