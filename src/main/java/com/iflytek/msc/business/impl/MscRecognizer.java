/*
 * Runs a speech recognition session on MscEngine by queuing commands from caller threads to one
 * message thread. Public synchronized methods change the status at once and enqueue a message, and
 * the message thread makes the engine calls in queue order, so audio written after beginRecognize
 * reaches the engine after sessionBegin. While audio is written, a reader thread polls for partial
 * results every 100 ms. After stopRecognize the message thread polls every 200 ms until the final
 * result, an abort, an error or a 15 s gap between results.
 */
package com.iflytek.msc.business.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.iflytek.msc.business.Config.IMscConfig;
import com.iflytek.msc.business.interfaces.IMscListener;
import com.iflytek.msc.business.log.MscLogging;
import com.iflytek.msc.business.utils.BaseThread;
import com.iflytek.msc.business.utils.StringUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 识别的引擎,实现了具体的识别功能,采用的姐妹线程模式，
 * 二个线程（识别线程与接收声音线程）运行响应的任务。
 *
 */
public class MscRecognizer {
	private String TAG = "Record_MscRecognizer";

	// 最后一次返回结果的超时时间
	private static final int GET_RESULT_TIMEOUT_LONG = 15 * 1000;
	// 用户自己结束录音，在最后一次结果返回的超时时间
	private static final int GET_RESULT_TIMEOUT_SHORT = 400;

	/**
	 * Abort types pick the sessionEnd reason: USER gives user abort and APP gives app abort, while
	 * NONE gives an empty reason on the stop path and the user reason in onAsrAbort.
	 */
	public static final int ABORT_TYPE_NONE = 0;
	public static final int ABORT_TYPE_USER = 1; // 用户取消
	public static final int ABORT_TYPE_APP = 2; // 程序取消
	public static final int MSC_SID_LEN = 64;

	// 语音状态
	public static enum AsrStatus {
		/**
		 * Caller threads set the status when a public call is made, not when its message is
		 * handled; setIdle returns to INITED after each session.
		 */
		UNINIT, // 未初始化状态，未初始化ASR引擎，未开始获取结果，也没有发送数据
		INITED, // 初始化完成
		SESSBEGIN, // 引擎已经开始识别
		AUDIOEND, // 已经通知ASR引擎说话终止，但是识别结果这还没有完全返回
		ABORT, // 用户取消（识别已经结束，不让识别结果再返回）
	};

	// 消息类型
	private enum MessageType {
		UNINIT, // 未初始化
		INIT, // 初始化
		SESSBEGIN, // 开始识别
		AUDIOEND, // 结束识别
		ABORT, // 取消识别
		AUDIOWRITE, // 写入声音数据
	};

	/**
	 * For SESSBEGIN param1 holds the Bundle; for AUDIOWRITE param1 holds the audio bytes and
	 * param2 the length as an Integer.
	 */
	private class AsrMessage {
		public MessageType eMessage;
		public Object param1;
		public Object param2;
	}



	private MscEngine mAsrEngine; // 识别引擎
	private IMscListener mAsrListener = null; // 识别事件监听接口
	private MessageProcessThread  mMessageProcess = null; // 消息处理线程
	private AsrStatus mStatus = AsrStatus.UNINIT; // 当前语音状态
	/**
	 * Cleared by beginRecognize and set on resultOver; once set, onAsrPutData drops audio and the
	 * onAsrEnd loop stops.
	 */
	private boolean mResultDone = false; // 是否已经获取了完整结果

	private String mThreadId = ""; // 线程序列号

	private String mSid = ""; // MSC  识别的sid


	/**
	 * AsrEngine构造函数
	 * 
	 * @param context
	 * @param listener
	 * @param config
	 */
	public MscRecognizer(Context context, IMscListener listener, IMscConfig config) {
		mAsrEngine = new MscEngine(context, config);
		mAsrListener = listener;
	}

	/**
	 * 初始化Asr引擎
	 * 
	 * @param threadId
	 *            线程序列号
	 * @param appid
	 *            appid
	 */
	public synchronized void initialize(String threadId, String appid) {
		mThreadId = threadId;
		mAsrEngine.setMscId(appid);
		// 消息队列没有初始化的话进行初始化，并且开始消息循环
		if (mMessageProcess == null) {
			mMessageProcess = new MessageProcessThread();
			mMessageProcess.start();
			mMessageProcess.setName("MscThread_" + mThreadId);
		}

		// 设置线程序列号
		TAG = TAG + mThreadId;

		// 添加到队列中，开始初始化动作
		AsrMessage m = new AsrMessage();
		// onAsrInit acts only in UNINIT, so a second initialize on an initialized recognizer
		// produces no onInitFinish.
		m.eMessage = MessageType.INIT;
		mMessageProcess.AddMessage(m);
	}

	/**
	 * 反初始化Asr引擎
	 */
	public synchronized void uninitialize() {
		// 添加到队列中，开始反初始化动作
		if (null != mMessageProcess && AsrStatus.UNINIT != getStatus()) {
			// Ends a running session first; in INITED this abort returns at once, and the UNINIT
			// status set next survives any later setIdle.
			abortRecognize();
			setStatus(AsrStatus.UNINIT);
			AsrMessage m = new AsrMessage();
			m.eMessage = MessageType.UNINIT;
			mMessageProcess.AddMessage(m);

			// 停止消息处理线程,再次初始化时新建线程
			mMessageProcess.stop(0);
			mMessageProcess = null;
		}
	}

	/**
	 * 开始识别
	 * @param param
	 */
	public synchronized void beginRecognize(Bundle param) {
		if (param == null) {
			param = new Bundle();
		}
		mResultDone = false;
		// Set before queuing, so putRecordData calls that follow are queued as AUDIOWRITE behind
		// this SESSBEGIN.
		setStatus(AsrStatus.SESSBEGIN);

		// 添加到队列中，开始识别
		AsrMessage m = new AsrMessage();
		m.eMessage = MessageType.SESSBEGIN;
		m.param1 = param;
		mMessageProcess.AddMessage(m);

		// Written straight to the thread, not queued, so an abort type left from an earlier
		// session does not pick the reason in onAsrEnd.
		mMessageProcess.setAbortType(ABORT_TYPE_NONE);
	}

	/**
	 * 停止识别(告诉引擎已结束说话,识别出最终结果然后返回给用户)
	 */
	public synchronized void stopRecognize() {
		MscLogging.d(TAG , "stopRecognize-mStatus=" + mStatus);
		// 如果没有开始识别，则直接返回
		if (getStatus() != AsrStatus.SESSBEGIN) {
			MscLogging.d(TAG , "stopRecognize-mStatus != AsrStatus.SESSBEGIN .return") ;
			return;
		}
		setStatus(AsrStatus.AUDIOEND);

		// 添加到队列中，结束录音
		AsrMessage m = new AsrMessage();
		m.eMessage = MessageType.AUDIOEND;
		mMessageProcess.AddMessage(m);
	}

	/**
	 * 取消识别(告诉引擎要结束说话，要求引擎不再返回结果，用户不需要结果)
	 */
	public synchronized void abortRecognize(){
		// 默认是用户取消
		abortRecognize(ABORT_TYPE_USER);
	}
	
	/**
	 * 取消识别(告诉引擎要结束说话，要求引擎不再返回结果，用户不需要结果)
	 * msc_abort_type 取消识别类型
	 * 0：ABORT_TYPE_NONE  未使用取消,和stopRecongnize一样，都是停止录音并等待获取结果
	 * 1：ABORT_TYPE_USER  用户取消，即用户明确首次不需要结果
	 * 2：ABORT_TYPE_APP   程序取消，即相关程序等程序有限制，不需要结果
	 */
	public synchronized void abortRecognize(int msc_abort_type) {
		// An idle or already aborting recognizer ignores the call, so repeated aborts queue one
		// ABORT.
		if (getStatus() == AsrStatus.INITED || getStatus() == AsrStatus.ABORT) {
			MscLogging.d(TAG , "abortRecognize statue " + getStatus() + " return.");
			return;
		}

		// 清空消息队列
		mMessageProcess.clear();

		// The queue is cleared first, dropping pending audio. The type is stored before ABORT is
		// queued because onAsrAbort reads it to choose the reason.
		mMessageProcess.setAbortType(msc_abort_type);
		setStatus(AsrStatus.ABORT);

		// 添加到队列中，取消识别
		AsrMessage m = new AsrMessage();
		m.eMessage = MessageType.ABORT;
		mMessageProcess.AddMessage(m);
	}

	/**
	 * 将录音数据传递给识别引擎
	 * 
	 * @param byData
	 *            音频数据
	 * @param nLen
	 *            音频数据长度
	 */
	public synchronized void putRecordData(byte[] byData, int nLen) {
		// 识别结束后，就不接收数据了
		if (getStatus() != AsrStatus.SESSBEGIN) {
			// After stop or abort, late audio is dropped silently; in UNINIT or INITED the
			// listener gets error 800001.
			MscLogging.i(TAG , "putRecordData not SESSBEGIN");
			// 取消了，则直接返回
			if (getStatus() == AsrStatus.ABORT || getStatus() == AsrStatus.AUDIOEND) {
				return;
			}
			if (null != mAsrListener) {
				// translate msc_errcode to iflyerror ,e.g. internal stop
				mAsrListener.onError(800001, null);
			}
			return;
		}

		// 添加到队列中，将录音数据最终识别
		AsrMessage m = new AsrMessage();
		m.eMessage = MessageType.AUDIOWRITE;
		m.param1 = byData;
		m.param2 = nLen;
		mMessageProcess.AddMessage(m);
	}

	/**
	 * 返回错误码
	 * @return
	 */
	public synchronized int getErrCode() {
		return mAsrEngine.getErrorCode();
	}

	private synchronized AsrStatus getStatus() {
		return mStatus;
	}

	private synchronized void setStatus(AsrStatus s) {
		mStatus = s;
	}

	// 会话结束后回到空闲状态,已反初始化则保持UNINIT
	private synchronized void setIdle() {
		// Keeps UNINIT if uninitialize ran while a session was ending, so that session's end does
		// not make the recognizer look idle.
		if (mStatus != AsrStatus.UNINIT) {
			mStatus = AsrStatus.INITED;
		}
	}

	private class MessageProcessThread extends BaseThread {
		private static final int WAIT_DELAY = 200;	//200ms
		LinkedBlockingQueue<AsrMessage> queueMessage = new LinkedBlockingQueue<AsrMessage>();
		/**
		 * Only ever holds the 15 s value and is reset on each AUDIOWRITE; onAsrEnd compares the
		 * gap since the last result against it.
		 */
		private int currentTimeout = GET_RESULT_TIMEOUT_LONG;
		private long lastResultTime;
		private int mAbortType;

		public boolean AddMessage(AsrMessage m){
			return queueMessage.add(m);
		}

		public void clear() {
			cancelRecyReadMsc();

			queueMessage.clear();
		}

		@Override
		protected void threadProc() {
			setPriority(Thread.MAX_PRIORITY);

			while (running) {
				AsrMessage m = null;
				try {
					// An interrupt leaves m null and the loop waits again; only running turning
					// false ends it, after which the session is ended.
					m = queueMessage.take();
				}catch (InterruptedException e) {
					MscLogging.w(TAG, "MessageProcessThread queueMessage.take() error", e);
				}
				if (null != m) {
					onMessage(m);
				}
			}

			// 线程已经关闭,结束识别会话
			mAsrEngine.sessionEnd("");
		}

		void onMessage(AsrMessage m) {
			switch (m.eMessage) {
			case AUDIOWRITE:
				currentTimeout = GET_RESULT_TIMEOUT_LONG;
				onAsrPutData((byte[])m.param1, (Integer)m.param2);
				break;
			case SESSBEGIN:
				onAsrBegin((Bundle)m.param1);
				break;
			case AUDIOEND:
				onAsrEnd();
				break;
			case ABORT:
				onAsrAbort();
				break;
			case INIT:
				onAsrInit();
				break;
			case UNINIT:
				onAsrUninit();
				break;
			}
		}

		/**
		 * 初始化ASR引擎
		 */
		void onAsrInit() {
			// 如果引擎还没有初始化时才允许初始化
			if (getStatus() == AsrStatus.UNINIT) {
				// INITED is set whatever the engine returns; the outcome reaches the caller only
				// through onInitFinish.
				setStatus(AsrStatus.INITED);
				boolean ret = mAsrEngine.initialize(mThreadId);
				setSid(null);

				if (null != mAsrListener) {
					mAsrListener.onInitFinish(ret, mThreadId);
				}
			}
		}

		/**
		 * 反初始化ASR引擎
		 */
		void onAsrUninit() {
			// 只要有操作,就中止音频读取步骤
			cancelRecyReadMsc();

			// 反初始化ASR引擎
			mAsrEngine.unInitialize();
			setSid(null);
		}

		void onAsrPutData(byte[] byData, int len) {
			if (mStatus == AsrStatus.INITED || mStatus == AsrStatus.ABORT) {
				return;
			}

			// 如果加入新数据时已经读取完所有数据,则直接返回
			if (mResultDone) {
				return;
			}

			// 向引擎写入数据
			if(mAsrEngine.putAudioData(byData, len)) {
				// getResult is polled here only while the sid is unknown, and an error from that
				// poll aborts the session instead of starting the reader.
				if (!StringUtil.isEmpty(mSid) || getResult()) {
					// 单开一个线程来持续读取识别结果
					if (mscDataThread == null) {
						isMscReadCancel = false;
						mscDataThread = new Thread() {
							public void run() {
								// isAlive and isInterrupted refer to the reader itself; the loop
								// ends on the cancel flag, an interrupt or an engine error.
								while (!isMscReadCancel && isAlive() && !isInterrupted()) {
									if (getResult() == false) {
										getResultError();
										// 发生引擎错误后停止持续读取结果
										cancelRecyReadMsc();
										break;
									}
									SystemClock.sleep(100);
								}
							}
						};
						mscDataThread.start();
					}
				} else {
					getResultError();
				}
			} else {
				getResultError();
			}
		}

		// 是否开启了持续读取结果线程的控制开关
		private boolean isMscReadCancel = false;
		// 结果读取线程
		private Thread mscDataThread = null;

		// 取消持续获取结果
		private void cancelRecyReadMsc() {
			isMscReadCancel = true;
			if (mscDataThread != null) {
				mscDataThread.interrupt();
				// 消息线程(未持有识别器锁时)等读取线程结束后再调用引擎;其他线程只通知
				if (Thread.currentThread() == this && !Thread.holdsLock(MscRecognizer.this)) {
					try {
						mscDataThread.join();
					} catch (InterruptedException e) {
						interrupt();
					}
					mscDataThread = null;
				}
			}
		}

		private void getResultError() {
			// Read before aborting, because on the reader thread the message thread may handle the
			// queued ABORT and end the session meanwhile.
			int errorCode = mAsrEngine.getErrorCode();
			Bundle p = mAsrEngine.getRunParam();

			// 有异常
			abortRecognize();

			// 通知录音失败
			if (null != mAsrListener) {
				mAsrListener.onError(errorCode,  p);
			}
		}

		void onAsrBegin(Bundle param) {
			// 开始识别
			if (mAsrEngine.sessionBegin(param)) {
				if(mAsrListener != null)	{
					mAsrListener.onSessionBegin(mAsrEngine.getSessionId());
					MscLogging.i("sessionBegin sid", getSessionParams("sid"));
				}
			} else {
				int errorCode = mAsrEngine.getErrorCode();

				// Failure returns to INITED (UNINIT after uninitialize) so a new beginRecognize is
				// allowed; on success, the SESSBEGIN status set by the caller stays.
				setIdle();
				setSid(null);

				// 通知录音失败
				if (null != mAsrListener) {
					mAsrListener.onError(errorCode, param);
				}
			}
		}

		void onAsrEnd() {
			// 只要有操作,就中止音频读取步骤
			cancelRecyReadMsc();

			// 通知引擎结束说话
			if (mAsrEngine.endPutData()) {
				// 再取识别结果,直到获取到整个识别结果或语音被取消
				lastResultTime = SystemClock.elapsedRealtime();
				// Stops on the final result, thread shutdown or an ABORT status from a caller
				// thread. The clear below then drops the queued ABORT, so the session is ended
				// once.
				while (!mResultDone && running && mStatus != AsrStatus.ABORT) {
					if(getResult() == false) {
						if (null != mAsrListener) {
							mAsrListener.onError(mAsrEngine.getErrorCode(), mAsrEngine.getRunParam());
						}
						break;
					}
					
					// 超时
					long getResultTime = SystemClock.elapsedRealtime()
							- lastResultTime;
					// Example: last partial result at 1000 ms and check at 16300 ms gives 15300 >
					// 15000, so error 800004 is reported; each hasResult moves the start forward.
					if (getResultTime > currentTimeout) {
						MscLogging.i(TAG, "get result timeout," + currentTimeout + "ms");
						if (mAsrListener != null) {
							// translate msc_errcode to iflyerror
							mAsrListener.onError(800004, mAsrEngine.getRunParam());
						}
						break;
					}

					// 每隔200毫秒取一次结果
					this.sleep(WAIT_DELAY);
				}
				
			} else if (null != mAsrListener) {
				// 通知录音失败
				mAsrListener.onError(mAsrEngine.getErrorCode(), mAsrEngine.getRunParam());
			}

			// 结束识别会话
			if (mAbortType == ABORT_TYPE_USER){
				mAsrEngine.sessionEnd("user abort\0");
			} else if (mAbortType == ABORT_TYPE_APP) {
				mAsrEngine.sessionEnd("app abort\0");
			} else {
				mAsrEngine.sessionEnd("\0");
			}

			// 清空消息队列
			try {
				// Drops anything queued during the wait, such as late audio, before status returns
				// to INITED.
				clear();
			} catch (Exception e) {
				MscLogging.i(TAG , "clear Exception!") ;
			}
			MscLogging.i(TAG , "clear done") ;

			// 更新状态
			setIdle();
			setSid(null);
		}

		/**
		 * 取消识别
		 */
		void onAsrAbort() {
			// 只要有操作,就中止音频读取步骤
			cancelRecyReadMsc();

			// 清空消息队列
			clear();

			// 取消识别
			if (mAbortType == ABORT_TYPE_APP){
				mAsrEngine.sessionEnd("app abort\0");
			} else {
				// Abort type NONE takes this user reason too.
				mAsrEngine.sessionEnd("user abort\0");
			}

			// 更新状态
			setIdle();
			setSid(null);
		}

		private MscResultStatus status;
		private boolean getResult() {
			boolean bRet = true;
			status = mAsrEngine.getResultStatus();

			// 如果sid还没有获取,则先获取sid
			if (StringUtil.isEmpty(mSid)) {
				// Fetched once per session; onSessionId fires the first time the engine returns a
				// non-empty sid.
				String sid = mAsrEngine.getSessionParams("sid");
				if (!StringUtil.isEmpty(sid)) {
					mSid = sid;
					if (null != mAsrListener) {
						mAsrListener.onSessionId(mSid);
					}
				}
			}
			
			// Any other status leaves bRet true, so callers keep polling.
			switch (status) {
			case hasResult:
				if (mAsrListener != null) {
					mAsrListener.onResult(mAsrEngine.getResult(), mAsrEngine.getRunParam(), false);
					// The timeout clock moves only when a listener is set.
					lastResultTime = SystemClock.elapsedRealtime();
				}
				break;

			case resultOver: // 所有结果都已经返回完毕
				if (mAsrListener != null) {
					mAsrListener.onResult(mAsrEngine.getResult(), mAsrEngine.getRunParam(), true);
				}
				mResultDone = true;
				break;

			case error:
				bRet = false;
				break;

			default:
				break;
			}

			return bRet;
		}

		public void setAbortType(int type) {
			mAbortType = type;
		}
	}

	/**
	 * 判断是否是识别空闲（没在识别或结果都返回了）
	 * @return true, 空闲； false, 正在识别
	 */
	public synchronized boolean isIdle() {
		// True only in INITED; a recognizer that is uninitialized, in a session or aborting is not
		// idle.
		return (getStatus() == AsrStatus.INITED);
	}

	/**
	 * 判断是否是未初始化
	 * @return
	 */
	public synchronized boolean isUnInit() {
		return (getStatus() == AsrStatus.UNINIT);
	}

	/**
	 * 是否以初始化
	 * @return true 已初始化
	 */
	public synchronized boolean isInited() {
		// Follows the message thread, not the status, so it is true from initialize until
		// uninitialize, even before onAsrInit runs.
		return mMessageProcess != null;
	}

	public boolean isRuning(){
		return (getStatus() == AsrStatus.SESSBEGIN || getStatus() ==  AsrStatus.AUDIOEND);
	}

	public synchronized boolean isSessionBegin(){
		return getStatus() == AsrStatus.SESSBEGIN;
	}

	public String getSessionParams(String query){
		return mAsrEngine.getSessionParams(query);
	}

	private void setSid(String sid) {
		mSid = sid;
	}

}
