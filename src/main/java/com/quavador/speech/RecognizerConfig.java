/*
 * Holds recognizer settings and turns them into the JSON the engine reads. Most setters forward to
 * four nested parameter objects for audio, echo reference, VAD and app identity, while
 * request-level flags go into the json field inherited from CloudParams. toJson merges the VAD
 * object into the top level, adds audio and echo under their own keys only while audio is enabled,
 * and always adds app and request. Timeouts, cache, start time, max length, offline mode, request
 * id and the stop-on-VAD-end flag stay in plain fields that toJson never writes; they are read
 * only through getters.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.DeviceInfo;
import com.quavador.EngineFlags;
import com.quavador.cloud.AppParams;
import com.quavador.cloud.AudioParams;
import com.quavador.cloud.CloudParams;
import com.quavador.cloud.VadParams;
import com.quavador.cloud.WaveParams;

import org.json.JSONObject;

/**
 * 语音识别配置类，
 * 负责记录，修改和管理语音识别功能的参数设置。
 *
 */
public class RecognizerConfig extends CloudParams implements Cloneable {

    /**
     * Passed to setParamsName in the constructor, so getParamsName reports this class's canonical
     * name.
     */
    private static String CLASS_NAME = RecognizerConfig.class.getCanonicalName();

    /** 每次识别的超时时间 */
    private int timeoutSec = 60;

    /** 录音超时时间 */
    private int pauseTimeout = 5000; // 5s * 1000 transform ms

    /** 录音参数，包括采样率、采样精度等信息的设置 */
    private AudioParams audioConfig;

    /** Reference参数，设置reference录音路径（如果需要） */
    private WaveParams echoConfig;

    /** VAD 参数，记录运行参数和模型文件路经 */
    private VadParams vadConfig;

    /** 云端相关，记录APPKey等云端和网络通信的配置 */
    private AppParams appConfig;

    private String requestId;

    private boolean cacheEnabled = false;

    /**
     * When false, toJson leaves out both the audio and echo sections.
     */
    private boolean audioEnabled = true;

    private long startTime = 0;

    private int maxLength = 600;

    private boolean offlineMode = false;

    private boolean stopRecorderOnVadEnd = false;

    /**
     * The nested objects must exist before setAppKey runs, because it forwards to appConfig.
     */
    public RecognizerConfig() {
        vadConfig = new VadParams();
        appConfig = new AppParams();
        audioConfig = new AudioParams();
        echoConfig = new WaveParams();
        setAppKey("");
        setParamsName(CLASS_NAME);
    }
    /**
     * Final, so subclasses cannot change the reported name; it returns the inherited paramsName
     * field.
     */
    @Override
    public final String getParamsName(){
        return paramsName;
    }

    /**
     * 设置request超时时间
     * @param sec 超时时间
     */
    public final void setTimeoutSec(int sec){
        // Value is in seconds with a default of 60, and toJson does not write it.
        timeoutSec = sec;
    }
    public final int getTimeoutSec() {
        return timeoutSec;
    }
    public final int getPauseTimeout(){
        return pauseTimeout;
    }
    /**
     * 设置录音超时时间
     *
     * @param pauseTimeout 超时时间（毫秒）
     */
    public final void setPauseTimeout(int pauseTimeout){
        this.pauseTimeout = pauseTimeout;
    }
    /**
     * 设置录音文件，可以不设置
     * @param audio 录音wav路径
     */
    public final void setAudioSource(String audio){
        audioConfig.setAudioType(audio);
    }
    /**
     * 获取唯一ID
     *
     */
    public final String getRequestId(){
        return requestId;
    }
    /**
     * 设置唯一ID，可以用于标识语音请求
     * @param requestId ID
     */
    public final void setRequestId(String requestId){
        this.requestId = requestId;
    }
    public static boolean isNativeReady() {
        // Static and independent of any instance: true whenever EngineFlags.echoMode is nonzero.
        return EngineFlags.echoMode != 0;
    }
    /**
     * 设置参考信号的录音路径
     * @param echo 参考信号wav路径
     */
    public final void setEchoSource(String echo){
        echoConfig.setWavePath(echo);
    }
    /**
     * 设置音频采样率
     * @param sampleRate 采样率
     */
    public final void setSampleRate(AISampleRate sampleRate) {
        audioConfig.setSampleRate(sampleRate );
    }
    public final AISampleRate getSampleRate() {
        return audioConfig.getSampleRate();
    }
    /**
     * 设置音频通道数
     */
    public final void setChannelCount(int channels) {
        // Stored through AudioParams.setQuality, so it appears in the audio section of toJson only
        // while audio is enabled.
        audioConfig.setQuality(channels);
    }
    /**
     * 设置音频编码格式
     */
    public final void setAudioEncoding(String encoding) {
        audioConfig.setCompress(encoding);
    }
    public final int getSampleBits() {
        // Returns AudioParams.getBufferSize(), the same value that resetAudio below resets through
        // resetBufferSize.
        return audioConfig.getBufferSize();
    }

    public final void resetAudio() {
        audioConfig.resetBufferSize();
    }

    /**
     * 设置vad模型文件路径
     * @param path vad模型文件路径
     */
    public final void setVadPath(String path) {
        vadConfig.setModelPath(path);
    }

    public final String getVadPath(){
        return vadConfig.getModelPath();
    }

    public final void setVadEnabled(boolean vadEnable) {
        vadConfig.setEnabled(vadEnable);
    }

    public final boolean isVadEnabled() {
        return vadConfig.isEnabled();
    }

    public final void setVadWindow(int window){
        vadConfig.setWindow(window);
    }

    @Deprecated
    public final void setVadLegacyEnabled(boolean legacy) {
        vadConfig.setLegacyEnabled(legacy);
    }

    public final void setAppKey(String appKey){
        appConfig.setAppKey(appKey);
    }
    public final void setAppId(String appId){
        appConfig.setAppId(appId);
    }
    public final void setProductId(String productId){
        appConfig.setProductId(productId);
    }
    public final void setDeviceName(String deviceName) {
        appConfig.setDeviceName(deviceName);
    }
    public final void setProfileId(String profileId){
        appConfig.setProfileId(profileId);
    }
    public final void setUserId(String userId){
        appConfig.setUserId(userId);
    }
    public final void setServerUrl(String url) {
        appConfig.setServerUrl(url);
    }
    /**
     * 设置APP的Key等设置
     * @param appConfig JSON格式的APP参数
     */
    public final void setAppParams(JSONObject appConfig){
        this.appConfig.setParams(appConfig);
    }
    public final String getAppKey(){
        return appConfig.getAppKey();
    }
    public final boolean isCacheEnabled(){
        return cacheEnabled;
    }
    public final void setCacheEnabled(boolean enable) {
        cacheEnabled = enable;
    }

    public final void setAudioEnabled(boolean enable) {
        // Controls only whether toJson emits the audio and echo sections; the nested objects keep
        // their values.
        audioEnabled = enable;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final int getMaxLength() {
        return maxLength;
    }

    public final void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public final boolean isOfflineMode() {
        return offlineMode;
    }

    /**
     * 语音结束（或唤醒成功）后是否停止录音和引擎
     */
    public final void setStopRecorderOnVadEnd(boolean stop) {
        this.stopRecorderOnVadEnd = stop;
    }

    public final boolean isStopRecorderOnVadEnd() {
        return stopRecorderOnVadEnd;
    }

    /**
     * 是否开启清除模式，写入请求参数
     */
    public final void setClearMode(boolean enabled) {
        // Writes into the inherited request json, so toJson emits the flag under "request" and
        // clone copies it; true becomes 1 and false becomes 0.
        DeviceInfo.put(json, "clearMode", enabled ? 1 : 0);
    }

    @Override
    public JSONObject toJson(){
        JSONObject jsonConfig = new JSONObject();
        // VAD fields are merged into the top level first, before the keyed sections are added.
        DeviceInfo.merge(jsonConfig, vadConfig.toJson());
        if (this.audioEnabled) {
            DeviceInfo.put(jsonConfig, "audio", audioConfig.toJson());
            DeviceInfo.put(jsonConfig, "echo", echoConfig.toJson());
        }
        DeviceInfo.put(jsonConfig, "app", appConfig.toJson());
        // The inherited request json goes in as it stands, including any clearMode flag.
        DeviceInfo.put(jsonConfig, "request", json);
        return jsonConfig;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * The nested parameter objects and the request are copied too, so a change to one copy
     * leaves the other alone.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies only references to the nested objects, so each one is replaced below
        // with its own clone.
        RecognizerConfig copy = (RecognizerConfig) super.clone();
        copy.audioConfig = audioConfig.clone();
        copy.echoConfig = echoConfig.clone();
        copy.vadConfig = vadConfig.clone();
        copy.appConfig = appConfig.clone();
        copy.json = new JSONObject();
        DeviceInfo.merge(copy.json, json);
        return copy;
    }
}
