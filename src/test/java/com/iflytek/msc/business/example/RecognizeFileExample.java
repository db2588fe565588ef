/*
 * The test object is both the listener and the config it hands to MscRecognizer, so every callback
 * is printed here. Two latches order the run. It waits for the init callback, streams the whole
 * file in chunks and stops. Then it waits for the final result or an error before uninitializing.
 */
package com.iflytek.msc.business.example;

import android.os.Bundle;

import com.iflytek.msc.business.Config.IMscConfig;
import com.iflytek.msc.business.impl.MscRecognizer;
import com.iflytek.msc.business.interfaces.IMscListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's use of MscRecognizer: recognizes a raw 16 kHz 16-bit mono PCM file and prints each
 * callback. Robolectric hosts it:
 * mvn -B -q test -Dtest=RecognizeFileExample -Daudio=/path/to/file.raw
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeFileExample implements IMscListener, IMscConfig {
	/**
	 * Released by onInitFinish whether sign-in worked or not.
	 */
	private final CountDownLatch mInited = new CountDownLatch(1);
	private final CountDownLatch mDone = new CountDownLatch(1);

	@Override
	public String getSessionBeginParams() {
		return "sub=iat";
	}

	@Override
	public void onInitFinish(boolean success, String threadId) {
		System.out.println("initialized: " + success);
		mInited.countDown();
	}

	@Override
	public void onSessionBegin(String sid) {
		System.out.println("session begun: " + sid);
	}

	@Override
	public void onSessionId(String sid) {
		System.out.println("session id: " + sid);
	}

	@Override
	public void onResult(String result, Bundle runParam, boolean isLast) {
		System.out.println((isLast ? "final result: " : "partial result: ") + result);
		if (isLast) {
			mDone.countDown();
		}
	}

	@Override
	public void onError(int errorCode, Bundle param) {
		System.out.println("error: " + errorCode);
		mDone.countDown();
	}

	@Test
	public void recognizeFile() throws Exception {
		String path = System.getProperty("audio", "/usr/share/pocketsphinx/test/data/goforward.raw");
		byte[] pcm = Files.readAllBytes(Paths.get(path));

		MscRecognizer recognizer = new MscRecognizer(RuntimeEnvironment.getApplication(), this, this);
		recognizer.initialize("example", "example-appid");
		// The await result is ignored, so after a timeout the run simply goes on.
		mInited.await(10, TimeUnit.SECONDS);
		recognizer.beginRecognize(new Bundle());
		// 100 ms of audio a chunk
		for (int i = 0; i < pcm.length; i += 3200) {
			// At the stated format, 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes; the last chunk
			// takes the remainder, so a 10000-byte file goes out as 3200, 3200, 3200 and 400.
			int len = Math.min(3200, pcm.length - i);
			recognizer.putRecordData(Arrays.copyOfRange(pcm, i, i + len), len);
		}
		recognizer.stopRecognize();
		// As with the init wait, this timeout is not checked; uninitialize follows either way.
		mDone.await(60, TimeUnit.SECONDS);
		recognizer.uninitialize();
	}
}
