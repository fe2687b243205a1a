/*
 * Compiles an EBNF grammar into a local decoding network file by driving a SpeechEngine2. Setters
 * fill an EngineConfig, a GramParams that carries the grammar resource path, and a
 * LocalGrammarParams that carries the grammar text, user id and output path. init resolves both
 * paths, stores the resource in the config and starts the engine with a listener adapter. update
 * then hands the grammar options to the engine, and the adapter turns engine events into
 * AILocalGrammarListener calls, reporting the record id and output path once compilation
 * completes. The resource name, storage path and collection switch are read only in init, so they
 * must be set before it.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.cloud.LocalGrammarParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.params.GramParams;
import com.quavador.speech.EngineListener;
import com.quavador.speech.SpeechEngine2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地后端语法编译引擎
 */
public class AILocalGrammarEngine {
    public static final String TAG = AILocalGrammarEngine.class.getName();
    /**
     * File name the compiled network gets when no output path was set before init; it is placed in
     * the resource directory or in the storage directory.
     */
    public static final String OUTPUT_NAME = "local.net.bin";

    private SpeechEngine2 speechEngine;
    /**
     * Shared by the setters and init; everything the engine needs at start-up reaches it through
     * this object.
     */
    private EngineConfig config = new EngineConfig(null, false, false);
    private GramParams grammarResource;
    private LocalGrammarParams grammarOptions;
    private String resFileName;

    /**
     * Only copied into the config as the partner key inside init, so setDBable after init has no
     * effect on this instance.
     */
    private String dbAble;

    /**
     * Private; every createInstance or getInstance call builds a new, independent engine with its
     * own SpeechEngine2 and parameter objects.
     */
    private AILocalGrammarEngine() {
        config.setExtraInfo("localgram");
        grammarResource = new GramParams();
        grammarOptions = new LocalGrammarParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * @deprecated 请使用 {@link #createInstance()}
     */
    @Deprecated
    public static AILocalGrammarEngine getInstance() {
        // Behaves exactly like createInstance: each call returns a new instance, not a shared one.
        return new AILocalGrammarEngine();
    }

    /**
     * 本地后端编译引擎
     */
    public static AILocalGrammarEngine createInstance() {
        return new AILocalGrammarEngine();
    }

    /**
     * 后端编译引擎初始化，加载资源，等待编译
     *
     * @param context  上下文
     * @param listener 后端编译引擎的回调监听用户实现类
     * @param appKey   appKey
     * @param secret   appSecret
     */
    public void init(Context context, AILocalGrammarListener listener, final String appKey, final String secret) {

        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(secret);
        config.setPartnerKey(dbAble);

        // 设置资源
        if (config.getProvisionDir().equals("")) {
            String[] extraArgs = null;
            if (!TextUtils.isEmpty(resFileName)) {
                extraArgs = new String[]{resFileName};
            } else {
                // Only logs the problem; init carries on with null extra arguments.
                Logger.error("QuavaDor Error", "ebnfc file name not set!");
            }
            config.setExtraArgs(extraArgs);
            grammarResource.setResBinPath(Util.getResourceDir(context) + File.separator + resFileName);
        } else {
            grammarResource.setResBinPath(config.getProvisionDir() + File.separator + resFileName);
        }

        // 添加到配置中
        config.setNativeConfig(grammarResource);

        // 用户没有设置输出路径时，使用默认路径下的local.net.bin
        if (TextUtils.isEmpty(grammarOptions.getOutputPath())) {
            // 没有设置资源存放路径时生成到默认资源目录中，否则生成到用户的路径下面
            if (config.getProvisionDir().equals("")) {
                grammarOptions.setOutputPath(Util.getResourceDir(context) + File.separator + OUTPUT_NAME);
            } else {
                grammarOptions.setOutputPath(config.getProvisionDir() + File.separator + OUTPUT_NAME);
            }
        }

        // 设置引擎的监听. Last, so that an update() called from onInit already has the output path.
        speechEngine.init(new GrammarListenerAdapter(listener), config);
    }

    /**
     * 更新编译解码网络
     */
    public void update() {
        // Compiles whatever grammar setEbnf stored last; the outcome reaches the user listener
        // through the adapter's onResult or onError, not as a return value.
        if (speechEngine != null) {
            speechEngine.start(grammarOptions);
        }
    }

    /**
     * 取消编译本地解码网络引擎
     */
    public void cancel() {
        if (speechEngine != null) {
            // Does nothing before construction fails; the engine field is set in the constructor,
            // so in practice it is always called.
            speechEngine.cancel();
        }
    }

    /**
     * 销毁本地解码网络引擎实例
     */
    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }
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
     * 本地后端编译引擎资源文件名，给引擎加载，这里只是一个名字
     *
     * @param resFileName 资源文件名，一般为扩展名为ebnfc的文件
     */
    public void setResFileName(String resFileName) {
        // Only a name, combined with a directory in init; it must be set before init to take
        // effect.
        this.resFileName = resFileName;
    }

    /**
     * 后端编译引擎解码网络输出文件路径
     */
    public void setOutputPath(String outPutPath) {
        // Before init this overrides the default network path; after init it changes the target of
        // the next update.
        grammarOptions.setOutputPath(outPutPath);
    }

    /**
     * 设置数据采集的开关
     *
     * @param enable 开关取值
     */
    public void setDBable(String enable) {
        this.dbAble = enable;
    }

    /**
     * 设置引擎的userid
     *
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        grammarOptions.setUserId(userId);
    }

    /**
     * 该方法不再生效
     *
     * @param deviceId 设备id
     */
    public void setDeviceId(String deviceId) {

    }

    /**
     * 设置ebnf语法，设置了语法之后，调用update转化为本地解码网络
     *
     * @param ebnf 语法内容
     */
    public void setEbnf(String ebnf) {
        grammarOptions.setEbnf(ebnf);
    }

    /**
     * 获取本地解码网络的输出路径
     *
     * @return 解码网络的存储路径
     */
    public String getOutPutFilePath() {
        return grammarOptions.getOutputPath();
    }

    /**
     * 该方法不再生效
     *
     * @param useIndividualThread 是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
    }

    /**
     * 设置加载资源的路径
     */
    public void setResStoragePath(String path) {
        // Read in init to choose between the app resource directory and this directory for both
        // the resource and the default output.
        config.setProvisionDir(path);
    }

    /**
     * 本地后端编译引擎的回调监听
     */
    final class GrammarListenerAdapter implements EngineListener {
        private AILocalGrammarListener listener;

        public GrammarListenerAdapter(AILocalGrammarListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBegin() {
        }

        @Override
        public final void onReady() {
        }

        @Override
        public final void onResult(AIResult result) {
            // Only JSON results are handled. getJSONObject throws when "result" is missing, and
            // the catch swallows that, so no completion callback is made.
            if (result != null && result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result.getResultObject().toString());
                    // optString yields an empty string when the key is absent, so the listener may
                    // receive "" as the record id.
                    String recordId = jsonObject.optString("recordId");
                    JSONObject resultJson = jsonObject.getJSONObject("result");
                    if (resultJson != null) {
                        String outputPath = resultJson.optString("outputPath");
                        if (listener != null) {
                            listener.onUpdateCompleted(recordId, outputPath);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public final void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onEnd() {
        }

        @Override
        public final void onProgress(int waitTime) {
            // Engine progress reaches the user as onInit, carrying the wait time unchanged.
            if (listener != null) {
                listener.onInit(waitTime);
            }
        }

        @Override
        public final void onVolumeChanged(float volume) {
        }

        @Override
        public final void onAudioData(byte[] buffer) {
        }

        @Override
        public final void onRelease() {
        }

        @Override
        public final void onCancel() {

        }

        @Override
        public final void onStop() {

        }
    }
}
