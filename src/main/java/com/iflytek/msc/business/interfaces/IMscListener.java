package com.iflytek.msc.business.interfaces;

import android.os.Bundle;

/**
 * 识别事件监听接口,由调用方实现
 */
public interface IMscListener {
	/**
	 * 初始化完成
	 * @param success 引擎是否初始化成功
	 * @param threadId 线程序列号
	 */
	void onInitFinish(boolean success, String threadId);

	/**
	 * 会话已开始
	 * @param sid 会话id
	 */
	void onSessionBegin(String sid);

	/**
	 * 取得了会话的sid
	 */
	void onSessionId(String sid);

	/**
	 * 识别结果
	 * @param result 识别文本
	 * @param runParam 会话的运行参数,含sid
	 * @param isLast 是否最后一个结果
	 */
	void onResult(String result, Bundle runParam, boolean isLast);

	/**
	 * 识别出错
	 * @param errorCode 错误码
	 * @param param 出错会话的参数,可能为null
	 */
	void onError(int errorCode, Bundle param);
}
