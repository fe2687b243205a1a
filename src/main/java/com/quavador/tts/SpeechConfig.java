/*
 * Base synthesis config that adds a speed setting and turns clear mode off by default; subclasses
 * supply the enable flag and output format.
 */
package com.quavador.tts;

import com.quavador.speech.RecognizerConfig;

/**
 * 语音合成的Config抽象类，公用属性封装在此类中。
 */
public abstract class SpeechConfig extends RecognizerConfig implements
		Cloneable {

	/**
	 * The default speed is 3, and the setter does no range check.
	 */
	private int speed = 3;

	public SpeechConfig() {
		super();
		setClearMode(false);
	}

	public abstract boolean isEnabled2();

	public abstract String getFormat();

	/**
	 * 设置合成的语速，默认为3
	 */
	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * 获取设置的语速
	 */
	public final int getSpeed() {
		return speed;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
