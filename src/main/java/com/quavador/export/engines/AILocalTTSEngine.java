/*
 * Synthesizes text to speech on the device through a TtsEngine and can replay earlier results from
 * an LRU cache of WAV files. Setters fill an EngineConfig, a SentSynParams holding the model and
 * dictionary paths and the core name, and a LocalTtsParams holding the per-utterance options. init
 * resolves the files and builds the engine; when caching is on with a positive size, it also
 * builds a cache player and restores the saved cache map. speak derives a key from the text, model
 * and voice settings, then either plays the stored file on a hit or records a save path in the map
 * and starts synthesis. One TtsListenerAdapter relays engine and player events to AITTSListener,
 * and destroy writes the map back to SharedPreferences.
 */
package com.quavador.export.engines;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.cloud.LocalTtsParams;
import com.quavador.common.DigestUtil;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.SentSynParams;
import com.quavador.recorder.RecordCallback;
import com.quavador.tts.AudioPlayer;
import com.quavador.tts.CacheAudioPlayer;
import com.quavador.tts.FileParameter;
import com.quavador.tts.PlayQueue;
import com.quavador.tts.SynthesisListener;
import com.quavador.tts.TtsEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;

/**
 * 本地合成引擎
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class AILocalTTSEngine {
    static final String TAG = AILocalTTSEngine.class.getName();

    private TtsEngine ttsEngine;
    private LocalTtsParams ttsParams;
    private EngineConfig config;
    private SentSynParams ttsConfig;

    /**
     * Bare file names gathered in init and passed to the engine as extra arguments; destroy clears
     * and nulls the list, and the next init makes a new one.
     */
    private List<String> resourceNames;
    /**
     * Maps a model or dictionary file name to its library name. It is filled by the two-argument
     * setters and sent as custom params only when no storage directory is set.
     */
    private Map<String, String> resourceMap = new HashMap<>();

    private String modelPath;
    private String dictDbPath;
    private String dbAble;

    /**
     * Holds the refer tag of the latest speak, not the text; every listener callback reports this
     * value.
     */
    String refText;
    AITTSListener listener;

    //audioPlayer fields
    private AudioPlayer audioPlayer;
    private PlayQueue playerCallback;

    /**
     * Set by setUseCahce; init switches it off again when the capped size is zero or less.
     */
    private boolean useCache = false;
    /**
     * True while a cached file is playing. stop, pause, resume and setupVolume use it to route to
     * the player, and onError uses it to decide whether a cache error is retried.
     */
    boolean inUseCache = false;

    /**
     * Largest number of cached entries, already capped by free external space in setUseCahce.
     */
    private int cacheSize;
    /**
     * Maps a cache key to the WAV path synthesized for it; restored in init and saved in destroy.
     */
    private LRUMap<String, String> lruCache;
    /**
     * Preferences file "lruCache"; the serialized map lives under the key "lrc_map".
     */
    private SharedPreferences prefs;

    private AILocalTTSEngine() {
        config = new EngineConfig(null, false, false);
        config.setExtraInfo("AILocalTTSEngine");
        ttsConfig = new SentSynParams();
        ttsParams = new LocalTtsParams();
    }

    /**
     * @deprecated 请使用 {@link #createInstance()}
     */
    @Deprecated
    public static AILocalTTSEngine getInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * 获取引擎实例
     */
    public static AILocalTTSEngine createInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * 设置资源存放路径
     *
     * @param resStoragePath 资源存放的目录路径，如果为""(或者不设置），则资源会存放于默认资源目录下。
     */
    public void setResStoragePath(String resStoragePath) {
        config.setProvisionDir(resStoragePath);
    }

    /**
     * 初始化引擎
     *
     * @param context  上下文
     * @param listener 合成事件回调用户实现类
     * @param appKey   appkey
     * @param secret   app secret
     */
    public void init(Context context, AITTSListener listener, final String appKey, final String secret) {
        // A fresh list on each init, so names resolved by an earlier init do not carry over.
        resourceNames = new ArrayList<>();
        this.listener = listener;

        // A single adapter receives both synthesis events and cache-player events, which is why
        // both paths report through the same listener methods.
        TtsListenerAdapter adapter = new TtsListenerAdapter();

        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(secret);
        config.setPartnerKey(dbAble);

        // Without a storage directory, bare file names go into resourceNames and are passed,
        // together with the name-to-library map, as extra arguments. Names that contain a
        // directory are used in place. With a storage directory, both files are taken from it as
        // given. A dictionary that is not named stays unset either way.
        if (config.getProvisionDir().equals("")) {
            // Example without a storage directory: "tts.bin" is added to resourceNames and becomes
            // resourceDir/tts.bin; "/sdcard/tts.bin" is used as given if it exists, or becomes
            // null after an error log.
            ttsConfig.setResBinPath(getResourceFullPath(context, modelPath, resourceNames, "Model file :"));
            ttsConfig.setDictPath(dictDbPath == null ? null
                    : getResourceFullPath(context, dictDbPath, resourceNames, "dict db :"));

            config.setExtraArgs(resourceNames.toArray(new String[resourceNames.size()]));
            config.setCustomParams(resourceMap);

        } else {
            ttsConfig.setResBinPath(config.getProvisionDir() + File.separator + modelPath);
            ttsConfig.setDictPath(dictDbPath == null ? null : config.getProvisionDir() + File.separator + dictDbPath);
        }
        config.setNativeConfig(ttsConfig);

        ttsEngine = new TtsEngine(adapter, config);


        // init player
        prefs = context.getSharedPreferences("lruCache", Context.MODE_PRIVATE);
        // Example: setUseCahce(true, 10) with free space capped to 0 leaves cacheSize 0, so
        // caching is switched off here and no player or map is created.
        if (cacheSize <= 0) useCache = false;
        if (useCache) {
            audioPlayer = new CacheAudioPlayer();
            playerCallback = new PlayQueue();
            // The cache player is set to the 16 kHz rate regardless of what setSampleRate chose
            // for synthesis.
            audioPlayer.init(context, 1, AISampleRate.SAMPLE_RATE_16K.getValue());
            audioPlayer.setQueue(playerCallback);
            audioPlayer.setListener(adapter);

            // Needs prefs and cacheSize, so it must come after both are known.
            loadCacheFromPrefs();
        }
    }


    /**
     * 让引擎合成指定的文本
     *
     * @param text  待合成文本
     * @param refer 标记
     */
    public void speak(String text, String refer) {
        // Shares the instance lock with resetInvalidCache, so a retry started from the player's
        // error callback cannot interleave with a new speak changing ttsParams.
        synchronized (this) {
            Logger.debug(TAG, "speak refText : " + text);
            ttsParams.setRefText(text);
            this.refText = refer;

            // The key changes whenever the text, model, rate, language or volume changes, so a new
            // voice setting never replays audio made with an old one.
            String id = text + modelPath + ttsParams.getSpeechRate() + ttsParams.getLanguage() + ttsParams.getSpeechVolume();
            if (useCache && lruCache != null && audioPlayer != null) {
                if (lruCache.containsKey(id)) {
                    String value = lruCache.get(id);
                    File savedFile = new File(value);
                    // The entry is added before synthesis finishes, so a hit also requires the
                    // file to exist and be longer than its WAV header. Otherwise speak falls through
                    // and synthesizes again into the same path.
                    boolean cacheHitting = savedFile.exists() && savedFile.length() > WavFileWriter.HEADER_SIZE;
                    if (cacheHitting) {
                        audioPlayer.setStreamType(ttsParams.getStreamType());
                        // Drops anything queued by an earlier play, queues the cached file, then
                        // an entry with null text and null file after it.
                        playerCallback.clear();
                        playerCallback.put(new FileParameter(text, savedFile));
                        playerCallback.put(new FileParameter(null, null));
                        //真正启动播放
                        audioPlayer.setPlayCache(true);
                        // Set before play: the player reports a bad cache file (72204) from its
                        // own thread, and only a 72204 seen while inUseCache is set is retried.
                        inUseCache = true;
                        audioPlayer.play();
                        Logger.info(TAG, "use cache file: " + savedFile.getAbsolutePath());
                        return;
                    }
                }
                //如果map已经满了，再淘汰旧的（已有此id时put不会增加条目）
                if (lruCache.isFull() && !lruCache.containsKey(id)) {
                    Logger.warn(TAG, "cache is full , cache size is :" + lruCache.size() + ", cache max size is :" + lruCache.maxSize());
                    String path = lruCache.remove(lruCache.firstKey());
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                        Logger.debug(TAG, "delete cache file: " + file.getAbsolutePath());
                    }
                }

                // The file name is the digest of the key, placed under the external cache
                // directory in ttsCache. setSavePath makes the engine write there, and the map
                // entry is recorded now, before synthesis.
                String key = DigestUtil.digest(id, "");
                String savePath = config.getContext().getExternalCacheDir() + File.separator + "ttsCache" + File.separator + key;
                setSavePath(savePath);
                lruCache.put(id, savePath);
            }


            // Before init the engine is null, and nothing is synthesized or played. Clearing
            // inUseCache sends later stop, pause, resume and volume calls to the engine instead of
            // the player.
            if (ttsEngine != null) {
                ttsEngine.start(ttsParams);
                inUseCache = false;
            }
        }
    }


    /**
     * 取消当前的合成任务
     */
    public void stop() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
        // The engine is always told to stop; the player only when a cached file is what is
        // playing.
        if (inUseCache && audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * 继续合成
     */
    public void resume() {
        if (ttsEngine != null) {
            ttsEngine.resume();
        }
        if (inUseCache && audioPlayer != null) {
            audioPlayer.resume();
        }
    }

    /**
     * 暂停合成
     */
    public void pause() {
        if (ttsEngine != null) {
            ttsEngine.pause();
        }
        if (inUseCache && audioPlayer != null) {
            audioPlayer.pause();
        }
    }

    /**
     * 销毁引擎。在调用该方法之后，引擎将被释放。再次使用时候需要重新init
     */
    public void destroy() {
        if (ttsEngine != null) {
            ttsEngine.release();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        // The map is written with Java serialization and Base64-encoded into "lrc_map"; commit
        // writes synchronously. An IOException is only printed, and the old saved map then stays.
        if (useCache) {
            Logger.info(TAG, "write lru map to sp");
            //将字节数组保存在SP中
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                oos = new ObjectOutputStream(baos);
                //把对象写到流里
                oos.writeObject(lruCache);
                //真正存储的字节数组
                String lruBASE64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                prefs.edit().putString("lrc_map", lruBASE64).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The resource list is dropped, while resourceMap is only emptied. Library names and the
        // model and dictionary names must therefore be set again before the next init.
        if (resourceNames != null) {
            resourceNames.clear();
            resourceNames = null;
        }
        if (resourceMap != null) {
            resourceMap.clear();
        }
        if (listener != null) {
            listener = null;
        }
        modelPath = null;
        dictDbPath = null;
    }

    /**
     * 设置Lua脚本，用于对合成的文本进行脚本预处理
     *
     * @param luaResName lua脚本名称
     */
    public void setLuaResName(String luaResName) {
        config.setLuaFile(luaResName);
    }


    /**
     * A saved map is kept only if its own maxSize is no larger than the current cacheSize.
     * Example: a map saved with 50 and a new size of 20 is discarded, the old ttsCache files are
     * deleted and an empty map of 20 is created. Any read or cast failure takes the same path.
     */
    private void loadCacheFromPrefs() {
        Logger.info(TAG, "read from sharedPerference");
        String lruBASE64 = prefs.getString("lrc_map", null);
        if (!TextUtils.isEmpty(lruBASE64)) {

            byte[] data = Base64.decode(lruBASE64, Base64.DEFAULT);
            ByteArrayInputStream bais;
            try {
                bais = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bais);
                lruCache = (LRUMap<String, String>) ois.readObject();
                if (lruCache != null && lruCache.maxSize() <= cacheSize) {
                    return;
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        //清楚之前缓存文件
        File cacheDir = new File(config.getContext().getExternalCacheDir() + File.separator + "ttsCache");
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            // The files are deleted because the new empty map holds no entries for them, so they
            // could never be replayed or evicted.
            for (File file : files) {
                file.delete();
            }
        }
        Logger.warn(TAG, "not found in sp, create new lrc cache");
        lruCache = new LRUMap<>(cacheSize);

    }

    /**
     * 设置模型文件名称
     *
     * @param resource 模型文件名
     */
    public void setResource(String resource) {
        this.modelPath = resource;
    }


    /**
     * 设置模型文件名称及其对应的库名
     *
     * @param resource 模型文件名
     * @param libName  库名
     */
    public void setResource(String resource, String libName) {
        // The two-argument form also records the library name, which init only uses when no
        // storage directory is set.
        Logger.debug(TAG, "setResource : " + resource + "----" + libName);
        this.modelPath = resource;
        this.resourceMap.put(resource, libName);
    }


    /**
     * 设置模型文件名称
     *
     * @param modelPath 模型文件名或路径
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }


    /**
     * 设置字典文件名
     *
     * @param dictDbName 字典文件名称
     */
    public void setDictDbName(String dictDbName) {
        this.dictDbPath = dictDbName;
    }

    /**
     * 设置字典文件名及其对应的库名
     *
     * @param dictDbName 字典文件名称
     * @param libName    库名
     */
    public void setDictDbName(String dictDbName, String libName) {
        Logger.debug(TAG, "setDictDbName : " + dictDbName + "----" + libName);
        this.dictDbPath = dictDbName;
        this.resourceMap.put(dictDbName, libName);
    }


    /**
     * 设置字典文件名，合成时候用于提供字典数据
     *
     * @param dictDbName 字典文件名称
     */
    public void setDictDbPath(String dictDbName) {
        this.dictDbPath = dictDbName;
    }


    /**
     * 设置数据采集的开关
     *
     * @param dBable 取值为“ true”或“false”
     */
    public void setDBable(String dBable) {
        this.dbAble = dBable;
    }

    /**
     * 设置引擎userid
     *
     * @param userId 用户id
     */
    public void setUserId(String userId) {
        ttsParams.setUserId(userId);
    }

    /**
     * 该方法不再生效
     *
     * @param deviceId 设备Id
     */
    public void setDeviceId(String deviceId) {

    }

    /**
     * 设置语速
     *
     * @param speed 语速
     */
    public void setSpeechRate(float speed) {
        ttsParams.setSpeechRate(speed);
    }

    /**
     * 设置左边界值
     *
     * @param left 左边界值
     */
    public void setLeftMargin(int left) {
        ttsParams.setLeftMargin(left);
    }

    /**
     * 设置右边界值
     *
     * @param right 右边界值
     */
    public void setRightMargin(int right) {
        ttsParams.setRightMargin(right);
    }

    /**
     * 设置合成音频存储路径
     *
     * @param savePath 文件路径
     */
    public void setSavePath(String savePath) {
        ttsParams.setSavePath(savePath);
    }

    /**
     * 设置音量
     *
     * @param volume 音量
     */
    public void setSpeechVolume(int volume) {
        ttsParams.setSpeechVolume(volume);
    }

    /**
     * 本地合成引擎不需要使用此方法
     *
     * @param realBack 是否实时反馈
     */
    public void setRealBack(boolean realBack) {

    }

    /**
     * 设置语言
     *
     * @param lang 0:中文; 1:英文; 其他值按中文处理
     */
    public void setLanguage(int lang) {
        // Any value other than 0 or 1 selects the same Chinese core as 0, while the raw value is
        // still passed on as the language.
        switch (lang) {
            case 0:
                ttsConfig.setCoreName("cn.sent.syn");
                break;
            case 1:
                ttsConfig.setCoreName("en.syn");
                break;
            default:
                ttsConfig.setCoreName("cn.sent.syn");
        }
        ttsParams.setLanguage(lang);
    }

    /**
     * 设置使用合成缓存
     * 使用的话每次会查询对应音频数据是否存在，如果存在的话直接播放，没有的话触发合成
     * 合成缓存文件路径：应用外部缓存目录下的ttsCache
     *
     * @param enable true表示使用缓存
     * @param size   使用缓存的时候，最大缓存的个数，不超过外部存储可用空间允许的个数
     */
    public void setUseCahce(boolean enable, int size) {
        useCache = enable;
        this.cacheSize = size;
        // Free space is divided by 640000 and truncated to an int. A reading of 3,200,000 gives 5,
        // so a requested size of 10 becomes 5.
        int available = (int) (Util.getAvailableExternalMemorySize() / (64 * 100 * 100));
        if (this.cacheSize > available) {
            this.cacheSize = available;
        }
        Logger.info(TAG, "current available size is: " + available + " , set: " + cacheSize);
    }

    /**
     * 该方法不再生效
     *
     * @param useIndividualThread 是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {

    }

    /**
     * 设置合成时候使用的音频流类型
     *
     * @param type 系统中表示音频流的类型: 各种常量统一见{@link android.media.AudioManager}
     */
    public void setStreamType(int type) {
        ttsParams.setStreamType(type);
    }


    /**
     * 为左右声道设置音量值
     *
     * @param leftVolume  左声道音量值
     * @param rightVolume 右声道音量值
     */
    public void setupVolume(float leftVolume, float rightVolume) {
        // Volume follows whichever source is currently playing; outside cached playback it goes to
        // the engine.
        if (inUseCache && audioPlayer != null) {
            audioPlayer.setVolume(leftVolume, rightVolume);
        } else {
            ttsEngine.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * 设置合成音频的采样率
     *
     * @param sampleRate AISampleRate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        ttsParams.setSampleRate(sampleRate);
    }

    /**
     * getParent is non-null only when the name contains a directory, e.g. "dir/a.bin" as opposed
     * to "a.bin". Such paths must already exist or null is returned; bare names are appended to
     * resourcesList and resolved under the resource directory.
     */
    private String getResourceFullPath(Context context, String resName, List<String> resourcesList, String label) {
        String resFullPath = null;
        if (new File(resName).getParent() != null) { // resName带有目录路径
            if (new File(resName).exists()) {
                resFullPath = resName;
            } else {
                Logger.error(TAG, label + resName + " not found !!");
            }
        } else { // resName为一个文件名
            resourcesList.add(resName);
            resFullPath = Util.getResourceDir(context) + File.separator + resName;
        }
        return resFullPath;
    }

    /**
     * Bridges engine and player events to AITTSListener. Callbacks carry the refer tag from speak,
     * not the text. The synthesis start and the player start share onStart, which maps to onReady;
     * both end events map to onCompletion.
     */
    final class TtsListenerAdapter implements RecordCallback, SynthesisListener {

        /**
         * Both synthesis start and cached playback start arrive here and become onReady.
         */
        @Override
        public final void onStart() {
            if (listener != null) {
                listener.onReady(refText);
            }
        }

        @Override
        public final void onComplete() {
            if (listener != null) {
                listener.onCompletion(refText);
            }
        }

        /**
         * 错误码72204表示缓存出错：正在使用缓存时，删除无效的缓存文件并重新合成，不回调给用户
         *
         * @param error 错误信息
         */
        @Override
        public final void onError(AIError error) {
            // 缓存错误
            if (error.getErrId() == 72204) {
                // Without cached playback a 72204 is only logged; with it, the bad file is
                // replaced by a fresh synthesis.
                if (inUseCache) {
                    resetInvalidCache();
                }
                Logger.warn(TAG, "mCurrentInUseCache : " + inUseCache + "   " + error.getError());
                return;
            }
            if (listener != null) {
                listener.onError(refText, error);
            }
        }

        /**
         * A stop from either the engine or the player is reported to the user as onCompletion.
         */
        @Override
        public final void onStop(long id) {
            if (listener != null) {
                listener.onCompletion(refText);
            }
        }

        @Override
        public final void onProgress(int percent) {
            // Engine initialization progress reaches the user as onInit.
            if (listener != null) {
                listener.onInit(percent);
            }
        }

        @Override
        public final void onBufferProgress(int start, int end, boolean isRefTextTTSFinished) {
            // Synthesis buffer progress passes straight through with the same start, end and
            // finished flag.
            if (listener != null) {
                listener.onProgress(start, end, isRefTextTTSFinished);
            }
        }

        @Override
        public final void onVolume(int played, int total, boolean completed) {
            if (listener != null) {
                // The player reports its progress through onVolume; it reaches the user as onProgress.
                listener.onProgress(played, total, completed);
            }
        }
    }

    /**
     * Rebuilds the key speak used from the values still held in ttsParams, deletes the bad file
     * and synthesizes again into the same digest-named path.
     */
    private void resetInvalidCache() {
        synchronized (this) {
            // 清空当前无效缓存
            String id = ttsParams.getRefText() + modelPath + ttsParams.getSpeechRate() + ttsParams.getLanguage() + ttsParams.getSpeechVolume();
            if (useCache && lruCache != null) {
                String path = lruCache.get(id);
                // If there is no entry for the key, nothing is deleted or synthesized.
                if (TextUtils.isEmpty(path)) return;
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    Logger.debug(TAG, "delete invalid cache file: " + file.getAbsolutePath());
                }
                String key = DigestUtil.digest(id, "");
                String savePath = config.getContext().getExternalCacheDir() + File.separator + "ttsCache" + File.separator + key;
                setSavePath(savePath);
                lruCache.put(id, savePath);
                ttsParams.setRefText(ttsParams.getRefText());

                if (ttsEngine != null) {
                    ttsEngine.start(ttsParams);
                    // As in speak, control calls go back to the engine once synthesis starts.
                    inUseCache = false;
                }
            }
        }
    }

}
