/*
 * Common base for tests run against StubServer over real sockets. Each test gets its own server
 * and its own thread pool for AsyncTask work, and teardown waits until every task handed in and
 * the main looper are done before closing both. Helpers drive Robolectric screens as a user and
 * the host would, while call and uploadPicture reach the server as another device of the same
 * account. Tests wait on conditions with idleUntil rather than fixed delays, because the HTTP work
 * runs off the main looper.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.minenia.lib.AppInfo;
import com.minenia.lib.SetLoginInfoActivity;
import com.minenia.lib.StartActivity;
import com.minenia.linkle.exchange.android.MainActivity;
import com.minenia.linkle.exchange.android.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Base of the tests that talk to the server stand-in: one fresh server and AsyncTask pool per test. */
public abstract class ServerTest {
	protected StubServer server;
	private ExecutorService pool;
	/**
	 * AsyncTask bodies handed in but not yet finished; stopServer waits for zero.
	 */
	private final AtomicInteger running = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		pool = Executors.newCachedThreadPool();
		// counted when handed in, so a task no worker has picked up yet is counted too
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	/** Lets every request the test started end against the live server, its callback inside this test. */
	@After
	public void stopServer() {
		// Both conditions are needed: a finished task may still have its completion posted to the
		// main looper.
		idleUntil(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		server.close();
		pool.shutdownNow();
	}

	protected static AppInfo app() {
		return (AppInfo) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until done holds (the HTTP work runs on real threads). */
	protected static void idleUntil(BooleanSupplier done) {
		// Fifteen seconds from the call. The AssertionError reports the hang in the test that
		// waits.
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling comes before the check, so done sees what the workers' posted callbacks
			// changed; even a condition that already holds costs one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static String text(Activity a, int id) {
		// Throws if id names a view that is absent or is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** Hands a finished screen's result back to the screen that asked for it. */
	protected static void returnResult(Activity caller, Intent request, Activity finished) {
		ShadowActivity s = shadowOf(finished);
		// Passes on the code and data the finished screen set; request must be the intent the
		// caller started for a result.
		shadowOf(caller).receiveResult(request, s.getResultCode(), s.getResultIntent());
	}

	/**
	 * Starts the app with no account, takes the start screen it opens and presses its start button,
	 * then comes back to MainActivity as the host would. Returns MainActivity's controller, resumed.
	 */
	protected ActivityController<MainActivity> startAndRegister() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With no account stored, setup makes MainActivity start the start screen for a result.
		// Clearing drops anything else it queued, so later lookups of started activities see only
		// new intents.
		Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(main.get()).clearNextStartedActivities();
		// Paused and stopped while the start screen runs, then restarted before the result is
		// delivered and resumed after it, the order a device follows.
		main.pause().stop();
		StartActivity start = Robolectric.buildActivity(StartActivity.class, request).setup().get();
		start.findViewById(R.id.btn_start).performClick();
		idleUntil(start::isFinishing);
		main.restart();
		returnResult(main.get(), request, start);
		main.resume();
		// Registration counts as done once the first sync pass has set syncTime.
		idleUntil(() -> app().syncTime > 0);
		return main;
	}

	/** Registers, then sets an email and password for the device's number on SetLoginInfoActivity. */
	protected StubServer.Account registerWithLoginInfo(String email, String password) {
		startAndRegister();
		SetLoginInfoActivity set = Robolectric.setupActivity(SetLoginInfoActivity.class);
		type(set, R.id.ed_email, email);
		type(set, R.id.ed_pswd, password);
		// The same password again, for the confirmation field.
		type(set, R.id.ed_pswd2, password);
		set.findViewById(R.id.ok_entry).performClick();
		idleUntil(set::isFinishing);
		// The account the login info was saved on, looked up by the id the app holds.
		return server.accounts.get(app().mineniaId);
	}

	/** Runs the sync MainActivity starts on resume, as when the user comes back after 10 minutes. */
	protected static void resumeAndSync(ActivityController<MainActivity> main) {
		main.pause();
		// Zeroed so that the wait below sees this pass's value and not the earlier one.
		app().syncTime = 0;
		main.resume();
		idleUntil(() -> app().syncTime > 0);
	}

	/** A picture upload as another device of the same account would make it. */
	protected static JSONObject uploadPicture(StubServer.Account a, byte[] jpeg) throws Exception {
		String b = "stubboundary";
		StringBuilder head = new StringBuilder();
		// Text fields come first, then the file part. The CRLF written ahead of the closing
		// boundary ends the file content and is what StubServer's multipart trims from each part.
		for (String[] kv : new String[][] {{"minenia_id", a.id}, {"theme_id", "1"}, {"token", a.token}}) {
			head.append("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[0] + "\"\r\n\r\n" + kv[1] + "\r\n");
		}
		head.append("--" + b + "\r\nContent-Disposition: form-data; name=\"upload_file\"; filename=\"face.jpg\"\r\n\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("https://service.example/web/php/app_thumbnail_upload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			// Written as raw bytes, not through a String, so the JPEG reaches the server
			// unchanged.
			out.write(jpeg);
			out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A small real JPEG, one solid colour. */
	protected static byte[] jpeg(int rgb) throws Exception {
		// Byte comparisons in the tests hold even though JPEG is lossy, since the server hands
		// back the exact bytes it received.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A call to the server as another device of the same account would make it. */
	protected static JSONObject call(String php, StubServer.Account a, String... keyValues) throws Exception {
		// Every call carries the account's id, theme 1 and its current token. The Account is the
		// server's own object, so after a login the next call already uses the new token.
		StringBuilder body = new StringBuilder("minenia_id=" + a.id + "&theme_id=1&token=" + a.token);
		// keyValues alternate key and value, and an odd count throws; only the values are
		// URL-encoded.
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append('&').append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://apps.example/web/php/" + php).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Error results also come with status 200 and are parsed like any other answer.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
