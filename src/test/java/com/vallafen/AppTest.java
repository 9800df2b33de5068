/*
 * Shares one ShopServer across every subclass loaded by the same class loader. Before each test,
 * the server's data and the client's session are reset, and a fresh executor is put in place for
 * AsyncTask work. After each test, that executor is drained and the main looper idled. The static
 * helpers sign in over HTTP, pump the main looper while the app's requests run on other threads,
 * and queue a gated AsyncTask.
 */
package com.vallafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.vallafen.activity.LoginActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import shopstub.ShopServer;

/**
 * Base of the app's tests: the stub shop server runs once per class loader and HttpUtil points at it; each test
 * starts from the server's seed data, signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ShopServer server;
	private ExecutorService asyncTasks;

	@BeforeClass
	public static void startShop() throws Exception {
		// The null check starts the server only once, however many test classes run in this class
		// loader.
		if (server == null) {
			server = ShopServer.start(0);
			System.setProperty("shop.baseUrl", server.baseUrl());
		}
	}

	@Before
	public void signedOut() throws Exception {
		// A test class with its own @Config runs in another class loader, with its own server: the setting follows it.
		System.setProperty("shop.baseUrl", server.baseUrl());
		// The plain base and the secure base both point at the stub, so signing in and loading
		// pages use one set of data.
		HttpUtil.baseUrl = HttpUtil.secureBaseUrl = server.baseUrl();
		server.reset();
		// AsyncTask's serial queue as on a device, one for each test, so that its replies end with the test.
		asyncTasks = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "AsyncTask");
			t.setDaemon(true);
			return t;
		});
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// Clearing the cookie store and the flag makes every test start signed out, whatever the
		// test before it did.
		HttpUtils.cookieStore = null;
		LoginActivity.loggedIn = false;
	}

	@After
	public void finishAsyncTasks() throws Exception {
		// shutdown lets queued tasks finish but accepts no new ones. Waiting up to 10 s and then
		// idling the main looper runs their onPostExecute callbacks before the next test resets
		// the server.
		asyncTasks.shutdown();
		asyncTasks.awaitTermination(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs the seeded customer in through the app's own HTTP client, as LoginActivity's XLogon does. */
	protected static void signIn() {
		HttpUtils.postForm(HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/XLogon", Arrays.asList(
				new BasicNameValuePair("logonId", "test@example.com"), new BasicNameValuePair("logonPassword", "abc12345")));
		LoginActivity.loggedIn = true;
	}

	/** Runs the main looper until the condition holds; the app's requests run on their own threads. */
	protected static void idleUntil(BooleanSupplier condition) {
		// A 10 s deadline. The 20 ms sleep between checks gives the background threads time to
		// post their results.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("condition not met in 10 s");
			// An interrupt ends the wait without failing the test.
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** Queues a task on the app's serial AsyncTask thread that waits for gate, then runs done on the main thread. */
	protected static void queue(CountDownLatch gate, Runnable done) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				// An interrupt is ignored, so the task then ends as if the gate had opened.
				try { gate.await(); } catch (InterruptedException e) { }
				return null;
			}
			protected void onPostExecute(Void none) { done.run(); }
		}.execute();
	}
}
