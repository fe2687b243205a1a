/*
 * Holds options for cloud speech recognition and turns them into request JSON only when toJson
 * runs. The setters just store fields; toJson writes three attach flags as 1 or 0, packs the rest
 * into one semicolon-separated env string, and then delegates to SpeechParams.toJson. The
 * constructor sets the core type, resource, VAD flag and VAD path, so later setters refine that
 * base.
 */
package com.quavador.cloud;

import android.text.TextUtils;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public final class CloudAsrParams extends SpeechParams {
	private int splitMode = 0;
	private int nbest = 1;
	private boolean attachRecordId = true;
	private boolean attachApplicationId = true;
	private boolean attachAudioUrl = false;
	private boolean useTxtPost = false;
	private boolean useEmotion = false;
	private boolean useSex = false;
	private boolean useCnConf = false;
	private boolean usePinyin = false;
	private String userKey = "";
	private String customParam = "";

	public CloudAsrParams() {
		this.setVadEnabled(true);
		setCoreType("cn.asr.rec");
		this.setVadPath("cloud");
		this.attachAudioUrl = false;
		this.splitMode = 0;
		setRes("comm");
		setParamsName("CloudASRParams");
	}

	public final void setAttachAudioUrl(boolean attachAudioUrl) {
		this.attachAudioUrl = attachAudioUrl;
	}

	public final void setNbest(int nbest) {
		this.nbest = nbest;
	}

	public final void setUseTxtPost(boolean useTxtPost) {
		this.useTxtPost = useTxtPost;
	}

	/**
	 * 设置userkey
	 *
	 * @param userKey
	 *            userkey
	 */
	public final void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	/**
	 * 录音断句模式：<br>
	 * splitMode=0，不设置<br>
	 * splitMode=1，use_frame_split=1，use_vad_restart=0<br>
	 * splitMode=2，use_frame_split=1，use_vad_restart=1
	 *
	 * @param splitMode
	 *            参数值
	 */
	public final void setSplitMode(int splitMode) {
		this.splitMode = splitMode;
	}

	/**
	 * 设置云端识别结果中是否包含情绪信息
	 * 
	 * @param useEmotion
	 *            true-包含，false-不包含
	 */
	public final void setUseEmotion(boolean useEmotion) {
		this.useEmotion = useEmotion;
	}

	/**
	 * 设置云端识别结果中是否包含性别信息
	 * 
	 * @param useSex
	 *            true-包含，false-不包含
	 */
	public final void setUseSex(boolean useSex) {
		this.useSex = useSex;
	}

	/**
	 * 设置use_cn_conf参数
	 * 
	 * @param useCnConf
	 *            true-开启，false-关闭
	 */
	public final void setUseCnConf(boolean useCnConf) {
		this.useCnConf = useCnConf;
	}

	/**
	 * 设置拼音结果是否返回，true-有拼音，false-无拼音
	 * 
	 * @param usePinyin
	 *            true-有拼音，false-无拼音
	 */
	public final void setUsePinyin(boolean usePinyin) {
		this.usePinyin = usePinyin;
	}

	/**
	 * 设置接口版本号
	 *
	 * @param version
	 *            版本号
	 */
	@Override
	public final void setVersion(String version) {
		super.setVersion(version);
	}

	@Override
	public final JSONObject toJson() {
		// Flags are written as integers, true as 1 and false as 0, and each call overwrites the
		// earlier values.
		DeviceInfo.put(this.json, "attachAudioUrl", attachAudioUrl ? 1 : 0);
		DeviceInfo.put(this.json, "attachApplicationId", attachApplicationId ? 1 : 0);
		DeviceInfo.put(this.json, "attachRecordId", attachRecordId ? 1 : 0);

		// env is rebuilt from scratch on every call and replaces the previous value, so a setting
		// that has been cleared drops out.
		StringBuilder env = new StringBuilder();

		// Only 2 to 10 are sent; the default 1 and any out-of-range value leave nbest out. For
		// nbest 3, with other options at their defaults and no keys, env becomes
		// nbest=3;use_txtpost=0;use_emotion=0;use_sex=0;use_cn_conf=0;use_pinyin=0;
		if (1 < nbest && nbest <= 10) {
			env.append("nbest=" + nbest + ";");
		}

		env.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");

		env.append("use_emotion=" + (useEmotion ? 1 : 0) + ";");

		env.append("use_sex=" + (useSex ? 1 : 0) + ";");

		env.append("use_cn_conf=" + (useCnConf ? 1 : 0) + ";");

		env.append("use_pinyin=" + (usePinyin ? 1 : 0) + ";");

		// String values are wrapped in double quotes, and empty or null ones are skipped entirely.
		if (!TextUtils.isEmpty(getAppKey())) {
			env.append("userid=\"" + getAppKey() + "\";");
		}
		if (!TextUtils.isEmpty(userKey)) {
			env.append("userkey=\"" + userKey + "\";");
		}
		if (!TextUtils.isEmpty(customParam)) {
			env.append("custom=\"" + customParam + "\";");
		}

		// Modes 1 and 2 differ only in use_vad_restart. Any value other than 1 or 2 adds nothing.
		if (splitMode != 0) {
			if (splitMode == 1) {
				env.append("use_frame_split= 1;");
				env.append("use_vad_restart= 0;");
			} else if (splitMode == 2) {
				env.append("use_frame_split= 1;");
				env.append("use_vad_restart= 1;");
			}
		}
		DeviceInfo.put(this.json, "env", env.toString());
		return super.toJson();
	}
}
