/*
 * Holds options for the cn.sds cloud service and turns them into request JSON in toJson, which
 * rebuilds the refText, env, sdsExpand and wakeup-word keys on every call before delegating to
 * SpeechParams.toJson. The domain, city and nbest setters store preformatted env fragments, and
 * toJson joins the non-null fragments in a fixed order with the pinyin and split flags. A
 * non-empty refText is sent with audio disabled. The previous-turn domain, the service type and
 * contextId go into a nested sdsExpand object.
 */
package com.quavador.cloud;

import android.text.TextUtils;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSdsParams extends SpeechParams {
	private int splitMode = 0;
	private String refText;
	/**
	 * domain, dlgDomain, lbsCity and nbestParam hold finished env fragments that end in a
	 * semicolon; null leaves the fragment out of env.
	 */
	private String domain;
	private String dlgDomain;
	private String lbsCity;
	private String nbestParam;
	/**
	 * prevDomain and lastServiceType are written to sdsExpand on every call, starting as empty and
	 * cloud; contextId is written only when it is non-empty.
	 */
	private String prevDomain = "";
	private String lastServiceType = "cloud";
	private String contextId = "";

	private String[] commonWakeupWord;
	private String[] commonWakeupWordPinyin;
	private String[] customWakeupWord;
	private String[] customWakeupWordPinyin;
	private boolean usePinyin = false;

	// wakeupword
	private String wakeupWord = "";

	public CloudSdsParams() {
		setCoreType("cn.sds");
		setParamsName("CloudSdsParams");
	}

	/**
	 * 设置多轮对话的会话id
	 * 
	 * @param contextId
	 *            多轮对话的会话id
	 */
	public final void setContextId(String contextId) {
		this.contextId = contextId;
	}

	/**
	 * 设置refText，非空时不送音频，直接使用该文本
	 * 
	 * @param text
	 *            文本，默认为空
	 */
	public final void setRefText(String text) {
		refText = text;
	}

	/**
	 * 设置语义领域
	 * 
	 * @param domain
	 *            参数
	 */
	public final void setDomain(String domain) {
		// Null or empty clears the fragment, and a value v becomes domain="v"; in env.
		if (!TextUtils.isEmpty(domain)) {
			this.domain = "domain=\"" + domain + "\";";
		} else {
			this.domain = null;
		}
	}

	/**
	 * 设置对话领域
	 * 
	 * @param dlgDomain
	 *            参数
	 */
	public final void setDlgDomain(String dlgDomain) {
		if (!TextUtils.isEmpty(dlgDomain)) {
			this.dlgDomain = "dlg_domain=\"" + dlgDomain + "\";";
		} else {
			this.dlgDomain = null;
		}
	}

	/**
	 * 设置lbs城市
	 * 
	 * @param lbsCity
	 *            参数
	 */
	public final void setLbsCity(String lbsCity) {
		if (!TextUtils.isEmpty(lbsCity)) {
			this.lbsCity = "lbs_city=\"" + lbsCity + "\";";
		} else {
			this.lbsCity = null;
		}
	}

	/**
	 * 设置是否使用拼音
	 * 
	 * @param usePinyin
	 *            true-使用拼音
	 */
	public final void setUsePinyin(boolean usePinyin) {
		this.usePinyin = usePinyin;
	}

	/**
	 * 设置nbest，范围为1~10，超出范围则不设置
	 * 
	 * @param nbest
	 *            nbest的数值
	 */
	public final void setNbest(int nbest) {
		// Only 1 to 10 are kept, written in quotes: 5 gives nbest="5"; while 0 or 11 set the field
		// to null and drop nbest from env.
		if (nbest > 0 && nbest <= 10) {
			this.nbestParam = "nbest=\"" + nbest + "\";";
		} else {
			this.nbestParam = null;
		}
	}

	/**
	 * 录音断句模式：<br>
	 * splitMode = 0，不设置<br>
	 * splitMode = 1，use_frame_split=1，use_vad_restart=0<br>
	 * splitMode = 2，use_frame_split=1，use_vad_restart=1
	 * 
	 * @param splitMode
	 *            参数值
	 */
	public final void setSplitMode(int splitMode) {
		this.splitMode = splitMode;
	}

	/**
	 * 设置前一轮对话的技能名
	 * 
	 * @param prevDomain
	 *            前一轮对话的技能名
	 */
	public final void setPrevDomain(String prevDomain) {
		this.prevDomain = prevDomain;
	}

	/**
	 * 设置前一轮对话的服务类型
	 * 
	 * @param lastServiceType
	 *            前一轮对话的服务类型
	 */
	public final void setLastServiceType(String lastServiceType) {
		this.lastServiceType = lastServiceType;
	}

	/**
	 * 设置唤醒词
	 * 
	 * @param wakeupWord
	 *            参数值
	 */
	public final void setWakeupWord(String wakeupWord) {
		this.wakeupWord = wakeupWord;
	}

	/**
	 * 设置普通唤醒词
	 * 
	 * @param commonWakeupWord
	 *            参数值
	 */
	public final void setCommonWakeupWord(String[] commonWakeupWord) {
		this.commonWakeupWord = commonWakeupWord;
	}

	/**
	 * 设置普通唤醒词对应的拼音
	 * 
	 * @param commonWakeupWordPinyin
	 *            参数值
	 */
	public final void setCommonWakeupWordPinyin(String[] commonWakeupWordPinyin) {
		this.commonWakeupWordPinyin = commonWakeupWordPinyin;
	}

	/**
	 * 设置自定义唤醒词
	 * 
	 * @param customWakeupWord
	 *            参数值
	 */
	public final void setCustomWakeupWord(String[] customWakeupWord) {
		this.customWakeupWord = customWakeupWord;
	}

	/**
	 * 设置自定义唤醒词对应的拼音
	 * 
	 * @param customWakeupWordPinyin
	 *            参数值
	 */
	public final void setCustomWakeupWordPinyin(String[] customWakeupWordPinyin) {
		this.customWakeupWordPinyin = customWakeupWordPinyin;
	}

	@Override
	public final JSONObject toJson() {
		// A non-empty refText turns audio off and is sent. Otherwise audio is turned back on and
		// any earlier refText key is removed.
		if (!TextUtils.isEmpty(refText)) {
			this.setAudioEnabled(false);
			DeviceInfo.put(this.json, "refText", refText);
		} else {
			this.setAudioEnabled(true);
			DeviceInfo.remove(this.json, "refText");
		}
		// There is no override string here, so env is always assembled in this order: nbest,
		// domain, dlg_domain, lbs_city, then use_pinyin=1 when enabled, then the split flags for
		// mode 1 or 2. With setDomain("x") and split mode 1, env is domain="x";use_frame_split=
		// 1;use_vad_restart= 0;
		StringBuilder builder = new StringBuilder();
		if (nbestParam != null) {
			builder.append(nbestParam);
		}
		if (domain != null) {
			builder.append(domain);
		}
		if (dlgDomain != null) {
			builder.append(dlgDomain);
		}
		if (lbsCity != null) {
			builder.append(lbsCity);
		}
		if (usePinyin) {
			builder.append("use_pinyin=1;");
		}
		if (splitMode != 0) {
			if (splitMode == 1) {
				builder.append("use_frame_split= 1;");
				builder.append("use_vad_restart= 0;");
			} else if (splitMode == 2) {
				builder.append("use_frame_split= 1;");
				builder.append("use_vad_restart= 1;");
			}
		}
		DeviceInfo.put(this.json, "env", builder.toString());

		// A fresh sdsExpand replaces the previous one on each call, so a contextId cleared to
		// empty disappears.
		JSONObject sdsExpand = new JSONObject();
		DeviceInfo.put(sdsExpand, "prevdomain", prevDomain);
		DeviceInfo.put(sdsExpand, "lastServiceType", lastServiceType);
		if (!TextUtils.isEmpty(contextId)) {
			DeviceInfo.put(sdsExpand, "contextId", contextId);
		}

		DeviceInfo.put(this.json, "sdsExpand", sdsExpand);
		// An empty wakeup word removes its key. A null or empty array leaves its earlier key in
		// json untouched, because the array branches only write.
		if (!TextUtils.isEmpty(wakeupWord)) {
			DeviceInfo.put(this.json, "wakeupWord", wakeupWord);
		} else {
			DeviceInfo.remove(this.json, "wakeupWord");
		}

		// Each non-empty array is copied element by element into a new JSONArray, keeping its
		// order.
		JSONArray array = null;
		if (commonWakeupWord != null && commonWakeupWord.length > 0) {
			array = new JSONArray();
			for (String word : commonWakeupWord) {
				array.put(word);
			}
			DeviceInfo.put(this.json, "commonWakeupWord", array);
		}

		if (commonWakeupWordPinyin != null && commonWakeupWordPinyin.length > 0) {
			array = new JSONArray();
			for (String word : commonWakeupWordPinyin) {
				array.put(word);
			}
			DeviceInfo.put(this.json, "commonWakeupWordPinyin", array);
		}
		if (customWakeupWord != null && customWakeupWord.length > 0) {
			array = new JSONArray();
			for (String word : customWakeupWord) {
				array.put(word);
			}
			DeviceInfo.put(this.json, "customWakeupWord", array);
		}

		if (customWakeupWordPinyin != null && customWakeupWordPinyin.length > 0) {
			array = new JSONArray();
			for (String word : customWakeupWordPinyin) {
				array.put(word);
			}
			DeviceInfo.put(this.json, "customWakeupWordPinyin", array);
		}
		return super.toJson();
	}
}
