package com.iflytek.msc.business.Config;

/**
 * 识别配置,由调用方实现
 */
public interface IMscConfig {
	/**
	 * 每次会话开始时使用的参数,格式为 "key=value,key=value"
	 */
	String getSessionBeginParams();
}
