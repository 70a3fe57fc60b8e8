/*
 * Tests start-up after boot. The boot broadcast makes CallReceiver open DummyActivity and start
 * DummyLaunchService. The service's worker thread keeps opening DummyActivity until the static
 * DummyActivity.created flag is set. A new start command ends the previous worker, and so does
 * destroying the service.
 */
package com.dev.callblocker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dev.callblocker.AppTest;
import com.dev.callblocker.DummyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** After boot, DummyActivity is opened until it has been created once. */
public class BootTest extends AppTest {

	private String nextActivity() {
		Intent started = shadowOf(app).getNextStartedActivity();
		// Null when nothing further was started.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void bootOpensDummyActivityAndServiceRetriesUntilCreated() throws Exception {
		// The flag is static, so it is reset here in case an earlier test left it set.
		DummyActivity.created = false;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals("from CallReceiver", DummyActivity.class.getName(), nextActivity());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DummyLaunchService.class.getName(), service.getComponent().getClassName());

		// Starts the service with flags 0 and start id 1, which begins the worker thread.
		ServiceController<DummyLaunchService> controller = Robolectric.buildService(DummyLaunchService.class, service).create().startCommand(0, 1);
		DummyLaunchService launcher = controller.get();
		try {
			settle();
			assertEquals(DummyActivity.class.getName(), nextActivity());
			// Creating DummyActivity finishes it at once; afterwards the worker stops opening it,
			// as the null check below shows.
			assertTrue(Robolectric.buildActivity(DummyActivity.class).create().get().isFinishing());
			// Waits over a second so the worker has had time to run again before the check.
			Thread.sleep(1100);
			settle();
			assertNull("created once, it is not opened again", nextActivity());

			// Keeps the first worker, because the next start command replaces workerThread.
			Thread first = launcher.workerThread;
			controller.startCommand(0, 2);
			first.join(2000);
			assertFalse("a new start command ends the previous worker", first.isAlive());
			controller.destroy();
			launcher.workerThread.join(2000);
			assertFalse("destroying the service ends its worker", launcher.workerThread.isAlive());
		} finally {
			// Interrupts the worker in every case, so a failed assertion does not leave it
			// running.
			launcher.workerThread.interrupt();
		}
	}
}
