/*
 * Forwards each call unchanged to android.util.Log at debug, info or warning level.
 */
package com.iflytek.msc.business.log;

import android.util.Log;

/**
 * 日志输出
 */
public class MscLogging {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}
}
