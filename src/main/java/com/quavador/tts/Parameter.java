/*
 * Abstract queue item that pairs a key with a file object, which subclasses store and return.
 */
package com.quavador.tts;

/**
 * 播放队列中的一项：键和它对应的数据
 */
public abstract class Parameter {
	protected final String key;

	public Parameter(String key) {
		this.key = key;
	}

	public abstract void setFile(Object file);

	public abstract Object getFile();
}
