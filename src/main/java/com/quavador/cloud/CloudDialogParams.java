/*
 * Holds dialog request options and turns them into request JSON in toJson, which rewrites the
 * refText, env, sdsExpand and wakeup-word keys on every call before delegating to
 * SpeechParams.toJson. The setters for domain, lbs city, nbest, location and two-pass semantics
 * preformat their env fragments when called, and toJson joins the non-null fragments in a fixed
 * order. A non-empty setEnv string replaces that whole assembly, and a non-empty refText is sent
 * with audio disabled. prevDomain, lastServiceType and contextId are sent in a nested sdsExpand
 * object.
 */
package com.quavador.cloud;

import android.text.TextUtils;

import com.quavador.DeviceInfo;
import com.quavador.speech.SpeechParams;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudDialogParams extends SpeechParams {
	private int splitMode = 0;
	private String refText;
	/**
	 * domain, dlgDomain, lbsCity, nbestParam, location and use2PassSem hold finished env fragments
	 * that end in a semicolon; null means the fragment is left out.
	 */
	private String domain;
	private String dlgDomain;
	private String lbsCity;
	private String nbestParam;
	private String location;
	private String use2PassSem;
	private String prevDomain = "";
	/**
	 * This default is sent in sdsExpand unless setLastServiceType replaces it.
	 */
	private String lastServiceType = "cloud";
	private String contextId = "";
	private String env = "";

	private String[] commonWakeupWord;
	private String[] commonWakeupWordPinyin;
	private String[] customWakeupWord;
	private String[] customWakeupWordPinyin;
	private boolean usePinyin = false;

	// wakeupword
	private String wakeupWord = "";

	public CloudDialogParams() {
		super.setCoreType("cn.dlg.ita");
		setParamsName("CloudDialogParams");
	}

	/**
	 * 设置云端服务的核心类型
	 * 
	 * @param coreType
	 *            核心类型
	 */
	@Override
	public final void setCoreType(String coreType) {
		super.setCoreType(coreType);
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
	 * 设置env，非空时直接作为env使用
	 * 
	 * @param env env字符串
	 */
	public final void setEnv(String env) {
		this.env = env;
	}

	/**
	 * 设置地理位置信息
	 * 
	 * @param cityIdentifier
	 *            城市
	 * @param loc
	 *            地点
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public final void setLocation(String cityIdentifier, String loc, float latitude, float longitude) {

		// A null city or place becomes an empty string, so the fragment still has both quoted
		// keys. For example, city "a", place "b", 1.5 and 2.0 give
		// city="a";loc="b";latitude=1.5;longitude=2.0;
		if (cityIdentifier == null) {
			cityIdentifier = "";
		}
		if (loc == null) {
			loc = "";
		}

		location = "city=\"" + cityIdentifier + "\";loc=\"" + loc + "\";latitude=" + latitude + ";" +
		"longitude=" + longitude + ";";

	}

	/**
	 * 设置云端识别最佳结果数，范围为1~10，超出范围则不设置
	 * 
	 * @param nbest
	 *            数值
	 */
	public final void setNbest(int nbest) {
		// The number is written in quotes: 3 gives nbest="3"; while 0 or 11 clear it.
		if (nbest > 0 && nbest <= 10) {
			nbestParam = "nbest=\"" + nbest + "\";";
		} else {
			nbestParam = null;
		}
	}

	/**
	 * 设置use_2pass_sem参数
	 * 
	 * @param use2PassSem
	 *            参数
	 */
	public final void setUse2PassSem(int use2PassSem) {
		// Any int is accepted and written as given; for example, 1 gives use_2pass_sem=1;
		this.use2PassSem = "use_2pass_sem=" + use2PassSem + ";";
	}

	/**
	 * 设置语义领域
	 * 
	 * @param domain
	 *            参数
	 */
	public final void setDomain(String domain) {
		// Null and empty both clear the fragment, so the next toJson leaves domain out.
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
	 * 设置接口版本号
	 *
	 * @param version
	 *            版本号
	 */
	@Override
	public final void setVersion(String version) {
		super.setVersion(version);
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
	 * 设置多轮对话的会话id
	 * 
	 * @param contextId
	 *            多轮对话的会话id
	 */
	public final void setContextId(String contextId) {
		this.contextId = contextId;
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
		// A non-empty refText disables audio and is sent. Otherwise audio is re-enabled and any
		// earlier refText key is removed, so clearing the text returns to audio mode.
		if (!TextUtils.isEmpty(refText)) {
			this.setAudioEnabled(false);
			DeviceInfo.put(this.json, "refText", refText);
		} else {
			this.setAudioEnabled(true);
			DeviceInfo.remove(this.json, "refText");
		}

		// A custom env takes precedence, and the location, nbest, domain, pinyin and split
		// settings are then ignored.
		if (!TextUtils.isEmpty(env)) {
			DeviceInfo.put(this.json, "env", env);
		} else {
			// Fragments are joined in this order: location, nbest, domain, dlg_domain, lbs_city,
			// use_2pass_sem, pinyin, then the split flags. With only setNbest(2) and
			// setUsePinyin(true) set, env is nbest="2";use_pinyin=1;
			StringBuilder builder = new StringBuilder();
			if (location != null) {
				builder.append(location);
			}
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
			if (use2PassSem != null) {
				builder.append(use2PassSem);
			}
			if (usePinyin) {
				builder.append("use_pinyin=1;");
			}
			// Modes 1 and 2 add use_frame_split= 1; with use_vad_restart= 0 or 1 respectively, and
			// other values add nothing.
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
		}

		// A new sdsExpand object replaces the previous one on each call, so a contextId cleared to
		// empty no longer appears.
		JSONObject sdsExpand = new JSONObject();

		DeviceInfo.put(sdsExpand, "prevdomain", prevDomain);
		DeviceInfo.put(sdsExpand, "lastServiceType", lastServiceType);

		if (!TextUtils.isEmpty(contextId)) {
			DeviceInfo.put(sdsExpand, "contextId", contextId);
		}

		DeviceInfo.put(this.json, "sdsExpand", sdsExpand);

		// An empty word removes its key; a null or empty array leaves its key as it is in json.
		if (!TextUtils.isEmpty(wakeupWord)) {
			DeviceInfo.put(this.json, "wakeupWord", wakeupWord);
		} else {
			DeviceInfo.remove(this.json, "wakeupWord");
		}
		// Each non-empty array is copied into a fresh JSONArray in its original order.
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
