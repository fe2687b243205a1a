/*
 * Runs on-device wake-word detection through a SpeechEngine2. Setters fill an EngineConfig with
 * credentials, storage and temporary directories and upload options, a WakeupParams with the model
 * path and boundary option, and a LocalWakeupParams with per-session options such as words,
 * thresholds and one-shot. init resolves the model path, stores it in the config and starts the
 * engine with a listener adapter. start, stop and feedData then drive detection, and the adapter
 * converts engine events into AILocalWakeupDnnListener calls, reporting the record id, confidence
 * and wake word for each JSON result.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.cloud.LocalWakeupParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.params.WakeupParams;
import com.quavador.speech.EngineListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒引擎
 */
public class AILocalWakeupDnnEngine {
    static final String TAG = AILocalWakeupDnnEngine.class.getName();

    private SpeechEngine2 speechEngine;
    private WakeupParams dnnConfig;
    private LocalWakeupParams wakeupParams;
    private EngineConfig config = new EngineConfig(false);
    /**
     * Model name or path read only in init; destroy clears it, so it must be set again before
     * re-initializing.
     */
    private String resBinPath;
    /**
     * Copied into the config as the partner key only inside init.
     */
    private String dbAble;

    /**
     * Private; each factory call returns a new engine with its own SpeechEngine2 and parameter
     * objects.
     */
    private AILocalWakeupDnnEngine() {
        config.setExtraInfo("localWakeup");
        dnnConfig = new WakeupParams();
        wakeupParams = new LocalWakeupParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * @deprecated 请使用 {@link #createInstance()}
     */
    @Deprecated
    public static AILocalWakeupDnnEngine getInstance() {
        return new AILocalWakeupDnnEngine();
    }

    /**
     * 本地唤醒引擎，用于唤醒识别
     */
    public static AILocalWakeupDnnEngine createInstance() {
        return new AILocalWakeupDnnEngine();
    }

    /**
     * Static, so the value is shared by every instance: a setter call on any instance changes what
     * the static getter returns for all of them. The default is 1200 ms.
     */
    private static int oneShotCacheTime = 1200;

    /**
     * 设置OneShot存储Buffer的长度
     *
     * @param cacheTime 毫秒
     */
    public void setOneShotCacheTime(int cacheTime) {
        this.oneShotCacheTime = cacheTime;
    }

    /**
     * 获取OneShot存储Buffer的长度
     *
     * @return 毫秒值
     */
    public static int getOneShotCacheTime() {
        return oneShotCacheTime;
    }


    /**
     * 初始化引擎
     *
     * @param context  上下文
     * @param listener 用户实现唤醒回调的类
     * @param appKey   appKey
     * @param secret   appSecret
     */
    public void init(Context context, AILocalWakeupDnnListener listener, final String appKey, final String secret) {

        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(secret);
        config.setPartnerKey(dbAble);

        // Without a storage directory the model is resolved by getResourceFullPath, which may also
        // set the extra arguments; otherwise the name is joined to the storage directory.
        if (config.getProvisionDir().equals("")) {
            dnnConfig.setResBinPath(getResourceFullPath(context, resBinPath));
        } else {
            dnnConfig.setResBinPath(config.getProvisionDir() + File.separator + resBinPath);
        }

        config.setNativeConfig(dnnConfig);
        // Runs last, so the engine starts with the finished native config.
        speechEngine.init(new WakeupListenerAdapter(listener), config);
    }


    /**
     * 设置资源存贮路径
     *
     * @param resStoragePath 资源存储在sd卡中，需要指定存储路径
     */
    public void setResStoragePath(String resStoragePath) {
        config.setProvisionDir(resStoragePath);
    }

    /**
     * 唤醒引擎是否成功唤醒的回调函数监听
     *
     * @param listener 监听事件
     */
    public void setListener(AILocalWakeupDnnListener listener) {
        // Wraps the listener in a new adapter on each call, replacing the one given in init.
        speechEngine.setListener(new WakeupListenerAdapter(listener));
    }

    /**
     * 开始唤醒引擎实例。
     */
    public void start() {
        if (speechEngine != null) {
            // Uses the session options as they are at this moment, so words, thresholds and flags
            // must be set before start.
            speechEngine.start(wakeupParams);
        }
    }

    /**
     * 停止唤醒引擎实例
     */
    public void stop() {
        if (speechEngine != null) {
            // Maps to cancel, which the adapter's onCancel reports to the user as
            // onWakeupEngineStopped.
            speechEngine.cancel();
        }
    }

    /**
     * 销毁唤醒引擎实例
     */
    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }
        // The engine is released, but the object keeps its config; a new init needs the model name
        // again.
        resBinPath = null;
    }

    /**
     * 设置自定义的Lua脚本名称
     *
     * @param luaResName lua脚本名称
     */
    public void setLuaResName(String luaResName) {
        config.setLuaFile(luaResName);
    }

    /**
     * 设置模型文件
     *
     * @param resBinPath 模型文件名称或路径
     */
    public void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }


    /**
     * 设置模型文件
     *
     * @param resBinPath 模型文件名称或路径
     */
    public void setResBin(String resBinPath) {
        // Same field as setResBinPath; whichever is called last wins.
        this.resBinPath = resBinPath;
    }

    /**
     * 设置是否使用唤醒词所在的音频边界
     */
    public void setUseOutputBoundary(boolean useOutputBoundary) {
        dnnConfig.setUseOutputBoundary(useOutputBoundary);
    }

    /**
     * 设置唤醒成功之后是否停止采集录音
     *
     * @param stopOnWakeupSuccess 是
     */
    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        wakeupParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

    /**
     * 设置语音最长时间
     *
     * @param maxSpeechTimeS 最长时间
     */
    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        wakeupParams.setMaxSpeechTimeS(maxSpeechTimeS);
    }

    /**
     * 该方法不再生效
     *
     * @param path 音频保存路径
     */
    public void setSaveAudioPath(String path) {
    }


    /**
     * 设置数据采集的开关
     */
    public void setDBable(String dbAble) {
        this.dbAble = dbAble;
    }


    /**
     * 设置引擎userid
     *
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        wakeupParams.setUserId(userId);
    }


    /**
     * 该方法不再生效
     */
    public void setDeviceId(String deviceId) {

    }


    /**
     * 音量回调是否使能
     *
     * @param volEnable true为打开
     * @deprecated
     */
    @Deprecated
    public void setVolEnable(boolean volEnable) {

        wakeupParams.setVolEnable(volEnable);
    }

    /**
     * 用户自录音时候是否是feed数据给引擎
     *
     * @param useCustomFeed true使用
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        wakeupParams.setUseCustomFeed(useCustomFeed);
    }

    /**
     * 是否使用唤醒OneShot功能
     *
     * @param useOneShot true使用功能
     */
    public void setUseOneShotFunction(boolean useOneShot) {
        wakeupParams.setUseOneShotFunction(useOneShot);
    }

    /**
     * 如果录音方式为User录音，将录音数据feed到引擎进行唤醒检测
     * @param data 音频数据
     */
    public void feedData(byte[] data) {
        if (speechEngine != null) {
            // The data is handed straight to the engine; nothing is buffered or copied here.
            speechEngine.feed(data);

        }
    }

    /**
     * 设置唤醒临时音频保存路径
     *
     * @param tmpDir 临时目录路径
     */
    public void setTmpDir(String tmpDir) {
        config.setTmpDir(tmpDir);
    }


    /**
     * 设置临时文件夹所占空间大小
     *
     * @param maxSize 大小
     * @deprecated
     */
    @Deprecated
    public void setTmpDirMaxSize(int maxSize) {
        config.setTmpdirMaxSize(maxSize);
    }


    /**
     * 设置是否上传 wakeup 日志
     *
     * @param enable true为上传
     */
    public void setUploadEnable(boolean enable) {
        // A single switch drives both the wakeup flag and the upload flag of the config.
        config.setWakeupEnabled(enable);
        config.setUploadEnabled(enable);
    }


    /**
     * 设置日志上传服务器地址
     *
     * @param uploadServer 服务器地址
     */
    public void setUploadServer(String uploadServer) {
        config.setLogServer(uploadServer);
    }


    /**
     * 设置日志上传时间间隔
     *
     */
    @Deprecated
    public void setUploadInterval(int uploadInterval) {
        config.setUploadInterval(uploadInterval);
    }


    /**
     * 设置上传队列最大值
     *
     */
    public void setUploadQueueSize(int queueSize) {
        config.setQueueSize(queueSize);
    }

    public void setNetWorkState(String networkState) {
        if (speechEngine != null) {
            speechEngine.setNetwork(networkState);
        }
    }

    public void setEchoWavePath(String path) {
        // A library constant decides whether the echo path goes into the engine config or into the
        // per-session options.
        if (AIConstant.NEW_ECHO_ENABLE) {
            config.setWavPath(path);
        } else {
            wakeupParams.setEchoWavePath(path);
        }
    }


    /**
     * 设置多阈值
     * @param params 一维数组中每个词对应的阈值数值
     */
    public void setThreshold(float[] params) {
        wakeupParams.setThreshold(params);
    }

    /**
     * 设置唤醒词
     *
     * @param words 唤醒词
     */
    public void setWords(String[] words) {
        wakeupParams.setWords(words);
    }

    /**
     * 该方法不再生效
     *
     */
    public void setUseIndividualThread(boolean useIndividualThread) {

    }

    /**
     * A name with a directory part is used only if it exists, else null after an error log. A bare
     * name, even an empty one, becomes the single extra argument and is resolved under the app
     * resource directory.
     */
    private String getResourceFullPath(Context context, String resName) {
        String resFullPath = null;
        if (new File(resName).getParent() != null) { // resName带有目录路径
            if (new File(resName).exists()) {
                resFullPath = resName;
            } else {
                Logger.error(TAG, "Model file :" + resName + " not found !!");
            }
        } else { // resName为一个文件名
            if (TextUtils.isEmpty(resName)) {
                Logger.error("QuavaDor Error", "res file name not set!");
            }
            config.setExtraArgs(new String[]{resName});
            resFullPath = Util.getResourceDir(context) + File.separator + resName;
        }
        return resFullPath;
    }

    final class WakeupListenerAdapter implements EngineListener {

        private AILocalWakeupDnnListener listener;

        public WakeupListenerAdapter(AILocalWakeupDnnListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBegin() {
            // Engine begin reaches the user as onReadyForSpeech.
            Logger.info(TAG, "onReadyForSpeech");
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onReady() {

        }

        @Override
        public final void onAudioData(byte[] buffer) {
            if (listener != null) {
                listener.onBufferReceived(buffer);
            }
        }

        @Override
        public final void onVolumeChanged(float volume) {
            if (listener != null) {
                listener.onRmsChanged(volume);
            }
        }

        @Override
        public final void onEnd() {
            // The end of a session is reported as the recorder being released.
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }

        @Override
        public final void onResult(AIResult result) {
            if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonObject = new JSONObject(result.getResultObject().toString());
                    String recordId = jsonObject.optString("recordId");
                    // optDouble yields NaN when "confidence" is absent, and optString yields ""
                    // for a missing wake word.
                    double confidence = jsonObject.optJSONObject("result").optDouble("confidence");
                    // 这里添加唤醒词的信息
                    String wakeupWord = jsonObject.optJSONObject("result").optString("wakeupWord");
                    if (listener != null) {
                        listener.onWakeup(recordId, confidence, wakeupWord);
                    }
                } catch (JSONException e) {
                    // A malformed JSON result is only printed, and no wakeup callback is made.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onProgress(int waitTime) {
            if (listener != null) {
                // Engine initialization progress reaches the user as onInit.
                listener.onInit(waitTime);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onRelease() {
        }

        @Override
        public final void onCancel() {
            // Cancellation, as triggered by stop, is the only event reported as
            // onWakeupEngineStopped.
            if (listener != null) {
                listener.onWakeupEngineStopped();
            }
        }

        @Override
        public final void onStop() {

        }
    }
}
