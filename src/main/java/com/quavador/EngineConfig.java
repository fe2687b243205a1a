/*
 * Collects engine settings in fields through setters, then turns them into one JSON object when
 * toString calls buildConfigJson; that string is the form AIEngine.createEngine accepts as its
 * config. Top-level keys such as appKey, provision and luaPath are always written. The native,
 * vad, cloud, prof, upload and echo blocks are each written only when their own condition holds at
 * build time. The constructor fixes whether a VAD engine exists, stores the echo flag, resets
 * profiling through setPartnerKey and creates the provision helper. Building has side effects: it
 * can clear cloudEnabled and create the log temp directory on disk.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.params.JsonConvertible;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.vad.VadEngine;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>EngineConfig</code>类用于管理智能算法引擎配置，
 * 该类中包含用于VAD算法配置的VadEngine对象
 */
public final class EngineConfig {
    /**
     * 本地算法库配置对象
     */
    private JsonConvertible nativeConfig = null;
    /**
     * VAD对象
     */
    private VadEngine vadEngine;
    /**
     * Android 上下文对象
     */
    private Context context;
    /**
     * 开发者平台申请获得的appkey
     */
    private String appKey = "";
    /**
     * 开发者平台申请获得的secretkey
     */
    private String secretKey = "";

    /**
     * Supplies the provision path or key written under "provision" in buildConfigJson.
     */
    private ProvisionHelper provisionHelper;
    /**
     * 序列号，用于适用于嵌入式或其它使用动态appkey的场景
     */
    private String serialNumber = "";
    /**
     * Lua自定义脚本所在路径
     */
    private String luaPath = "";

    /**
     * Lua自定义脚本文件名
     */
    private String luaFile = "aiengine.lub";
    /**
     * Log上传标志
     */
    private boolean uploadEnabled = false;

    /**
     * Log文件存储位置
     */
    private String tmpDir = "/sdcard/voiceco/";

    /**
     * Log上传URL地址
     */
    private String logServer = "http://log.voiceco.example/bus";
    /**
     * Log上传时临时文件最大允许总和
     */
    private int tmpdirMaxSize = 100 * 1024 * 1024;

    /**
     * Log上传间隔，即服务器端文件接收间隔
     */
    private int uploadInterval = 1000;

    /**
     * Written only inside the upload block, so it has no effect unless upload is enabled.
     */
    private int queueSize = 200;

    /**
     * 是否支持唤醒录音模式
     */
    private boolean wakeupEnabled = false;

    /**
     * Decides whether the prof block is written; setPartnerKey can override this default.
     */
    private boolean profEnabled = EngineFlags.debugMode;

    /**
     * log日志存放路径
     */
    private String logOutput = "";

    /**
     * Cleared by disableCloud and also by any build that finds a native config. Nothing sets it
     * back to true, so the cloud block stays off even if the native config is later set to null.
     */
    private boolean cloudEnabled = true;
    /**
     * 连接cloud服务器的串
     */
    private String serverList = "ws://s.api.voiceco.example:1028,ws://s.api.voiceco.example:80";
    /**
     * 连接cloud服务器的IP地址
     */
    private String[][] defaultIps = null;
    /**
     * 连接cloud服务器超时时间
     */
    private int connectTimeout = 5;
    /**
     * 服务器端超时时间
     */
    private int serverTimeout = 60;
    /**
     * 发送数据超时时间
     */
    private int sendTimeout = 20;
    /**
     * 接收数据超时时间
     */
    private int recvTimeout = 20;

    /**
     * Stored and returned only; buildConfigJson does not write it, nor extraInfo or customParams.
     */
    private String[] extraArgs;

    private String extraInfo;

    /**
     * When empty, the helper derives the provision path from the context; otherwise the path
     * becomes this directory, a separator and the helper's key.
     */
    private String provisionDir = "";

    private Map<String, String> customParams;

    /**
     * Written as "actCfgFile"; it is set either directly or by copyEchoConfig.
     */
    private String echoCfgFile = "";

    /**
     * Written to the echo block only when non-empty.
     */
    private String wavPath = "";

    /**
     * The echo block is written only when this flag and AIConstant.NEW_ECHO_ENABLE are both true.
     */
    private boolean echoEnabled = false;

    /**
     * 不传入上下文对象的构造方法，开启回声消除配置
     *
     * @param vadEnabled 是否开启VAD检测
     */
    public EngineConfig(boolean vadEnabled) {
        // With a null context, the provision path is computed from null unless setContext or
        // setProvisionDir is called before the config is built.
        this(null, vadEnabled, true);
    }

    /**
     * <code>EngineConfig</code>类的构造方法
     *
     * @param context Android上下文对象
     * @param vadEnabled <ul>
     *                <li>true
     *                <p/>
     *                开启VAD检测
     *                </li>
     *                <li>false
     *                <p/>
     *                关闭VAD检测
     *                </li>
     *                </ul>
     * @param echoEnabled 是否加入回声消除配置
     */
    public EngineConfig(Context context, boolean vadEnabled, boolean echoEnabled) {
        this.context = context;
        // An empty version means the VAD library failed to initialise; vadEngine then stays null,
        // so no vad block is written, the VAD setters do nothing and isVadActive returns false.
        if (vadEnabled) {
            VadEngine vad = new VadEngine();
            // 版本为空表示vad初始化失败，不启用
            if (!TextUtils.isEmpty(vad.getVersion())) {
                vadEngine = vad;
                vadEngine.setEnabled(1);
            } else {
                vad.setEnabled(0);
            }
        }
        this.echoEnabled = echoEnabled;
        // A null key takes the non-matching branch, so profEnabled is reset to
        // EngineFlags.debugMode.
        setPartnerKey(null);
        provisionHelper = new ProvisionHelper();
    }

    private JSONObject buildProfJson() {
        JSONObject jo = new JSONObject();
        // Booleans go to the engine as the integers 1 and 0, not as JSON true and false.
        DeviceInfo.put(jo, "enable", profEnabled ? 1 : 0);
        DeviceInfo.put(jo, "output", logOutput);
        return jo;
    }

    private JSONObject buildUploadJson() {
        JSONObject jo = new JSONObject();
        DeviceInfo.put(jo, "enable", uploadEnabled ? 1 : 0);
        // Building the upload block creates the temp directory when it is missing; the result of
        // mkdirs is ignored.
        File f = new File(tmpDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        DeviceInfo.put(jo, "tmpdir", tmpDir);
        DeviceInfo.put(jo, "tmpdirMaxSize", tmpdirMaxSize);
        DeviceInfo.put(jo, "server", logServer);
        DeviceInfo.put(jo, "interval", uploadInterval);
        DeviceInfo.put(jo, "wakeupEnable", wakeupEnabled ? 1 : 0);
        DeviceInfo.put(jo, "queueSize", queueSize);
        return jo;
    }

    private JSONObject buildCloudJson() {
        JSONObject jo = new JSONObject();
        DeviceInfo.put(jo, "server", serverList);
        // Each row maps element 0 to element 1, so {{"a","b"}} becomes {"a":"b"}. A repeated key
        // keeps the last value. A row shorter than two elements throws
        // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
        if (defaultIps != null && defaultIps.length > 0) {
            JSONObject ipObj = new JSONObject();
            for (String[] array : defaultIps) {
                try {
                    ipObj.put(array[0], array[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            DeviceInfo.put(jo, "defaultIp", ipObj);
        }
        DeviceInfo.put(jo, "serverTimeout", serverTimeout);
        DeviceInfo.put(jo, "connectTimeout", connectTimeout);
        DeviceInfo.put(jo, "sendTimeout", sendTimeout);
        DeviceInfo.put(jo, "recvTimeout", recvTimeout);
        return jo;
    }

    private JSONObject buildEchoJson() {
        JSONObject jo = new JSONObject();
        DeviceInfo.put(jo, "enable", AIConstant.NEW_ECHO_ENABLE ? 1 : 0);
        DeviceInfo.put(jo, "actCfgFile", echoCfgFile);
        // A gain of 0 leaves the key out, so the engine uses its own default.
        if(AIConstant.playGain != 0) {
            DeviceInfo.put(jo, "playGain", AIConstant.playGain);
        }
        // Frame length, binary flag and record channel come from AIConstant, not from this object.
        DeviceInfo.put(jo, "isBin", AIConstant.ECHO_IS_BIN);
        DeviceInfo.put(jo, "frameLen", AIConstant.FRAME_LEN);
        if (!TextUtils.isEmpty(wavPath)) {
            DeviceInfo.put(jo, "wavPath", wavPath);
        }
        DeviceInfo.put(jo, "recChannel", AIConstant.REC_CHANNEL);
        return jo;
    }

    public final void setEchoCfgFile(String cfgFile) {
        this.echoCfgFile = cfgFile;
    }

    public final void setWavPath(String wavPath) {
        this.wavPath = wavPath;
    }

    /**
     * Synchronized so that concurrent calls do not copy the resource at the same time. The path is
     * set whatever status the copy returns, and that status is handed back to the caller.
     */
    public final synchronized int copyEchoConfig(Context context) {
        int stat = Util.copyResource(context, AIConstant.ECHO_CFG_FILE);
        echoCfgFile = Util.getResourceDir(context) + File.separator + AIConstant.ECHO_CFG_FILE;
        return stat;
    }

    private JSONObject buildConfigJson() {
        JSONObject jo = new JSONObject();
        DeviceInfo.put(jo, "appKey", appKey);
        DeviceInfo.put(jo, "secretKey", secretKey);
        // A null provisionDir throws NullPointerException here; only the empty string selects the
        // helper's own path.
        if (provisionDir.equals("")) {
            DeviceInfo.put(jo, "provision", provisionHelper.getProvisionPath(context));
        } else {
            DeviceInfo.put(jo, "provision", provisionDir + File.separator + provisionHelper.getProvisionKey());
        }
        DeviceInfo.put(jo, "serialNumber", serialNumber);
        DeviceInfo.put(jo, "luaPath", luaPath);

        // Because this runs before the cloud check below, a config with a native block never
        // carries a cloud block.
        if (nativeConfig != null) {
            cloudEnabled = false;
        }

        if (nativeConfig != null) {
            DeviceInfo.put(jo, "native", nativeConfig.toJson());
        }

        if (vadEngine != null) {
            DeviceInfo.put(jo, "vad", vadEngine.toJson());
        }

        if (cloudEnabled) {
            DeviceInfo.put(jo, "cloud", buildCloudJson());
        }

        // The prof block is written only when profiling is on, so "enable" inside it is 1 whenever
        // it appears.
        if (profEnabled) {
            DeviceInfo.put(jo, "prof", buildProfJson());
        }

        if (uploadEnabled) {
            DeviceInfo.put(jo, "upload", buildUploadJson());
        }

        if (AIConstant.NEW_ECHO_ENABLE && echoEnabled) {
            DeviceInfo.put(jo, "echo", buildEchoJson());
        }

        return jo;
    }

    // 将所以配置项按照json格式拼装成
    // json字符串
    @Override
    public final String toString() {
        // Every call rebuilds the JSON from the current fields and repeats the side effects of
        // building.
        return buildConfigJson().toString();
    }

    /**
     * 设置上下文对象
     *
     * @param context 上下文对象
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * 获取上下文对象
     *
     * @return 上下文对象
     */
    public final Context getContext() {
        return context;
    }

    /**
     * 设置Lua自定义脚本所在目录
     *
     * @param path 路径，即目录
     */
    public final void setLuaPath(String path) {
        luaPath = path;
    }

    /**
     * 设置Lua自定义脚本文件
     *
     * @param file 脚本文件名或其全路径
     */
    public final void setLuaFile(String file) {
        luaFile = file;
    }

    /**
     * 获取Lua自定义脚本文件
     *
     * @return Lua脚本文件名或其全路径
     */
    public final String getLuaFile() {
        return luaFile;
    }

    /**
     * 设置开发者秘钥<br>
     * 如果要使用内部功能，需要设置正确的秘钥。
     *
     * @param key 开发者秘钥
     */
    public final void setPartnerKey(String key) {
        // Only this exact string turns profiling on. The context must be set beforehand to get a
        // log file in the external cache directory and start Logger; without a context, the output
        // path stays empty.
        if (TextUtils.equals(key, "PARTNER_KEY_PLACEHOLDER")) {
            profEnabled = true;
            if (context == null) {
                logOutput = "";
            } else {
                logOutput = Util.getExternalCacheDir(context) + File.separator + "aiengine.log";
                Logger.debugEnabled = true;
                Logger.init(context, "android.log");
            }
        } else {
            // Any other key, including null, undoes an earlier match by restoring the debug flag.
            profEnabled = EngineFlags.debugMode;
        }
    }

    /**
     * 不能连接到云端识别引擎
     */
    public final void disableCloud() {
        cloudEnabled = false;
    }

    /**
     * 获取VAD对象<br>
     * 此对象包含VAD库版本信息，VAD配置参数等。
     *
     * @return VAD对象
     */
    public final VadEngine getVadEngine() {
        return vadEngine;
    }

    /**
     * 设置VAD模式
     *
     * @param mode VAD模式
     * @see : {@link #setVadModel(String)}
     * @see : {@link #setVadParam(String)}
     */
    public final void setVadMode(int mode) {
        // Like the other VAD setters, this does nothing when the VAD library failed to initialise
        // or VAD was not requested.
        if (vadEngine != null) {
            vadEngine.setMode(mode);
        }
    }

    /**
     * 设置模型文件路径
     *
     * @param model 模型文件全路径
     */
    public final void setVadModel(String model) {
        if (vadEngine != null) {
            vadEngine.setModel(model);
        }
    }

    /**
     * 设置VAD参数
     *
     * @param param VAD配置参数，json格式
     */
    public final void setVadParam(String param) {
        if (vadEngine != null) {
            vadEngine.setParam(param);
        }
    }

    /**
     * 设置本地算法库配置
     *
     * @param nativeConfig 本地算法库配置对象
     */
    public final void setNativeConfig(JsonConvertible nativeConfig) {
        this.nativeConfig = nativeConfig;
    }

    /**
     * 设置连接服务器的超时时间
     *
     * @param timeout 连接超时时间
     */
    public final void setConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    /**
     * 设置服务器端超时时间
     *
     * @param timeout 服务器超时时间
     */
    public final void setServerTimeout(int timeout) {
        serverTimeout = timeout;
    }

    /**
     * 从开发者平台申请得到的appkey
     *
     * @param appKey 跟applicaton id想对应的唯一值
     */
    public final void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * 从开发者平台申请得到的secretKey
     *
     * @param key 秘钥传递的key
     */
    public final void setSecretKey(String key) {
        this.secretKey = key;
    }

    public final ProvisionHelper getProvisionHelper() {
        return provisionHelper;
    }

    /**
     * 设备的序列号，如果申请了动态的appkey，则必须要传递唯一的序列号
     *
     * @param serialNum 序列号
     */
    public final void setSerialNumber(String serialNum) {
        this.serialNumber = serialNum;
    }

    /**
     * 启动／关闭VAD检测
     *
     * @param state : true表示开启VAD检测；false表示关闭VAD检测
     */
    public final void setVadEnabled(boolean state) {
        if (vadEngine != null) {
            vadEngine.setEnabled(state ? 1 : 0);
        }
    }

    /**
     * VAD当前是否处于开启还是关闭状态
     *
     * @return true 开启；false 关闭状态
     */
    public final boolean isVadActive() {
        // The VAD counts as active only when its state is exactly 1; a missing VAD engine gives
        // false.
        if (vadEngine != null && vadEngine.getState() == 1) {
            return true;
        }
        return false;
    }

    public final String getServerList() {
        return serverList;
    }

    /**
     * 设置服务器列表，连接串
     *
     * @param serverList 服务端信息
     */
    public final void setServerList(String serverList) {
        this.serverList = serverList;
    }

    /**
     * 服务器对应的IP地址和port
     *
     * @param defaultIps IP地址信息
     */
    public final void setDefaultIps(String[][] defaultIps) {
        this.defaultIps = defaultIps;
    }

    public final void setUploadEnabled(boolean enabled) {
        this.uploadEnabled = enabled;
    }

    public final void setWakeupEnabled(boolean enabled) {
        this.wakeupEnabled = enabled;
    }

    public final void setTmpDir(String dir) {
        this.tmpDir = dir;
    }

    public final void setLogServer(String server) {
        this.logServer = server;
    }

    public final void setQueueSize(int size) {
        this.queueSize = size;
    }

    public final void setTmpdirMaxSize(int maxSize) {
        this.tmpdirMaxSize = maxSize;
    }

    public final void setUploadInterval(int interval) {
        this.uploadInterval = interval;
    }

    public final void setExtraArgs(String[] args) {
        extraArgs = args;
    }

    public final String[] getExtraArgs() {
        return extraArgs;
    }

    public final void setCustomParams(Map<String, String> params) {
        customParams = params;
    }

    public final Map<String, String> getCustomParams() {
        return customParams;
    }

    public final void setExtraInfo(String extra) {
        this.extraInfo = extra;
    }

    public final String getExtraInfo() {
        return extraInfo;
    }

    public final void setProvisionDir(String dir) {
        this.provisionDir = dir;
    }

    public final String getProvisionDir() {
        return provisionDir;
    }
}
