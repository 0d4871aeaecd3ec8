/*
 * Declares two wristband commands: request history data and set current time.
 */
package com.lorbenix.lexing;

/**
 * 向手环发送的待处理指令：历史数据与当前时间
 */
public interface ISendData {
	void history();

	void currentTime();
}
