/*
 * The outcome of one poll, as MscEngine.getResultStatus maps it from the service status.
 */
package com.iflytek.msc.business.impl;

/**
 * 一次取结果的状态
 */
public enum MscResultStatus {
	noResult, // 还没有新结果
	hasResult, // 有部分结果
	resultOver, // 所有结果都已返回
	error, // 引擎出错
}
