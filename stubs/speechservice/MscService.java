package speechservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the MSC speech service, which can't be had here: sign-in, sessions, audio in,
 * text out. Each session hands its audio (16 kHz, 16-bit, mono PCM) to Debian's pocketsphinx
 * (pocketsphinx_continuous), which prints one recognized utterance a line.
 */
public final class MscService {
	public static final int ERROR_NOT_LOGGED_IN = 10001;
	public static final int ERROR_INVALID_PARAM = 10002;
	public static final int ERROR_INVALID_SESSION = 10003;
	public static final int ERROR_ENGINE = 10004;

	// result status of getResult
	public static final int RESULT_NONE = 0; // nothing new yet
	public static final int RESULT_SOME = 1; // an utterance
	public static final int RESULT_OVER = 2; // all results given

	public static class ServiceError extends Exception {
		public final int code;

		ServiceError(int code, String msg) {
			super(msg + " (" + code + ")");
			this.code = code;
		}
	}

	private static class Session {
		final Map<String, String> params = new HashMap<String, String>();
		final ConcurrentLinkedQueue<String> utterances = new ConcurrentLinkedQueue<String>();
		Process process;
		volatile boolean ended; // all output read
		volatile int exitCode;
	}

	private static String sAppId;
	private static int sSessionCount;
	private static final Map<String, Session> sSessions = new HashMap<String, Session>();

	public static synchronized void login(String appid) throws ServiceError {
		sAppId = null;
		if (appid == null || appid.isEmpty()) {
			throw new ServiceError(ERROR_INVALID_PARAM, "no appid");
		}
		sAppId = appid;
	}

	public static synchronized void logout() {
		sAppId = null;
	}

	/**
	 * Opens a session with "key=value,key=value" parameters and returns its sid.
	 */
	public static synchronized String sessionBegin(String params) throws ServiceError {
		if (sAppId == null) {
			throw new ServiceError(ERROR_NOT_LOGGED_IN, "not logged in");
		}
		Session s = new Session();
		for (String kv : params.split(",")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				s.params.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
			}
		}
		try {
			s.process = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin",
					"-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			throw new ServiceError(ERROR_ENGINE, e.getMessage());
		}
		String sid = sAppId + "-" + System.currentTimeMillis() + "-" + (++sSessionCount);
		sSessions.put(sid, s);
		Thread reader = new Thread(() -> readOutput(s), "MscService_" + sid);
		reader.setDaemon(true);
		reader.start();
		return sid;
	}

	private static void readOutput(Session s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.process.getInputStream()))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.trim().isEmpty()) {
					s.utterances.add(line.trim());
				}
			}
			s.exitCode = s.process.waitFor();
		} catch (IOException | InterruptedException e) {
			s.exitCode = -1;
		}
		s.ended = true;
	}

	private static synchronized Session find(String sid) throws ServiceError {
		Session s = sSessions.get(sid);
		if (s == null) {
			throw new ServiceError(ERROR_INVALID_SESSION, "unknown session " + sid);
		}
		return s;
	}

	/**
	 * A session's value: "sid" or one of the parameters it began with; null if it has none.
	 */
	public static String getParam(String sid, String name) throws ServiceError {
		Session s = find(sid);
		return "sid".equals(name) ? sid : s.params.get(name);
	}

	public static void audioWrite(String sid, byte[] data, int len) throws ServiceError {
		OutputStream out = find(sid).process.getOutputStream();
		try {
			out.write(data, 0, len);
			out.flush();
		} catch (IOException e) {
			throw new ServiceError(ERROR_ENGINE, e.getMessage());
		}
	}

	public static void audioEnd(String sid) throws ServiceError {
		try {
			find(sid).process.getOutputStream().close();
		} catch (IOException e) {
			throw new ServiceError(ERROR_ENGINE, e.getMessage());
		}
	}

	/**
	 * Hands out the next utterance, or null, and sets status[0]: RESULT_OVER once the recognizer
	 * has ended and nothing is left (the last utterance may come with it).
	 */
	public static String getResult(String sid, int[] status) throws ServiceError {
		Session s = find(sid);
		boolean ended = s.ended;
		String text = s.utterances.poll();
		if (ended && s.exitCode != 0) {
			throw new ServiceError(ERROR_ENGINE, "pocketsphinx exited with " + s.exitCode);
		}
		if (ended && s.utterances.isEmpty()) {
			status[0] = RESULT_OVER;
		} else {
			status[0] = text == null ? RESULT_NONE : RESULT_SOME;
		}
		return text;
	}

	/**
	 * Ends the session, stopping its recognizer if it still runs.
	 */
	public static synchronized void sessionEnd(String sid, String hint) throws ServiceError {
		find(sid).process.destroy();
		sSessions.remove(sid);
	}
}
