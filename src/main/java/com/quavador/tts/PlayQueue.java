/*
 * Thin wrapper over an unbounded LinkedBlockingQueue: put never blocks, and take blocks until an
 * item arrives. The engine and the player share one instance.
 */
package com.quavador.tts;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 待播放的音频文件队列；文件为null的一项表示一段播放结束
 */
public final class PlayQueue {
	private final LinkedBlockingQueue<Parameter> queue = new LinkedBlockingQueue<>();

	public final void put(Parameter parameter) {
		queue.add(parameter);
	}

	/**
	 * 取出下一项，队列为空时等待
	 */
	public final Parameter take() throws InterruptedException {
		return queue.take();
	}

	public final boolean isEmpty() {
		return queue.isEmpty();
	}

	public final void clear() {
		queue.clear();
	}
}
