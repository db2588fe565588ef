/*
 * Drives MscRecognizer end to end under Robolectric, using pocketsphinx test recordings as audio.
 * Events turns each listener callback into a text line on a blocking queue. A test reads these
 * lines in arrival order with next and compares them as strings, and texts gathers the result
 * texts up to the final one. Helpers stream recordings in 3200-byte chunks, poll a condition, and
 * search Robolectric's captured log for MscEngine messages. After each test, tearDown
 * uninitializes and joins every thread named MscThread_.
 */
package com.iflytek.msc.business.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.iflytek.msc.business.interfaces.IMscListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import speechservice.MscService;

@RunWith(RobolectricTestRunner.class)
public class MscRecognizerTest {
	private static final String DATA = "/usr/share/pocketsphinx/test/data/";

	/** Records each callback as a line: "begin sid", "partial text", "final text", "error code". */
	private static class Events implements IMscListener {
		/**
		 * Thread-safe and unbounded, since callbacks come from recognizer threads while the test
		 * thread polls.
		 */
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		volatile Bundle runParam;
		volatile long partialMillis; // how long the next partial result takes to handle

		public void onInitFinish(boolean success, String threadId) {
			queue.add("init " + success + " " + threadId);
		}

		public void onSessionBegin(String sid) {
			queue.add("begin " + sid);
		}

		public void onSessionId(String sid) {
			queue.add("sid " + sid);
		}

		public void onResult(String result, Bundle runParam, boolean isLast) {
			this.runParam = runParam;
			// Only a partial result is held up, and only once, since partialMillis goes back to 0;
			// the "handling" line tells the test that the callback has entered the delay.
			if (!isLast && partialMillis > 0) {
				queue.add("handling");
				// The loop runs by the clock, so an interrupt that cuts one sleep short does not
				// shorten the whole delay.
				for (long end = System.currentTimeMillis() + partialMillis; System.currentTimeMillis() < end; ) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// the recognizer interrupts the reader; handling goes on
					}
				}
				partialMillis = 0;
			}
			queue.add((isLast ? "final " : "partial ") + result);
		}

		public void onError(int errorCode, Bundle param) {
			// The " null" suffix appears only when no session parameters came with the error, so a
			// test can assert that case.
			queue.add("error " + errorCode + (param == null ? " null" : ""));
		}

		String next() throws InterruptedException {
			String e = queue.poll(30, TimeUnit.SECONDS);
			assertNotNull("no callback", e);
			return e;
		}

		/** The recognized texts up to the final result, which is the last callback. */
		List<String> texts() throws InterruptedException {
			List<String> texts = new ArrayList<String>();
			for (String e = next(); ; e = next()) {
				// Any other callback before the final result, such as a late sid line, fails here.
				assertTrue(e, e.startsWith("partial ") || e.startsWith("final "));
				String text = e.substring(e.indexOf(' ') + 1);
				// Empty texts are dropped: the line "partial " yields "" and adds nothing.
				if (!text.isEmpty()) {
					texts.add(text);
				}
				if (e.startsWith("final ")) {
					return texts;
				}
			}
		}
	}

	private final Events mEvents = new Events();
	/**
	 * The config answers sub=iat,domain=test: the status test reads domain back as test, and the
	 * recognition test's param domain=mine must replace it.
	 */
	private final MscRecognizer mRecognizer = new MscRecognizer(RuntimeEnvironment.getApplication(),
			mEvents, () -> "sub=iat,domain=test");

	@After
	public void tearDown() throws InterruptedException {
		mRecognizer.uninitialize();
		// a sign-out left running would end the next test's sign-in
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("MscThread_")) {
				t.join(10000);
			}
		}
	}

	private void init(String threadId) throws InterruptedException {
		mRecognizer.initialize(threadId, "appid");
		assertEquals("init true " + threadId, mEvents.next());
	}

	private void feed(String... files) throws Exception {
		for (String file : files) {
			byte[] pcm = Files.readAllBytes(Paths.get(DATA + file));
			// Files are sent back to back, so two recordings become one session's audio.
			for (int i = 0; i < pcm.length; i += 3200) {
				byte[] chunk = new byte[Math.min(3200, pcm.length - i)];
				System.arraycopy(pcm, i, chunk, 0, chunk.length);
				mRecognizer.putRecordData(chunk, chunk.length);
			}
		}
	}

	/**
	 * Checks every 20 ms and fails once 30 s pass with the condition still false.
	 */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MscEngine")) {
			// Matches by the end of the message, so logged("hint=") finds a sessionEnd line whose
			// logged hint is empty.
			if (item.msg.endsWith(msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initializeSignsIn() throws Exception {
		init("t1");
		assertTrue(mRecognizer.isIdle());
		assertTrue(mRecognizer.isInited());

		// An empty app id makes sign-in fail, which is reported as init false with its thread id.
		MscRecognizer noAppId = new MscRecognizer(RuntimeEnvironment.getApplication(), mEvents, () -> "");
		noAppId.initialize("t1b", "");
		assertEquals("init false t1b", mEvents.next());
		noAppId.uninitialize();
	}

	@Test
	public void recognizesSpeechWithPartialAndFinalResults() throws Exception {
		init("t2");
		Bundle param = new Bundle();
		param.putString("domain", "mine");
		// The first partial result takes 1.5 s to handle, and stopRecognize below lands inside
		// that window.
		mEvents.partialMillis = 1500;
		mRecognizer.beginRecognize(param);
		String begin = mEvents.next();
		assertTrue(begin, begin.startsWith("begin "));
		String sid = begin.substring(6);
		feed("goforward.raw", "something.raw");
		assertEquals("sid " + sid, mEvents.next());
		// stopped while the listener handles a partial result: the final result comes after it
		assertEquals("handling", mEvents.next());
		mRecognizer.stopRecognize();
		// The partial result held in the listener arrives after stopRecognize returns, ahead of
		// the final one.
		assertEquals("partial go forward ten meters", mEvents.next());

		// Exactly one nonempty text remains up to the final callback.
		assertEquals(List.of("go somewhere and do something"), mEvents.texts());
		assertEquals(sid, mEvents.runParam.getString("sid"));
		assertEquals("iat", mEvents.runParam.getString("sub"));
		// The run parameters hold the sid, sub from the config, and domain from the caller's
		// param, which replaces the config's test.
		assertEquals("mine", mEvents.runParam.getString("domain"));
		waitUntil(mRecognizer::isIdle);
		// MscEngine logs the hint with NUL characters removed, so this passes only if a session
		// ended with an empty or all-NUL hint.
		assertTrue(logged("hint="));
	}

	@Test
	public void abortEndsTheSessionWithoutResults() throws Exception {
		init("t3");
		// 8000 zero bytes are 250 ms of silence at 3200 bytes per 100 ms.
		byte[] start = new byte[8000];
		String[] hints = {"user abort", "app abort"};
		for (String hint : hints) {
			mRecognizer.beginRecognize(null);
			assertTrue(mEvents.next().startsWith("begin "));
			mRecognizer.putRecordData(start, start.length);
			// The no-argument abort must end the session with hint user abort, and ABORT_TYPE_APP
			// must end it with app abort, as the log check below asserts.
			if (hint.equals("user abort")) {
				mRecognizer.abortRecognize();
			} else {
				mRecognizer.abortRecognize(MscRecognizer.ABORT_TYPE_APP);
			}
			waitUntil(mRecognizer::isIdle);
			assertTrue(hint, logged("hint=" + hint));
			// Gives late callbacks 300 ms to arrive; only sid lines may show up, so an abort must
			// yield no result or error.
			Thread.sleep(300);
			for (String e : mEvents.queue) {
				assertTrue(e, e.startsWith("sid "));
			}
			mEvents.queue.clear();
		}

		mRecognizer.beginRecognize(null);
		assertTrue(mEvents.next().startsWith("begin "));
		feed("goforward.raw");
		mRecognizer.stopRecognize();
		assertTrue(mEvents.next().startsWith("sid "));
		assertEquals(List.of("go forward ten meters"), mEvents.texts());
	}

	@Test
	public void uninitializeSignsOutAndEndsTheThread() throws Exception {
		init("t4");
		// Captured once it is parked, so the join below shows that uninitialize ends this very
		// thread.
		Thread messageThread = idleMessageThread("MscThread_t4");
		mRecognizer.uninitialize();
		assertTrue(mRecognizer.isUnInit());
		messageThread.join(10000);
		assertFalse(messageThread.isAlive());
		try {
			// Calling the service directly proves the sign-out: a new session must be refused with
			// ERROR_NOT_LOGGED_IN.
			MscService.sessionBegin("");
			throw new AssertionError("session began after sign-out");
		} catch (MscService.ServiceError e) {
			assertEquals(MscService.ERROR_NOT_LOGGED_IN, e.code);
		}

		// initialize again, then uninitialize during a session
		init("t4");
		mRecognizer.beginRecognize(null);
		assertTrue(mEvents.next().startsWith("begin "));
		Thread second = idleMessageThread("MscThread_t4");
		// Uninitializing while a session is open must still end the message thread and reach the
		// uninit state.
		mRecognizer.uninitialize();
		second.join(10000);
		assertTrue(mRecognizer.isUnInit());
	}

	/** The live thread of that name, once it waits for a message. */
	private static Thread idleMessageThread(String name) throws InterruptedException {
		Thread thread = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			thread = t.getName().equals(name) && t.isAlive() ? t : thread;
		}
		Thread messageThread = thread;
		waitUntil(() -> messageThread.getState() == Thread.State.WAITING);
		return messageThread;
	}

	@Test
	public void statusTellsTheTruthDuringAndAfterASession() throws Exception {
		init("t5");
		assertFalse(mRecognizer.isRuning());
		mRecognizer.beginRecognize(null);
		String sid = mEvents.next().substring(6);
		assertTrue(mRecognizer.isRuning());
		assertTrue(mRecognizer.isSessionBegin());
		assertEquals(sid, mRecognizer.getSessionParams("sid"));
		assertEquals("test", mRecognizer.getSessionParams("domain"));
		assertEquals(0, mRecognizer.getErrCode());

		feed("goforward.raw");
		mRecognizer.stopRecognize();
		// Right after stopRecognize the recognizer still runs, but the session no longer counts as
		// begun.
		assertTrue(mRecognizer.isRuning());
		assertFalse(mRecognizer.isSessionBegin());
		mEvents.next();
		assertEquals(List.of("go forward ten meters"), mEvents.texts());
		waitUntil(mRecognizer::isIdle);
		assertFalse(mRecognizer.isRuning());
		assertNull(mRecognizer.getSessionParams("sid"));
		assertEquals(0, mRecognizer.getErrCode());
	}

	@Test
	public void errorsReachTheListener() throws Exception {
		mRecognizer.initialize("t6", "");
		assertEquals("init false t6", mEvents.next());
		// Audio put in with no session gives an error callback that carries no parameters.
		mRecognizer.putRecordData(new byte[320], 320);
		assertEquals("error 800001 null", mEvents.next());
		mRecognizer.stopRecognize();
		mRecognizer.abortRecognize();
		// Stop and abort with nothing running leave the recognizer idle at once.
		assertTrue(mRecognizer.isIdle());

		mRecognizer.beginRecognize(null);
		assertEquals("error " + MscService.ERROR_NOT_LOGGED_IN, mEvents.next());
		assertEquals(MscService.ERROR_NOT_LOGGED_IN, mRecognizer.getErrCode());
		waitUntil(mRecognizer::isIdle);
		Thread.sleep(300);
		// The not-signed-in error comes exactly once; 300 ms later nothing else is queued.
		assertTrue(mEvents.queue.toString(), mEvents.queue.isEmpty());
	}
}
