/*
 * Wraps the static MscService calls in one object that keeps the app id, the current session id,
 * the merged session parameters, the last result text and the last error code. A caller signs in
 * with initialize. For each session it calls sessionBegin, writes the audio, ends it, polls
 * getResultStatus and reads getResult, then calls sessionEnd. Every ServiceError goes through
 * fail, so the public methods report failure as false, error or null instead of throwing.
 */
package com.iflytek.msc.business.impl;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.msc.business.Config.IMscConfig;
import com.iflytek.msc.business.log.MscLogging;
import com.iflytek.msc.business.utils.StringUtil;

import speechservice.MscService;

/**
 * MSC 语音服务的封装: 登录、会话、写入音频与取结果。
 * 消息线程与结果读取线程都会调用,所以方法都是同步的。
 */
public class MscEngine {
	private static final String TAG = "MscEngine";

	private IMscConfig mConfig;
	private String mAppId;
	private String mSid; // 当前会话的sid,没有会话时为null
	private Bundle mRunParam = new Bundle(); // 会话的运行参数
	private String mResult = ""; // 最后一次取到的结果
	/**
	 * Only initialize and a successful sessionBegin reset this to 0; other calls that succeed
	 * leave an older code in place.
	 */
	private int mErrorCode = 0; // 最后一次的错误码

	public MscEngine(Context context, IMscConfig config) {
		mConfig = config;
	}

	public synchronized void setMscId(String appid) {
		mAppId = appid;
	}

	/**
	 * 用appid登录语音服务
	 * @return 是否成功
	 */
	public synchronized boolean initialize(String threadId) {
		try {
			MscService.login(mAppId);
			mErrorCode = 0;
			return true;
		} catch (MscService.ServiceError e) {
			return fail(e);
		}
	}

	public synchronized void unInitialize() {
		MscService.logout();
	}

	/**
	 * 以配置的参数加上param中的参数开始会话
	 */
	public synchronized boolean sessionBegin(Bundle param) {
		Bundle run = new Bundle();
		String config = mConfig.getSessionBeginParams();
		if (!StringUtil.isEmpty(config)) {
			for (String kv : config.split(",")) {
				int eq = kv.indexOf('=');
				// Skips entries with no '=' or an empty key; "a=b=c" splits at the first '=' into
				// key a and value b=c.
				if (eq > 0) {
					run.putString(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
				}
			}
		}
		// Caller keys go in after the configured ones and overwrite them: config
		// sub=iat,domain=test with param domain=mine gives sub=iat,domain=mine.
		if (param != null) {
			for (String key : param.keySet()) {
				run.putString(key, String.valueOf(param.get(key)));
			}
		}
		StringBuilder params = new StringBuilder();
		for (String key : run.keySet()) {
			params.append(params.length() > 0 ? "," : "").append(key).append('=').append(run.getString(key));
		}
		// Stored before the call so that the sid put into run below also lands in mRunParam, which
		// is the same object.
		mRunParam = run;
		try {
			mSid = MscService.sessionBegin(params.toString());
			run.putString("sid", mSid);
			mErrorCode = 0;
			return true;
		} catch (MscService.ServiceError e) {
			mSid = null;
			return fail(e);
		}
	}

	public synchronized String getSessionId() {
		return mSid;
	}

	/**
	 * 查询当前会话的参数,如 "sid"
	 */
	public synchronized String getSessionParams(String query) {
		if (mSid == null) {
			return null;
		}
		try {
			return MscService.getParam(mSid, query);
		} catch (MscService.ServiceError e) {
			fail(e);
			return null;
		}
	}

	public synchronized boolean putAudioData(byte[] data, int len) {
		try {
			MscService.audioWrite(mSid, data, len);
			return true;
		} catch (MscService.ServiceError e) {
			return fail(e);
		}
	}

	/**
	 * 通知服务音频已结束
	 */
	public synchronized boolean endPutData() {
		try {
			MscService.audioEnd(mSid);
			return true;
		} catch (MscService.ServiceError e) {
			return fail(e);
		}
	}

	/**
	 * 取下一个结果,保存其文本
	 */
	public synchronized MscResultStatus getResultStatus() {
		// 会话已结束(如已取消),没有新结果
		if (mSid == null) {
			return MscResultStatus.noResult;
		}
		int[] status = new int[1];
		try {
			String text = MscService.getResult(mSid, status);
			// A null text is stored as "", so getResult never returns null.
			mResult = text == null ? "" : text;
		} catch (MscService.ServiceError e) {
			fail(e);
			return MscResultStatus.error;
		}
		// The text is stored before the status is mapped, so getResult holds it even with
		// resultOver; any status other than RESULT_SOME or RESULT_OVER counts as noResult.
		switch (status[0]) {
		case MscService.RESULT_SOME:
			return MscResultStatus.hasResult;
		case MscService.RESULT_OVER:
			return MscResultStatus.resultOver;
		default:
			return MscResultStatus.noResult;
		}
	}

	public synchronized String getResult() {
		return mResult;
	}

	public synchronized Bundle getRunParam() {
		return new Bundle(mRunParam);
	}

	public synchronized int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * 以hint结束当前会话,没有会话时什么也不做
	 */
	public synchronized void sessionEnd(String hint) {
		if (mSid == null) {
			return;
		}
		// NUL characters are removed only from the logged hint; the service gets the hint
		// unchanged.
		MscLogging.i(TAG, "sessionEnd " + mSid + " hint=" + hint.replace("\0", ""));
		try {
			MscService.sessionEnd(mSid, hint);
		} catch (MscService.ServiceError e) {
			fail(e);
		}
		// Cleared even when the service call failed, so a repeated sessionEnd does nothing.
		mSid = null;
	}

	private boolean fail(MscService.ServiceError e) {
		MscLogging.w(TAG, "msc error " + e.code, e);
		mErrorCode = e.code;
		return false;
	}
}
