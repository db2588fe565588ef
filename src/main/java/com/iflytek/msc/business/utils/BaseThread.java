/*
 * A worker thread that stops by cooperation: threadProc runs on the thread and must return once
 * running is false. stop clears the flag, interrupts any sleep or wait, and can join for up to
 * timeout ms.
 */
package com.iflytek.msc.business.utils;

/**
 * 工作线程基类: run() 调用子类的 threadProc(),threadProc 在 running 为 false 时返回
 */
public abstract class BaseThread extends Thread {
	protected volatile boolean running = true;

	protected abstract void threadProc();

	@Override
	public void run() {
		threadProc();
	}

	/**
	 * 停止线程: 清除 running 并唤醒线程
	 * @param timeout 等待线程结束的毫秒数,0 则立即返回
	 */
	public void stop(int timeout) {
		running = false;
		interrupt();
		if (timeout > 0) {
			try {
				join(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * 休眠 ms 毫秒,被中断时提前返回并保留中断标志
	 */
	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
