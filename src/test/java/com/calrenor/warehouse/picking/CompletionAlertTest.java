package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An order completed since the last poll alerts when its goods are in a chosen category. */
@RunWith(RobolectricTestRunner.class)
public class CompletionAlertTest {
    @Test public void aCompletedOrderAlertsOnlyForAChosenCategory() throws Exception {
        StubServer.admin("/__admin/reset", null);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Phone phone = Phone.loggedIn(); phone.tap("Settings"); phone.tap("Completion alerts"); phone.tap("Dairy");
        String milk = completed(2005), bread = completed(2008); // Milk and yogurt (under Dairy), Bakery
        Thread.sleep(1_100); // a poll's window ends the second before it runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_MS)); phone.await();
        String shown = phone.show();
        assertTrue(shown, shown.contains("Orders completed: " + milk + "\n") && !shown.contains(bread));
    }

    private static String completed(int sku) throws Exception {
        return StubServer.admin("/__admin/orders", "{\"status\":99,\"lines\":[{\"sku\":" + sku + ",\"qty\":1}]}").replaceAll(".*\"order_number\":\"([^\"]+)\".*", "$1");
    }
}
