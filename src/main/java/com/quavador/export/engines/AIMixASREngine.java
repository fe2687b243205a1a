/*
 * Wraps a SpeechEngine that mixes local and cloud recognition, collecting settings into a local
 * and a cloud EngineConfig, a LocalAsrParams and a CloudDialogParams, or passing them straight to
 * the engine. init copies credentials and the upload flag into both configs, turns the net, cmdNet
 * and res file names into paths inside a RecognizeParams, and hands both configs to the engine
 * with a ListenerBridge. start then passes the two parameter objects for one session. Values held
 * only in fields here (dbAble, uploadEnable, the file names and their absolute-path flags) are
 * read only by init, so their setters must come before it. The inner ListenerBridge maps engine
 * callbacks onto AIASRListener methods and clears the running flag on errors and on results marked
 * last.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.IMergeRule;
import com.quavador.cloud.CloudDialogParams;
import com.quavador.cloud.LocalAsrParams;
import com.quavador.common.AIConstant;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.params.RecognizeParams;
import com.quavador.speech.EngineListener;
import com.quavador.speech.SpeechEngine;

import java.io.File;

/**
 * AIMixASREngine用来实现混合识别的内容，在该类中的方法实现了ASR识别
 * 以及相关的VAD功能。AIMixASREngine的实现封装了使用者在集成SDK时的
 * 大部分细节，使用者只要调用封装好的api，就可以完成识别功能。
 */
public class AIMixASREngine {


    /**
     * 本地流程配置
     */
    private EngineConfig localConfig;

    /**
     * 云端流程配置
     */
    private EngineConfig cloudConfig;

    /**
     * 引擎类
     */
    private SpeechEngine speechEngine;

    /**
     * 产品密钥
     */
    private String dbAble;

    /**
     * 是否开启数据上传
     */
    private boolean uploadEnable = false;

    /**
     * 该变量用来记录一次识别是否正在运行
     */
    boolean running;

    public static final String TAG = "AIMixASREngine";

    /**
     * Local per-session options; setters write here and the object is handed to speechEngine.start
     * on every start call.
     */
    private LocalAsrParams localParams;
    /**
     * Cloud per-session options, handed to speechEngine.start together with localParams.
     */
    private CloudDialogParams cloudParams;

    /** net文件名 */
    private String netBinFile;

    /** cmdNet文件名 */
    private String cmdNetBinFile;

    /** res文件名 */
    private String resBinFile;

    /** netBinFile是否为绝对路径 */
    private boolean netBinFlag;

    /** cmdNet是否为绝对路径 */
    private boolean cmdNetBinFlag;

    /**
     * speechEngine is assigned here and never reassigned in this class, so setters that call it
     * directly can run before init.
     */
    private AIMixASREngine() {
        this.localConfig = new EngineConfig(true);
        this.cloudConfig = new EngineConfig(true);
        cloudParams = new CloudDialogParams();
        localParams = new LocalAsrParams();
        speechEngine = new SpeechEngine();
    }

    /**
     * 获取AIMixASREngine实例
     *
     * @return AIMixASREngine实例
     */
    @Deprecated
    public static AIMixASREngine getInstance() {
        // Returns a new, independent engine on every call, exactly like createInstance; nothing is
        // shared between calls.
        return new AIMixASREngine();
    }

    /**
     * The constructor is private, so this factory is the way to build an engine; each call creates
     * its own configs, params and SpeechEngine.
     */
    public static AIMixASREngine createInstance() {
        return new AIMixASREngine();
    }

    /**
     * 初始化引擎
     */
    public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
        // cloud ASR
        cloudConfig.setContext(context);
        // Both configs get the same credentials; dbAble is read from the field at this point, so
        // setDBable has no effect on either config unless called before init.
        cloudConfig.setAppKey(appKey);
        cloudConfig.setSecretKey(secretKey);
        cloudConfig.setPartnerKey(dbAble);
        // Installs the built-in websocket list only when no server list was set, which
        // TextUtils.isEmpty treats the same for null and empty.
        if (TextUtils.isEmpty(cloudConfig.getServerList())) {
            cloudConfig.setServerList("ws://asr.example:1028,ws://asr.example:80");
        }

        // local ASR 
        localConfig.setContext(context);
        localConfig.setAppKey(appKey);
        localConfig.setSecretKey(secretKey);
        localConfig.setPartnerKey(dbAble);
        // uploadEnable reaches the configs only here; calling setUploadEnable after init changes
        // just the field.
        localConfig.setUploadEnabled(uploadEnable);
        cloudConfig.setUploadEnabled(uploadEnable);

        // extraArgs stays null if the net or res name is missing, and it is never set when a
        // provision directory is in use.
        String[] extraArgs = null;
        RecognizeParams params = new RecognizeParams();
        // With no resource storage path set, the engine gets its resource names as extra args and
        // finds the files under the app resource directory. Otherwise every file is resolved under
        // the provision directory and no extra args are set, so setResStoragePath must be called
        // before init. A net or cmdNet file flagged as an absolute path is used as given.
        if (localConfig.getProvisionDir().equals("")) {
            // A net name is required here even if a cmdNet name is set; with no net name the error
            // is logged and extraArgs stays null.
            if (!TextUtils.isEmpty(netBinFile) && !TextUtils.isEmpty(resBinFile)) {
                // 只有非绝对路径的net/cmdNet资源与res资源一起作为额外参数
                if((!netBinFlag && !TextUtils.isEmpty(netBinFile)) || (!cmdNetBinFlag && !TextUtils.isEmpty(cmdNetBinFile))) {
                    if(!netBinFlag && !TextUtils.isEmpty(netBinFile)){
                        if(!cmdNetBinFlag && !TextUtils.isEmpty(cmdNetBinFile)) {
                            extraArgs = new String[]{netBinFile, cmdNetBinFile, resBinFile};
                        }else {
                            extraArgs = new String[]{netBinFile, resBinFile};
                        }
                    }else {
                        // Reached only when the net file is flagged absolute and a relative cmdNet
                        // name is set, so only the cmdNet name joins the res name.
                        extraArgs = new String[]{cmdNetBinFile, resBinFile};
                    }
                }else {
                    // Net flagged absolute and cmdNet either absolute or unset: only the res name
                    // is passed as an extra arg.
                    extraArgs = new String[]{resBinFile};
                }
            } else {
                // Only logs; init goes on, sets a null extraArgs and still builds the res path
                // below.
                Logger.error("VoiceKit Error", "asr res/net bin file name not set!");
            }

            localConfig.setExtraArgs(extraArgs);
            // The cmdNet path is set only inside this check, so a cmdNet name without a net name
            // never gets a path.
            if(!TextUtils.isEmpty(netBinFile)) {
                params.setNetBinPath(netBinFlag ? netBinFile : Util.getResourceDir(context) + File.separator + netBinFile);
                if(!TextUtils.isEmpty(cmdNetBinFile)) {
                    params.setCmdNetBinPath(cmdNetBinFlag ? cmdNetBinFile : Util.getResourceDir(context) + File.separator + cmdNetBinFile);
                }
            }
            // The res file has no absolute-path option and its path is set unconditionally, always
            // under the app resource directory.
            params.setResBinPath(Util.getResourceDir(context) + File.separator + resBinFile);
        } else {
            if(!TextUtils.isEmpty(netBinFile)) {
                // Same rules as the branch above but rooted at the provision directory, and
                // setExtraArgs is not called here.
                params.setNetBinPath(netBinFlag ? netBinFile : localConfig.getProvisionDir() + File.separator + netBinFile);
                if(!TextUtils.isEmpty(cmdNetBinFile)) {
                    params.setCmdNetBinPath(cmdNetBinFlag ? cmdNetBinFile : localConfig.getProvisionDir() + File.separator + cmdNetBinFile);
                }
            }
            params.setResBinPath(localConfig.getProvisionDir() + File.separator + resBinFile);
        }

        // Attached after every path is set; the engine receives it inside localConfig at init.
        localConfig.setNativeConfig(params);
        // The local config is passed before the cloud config; the bridge wraps the listener given
        // to init.
        speechEngine.init(new ListenerBridge(listener), localConfig, cloudConfig);
    }

    /**
     * 设置语音识别过程的监听器
     *
     */
    public void setListener(AIASRListener listener) {
        // Replaces the engine listener with a fresh bridge; like the one from init it clears
        // running on this same instance.
        speechEngine.setListener(new ListenerBridge(listener));
    }

    /**
     * 启动识别
     */
    public void start() {
        // running is set before the null check, so it stays true until cancel, destroy, an error
        // or a result marked last clears it.
        running = true;
        if (speechEngine != null) {
            speechEngine.start(localParams, cloudParams);
        } else {
            Logger.warn(TAG, "AIMixASREngine start failed ,please call start() method after callback method onInit() is called and status is 0 ");
        }
    }

    /**
     * 不使用录音机直接录音时使用此方法送入语音数据
     *
     * @param data 语音数据
     */
    public void feedData(byte[] data) {

        if (speechEngine != null) {
            speechEngine.feedAudio(data);
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (speechEngine != null) {
            // Unlike cancel, stopRecording leaves running untouched; the flag drops only when the
            // bridge later sees an error or a last result.
            speechEngine.stop();
        }
    }

    /**
     * 取消当前的识别
     */
    public void cancel() {
        Logger.debug(TAG, "cancel()");
        // running is cleared before the engine is told, and ListenerBridge.onCancel forwards
        // nothing, so the listener gets no cancel callback.
        running = false;
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        // The engine is released but kept in the field; only the file names and absolute-path
        // flags are reset, so a later init on this instance needs setNetBin, setCmdNetBin and
        // setResBin again while every other setting is kept.
        running = false;
        if (speechEngine != null) {
            speechEngine.release();
        }

        netBinFile = null;
        cmdNetBinFile = null;
        resBinFile = null;
        netBinFlag = false;
        cmdNetBinFlag = false;
    }

    /**
     * 设置资源路径下的.lua的文件名称
     *
     * @param resName lua脚本名称
     */
    public void setLuaResName(String resName) {
        // One lua name serves both the local and the cloud config.
        cloudConfig.setLuaFile(resName);
        localConfig.setLuaFile(resName);
    }

    /**
     * 设置本地语法资源net.bin
     *
     * @param netBin net.bin文件名
     */
    public void setNetBin(final String netBin) {
        // The short form treats the name as relative, to be joined to the resource or provision
        // directory at init.
        setNetBin(netBin, false);
    }

    /**
     * 设置语法资源
     *
     * @param netBin netbin
     * @param isAbsolutePath netbin是否为绝对路径
     */
    public void setNetBin(final String netBin, boolean isAbsolutePath) {
        // Only stored; turned into a path, and possibly an extra arg, at the next init.
        netBinFile = netBin;
        netBinFlag = isAbsolutePath;
    }

    /**
     * 设置本地命令词语法资源net.bin
     *
     * @param netBin 命令词net.bin文件名
     */
    public void setCmdNetBin(final String netBin) {
        setCmdNetBin(netBin, false);
    }

    /**
     * 设置命令词语法资源
     *
     * @param netBin netbin
     * @param isAbsolutePath 资源是否为绝对路径
     */
    public void setCmdNetBin(final String netBin, boolean isAbsolutePath) {
        // Only stored; it takes effect at init and only when a net name is also set.
        cmdNetBinFile = netBin;
        cmdNetBinFlag = isAbsolutePath;
    }

    /**
     * 设置本地语法资源res.bin
     *
     * @param resBin res.bin文件名
     */
    public void setResBin(final String resBin) {
        // The res name is always joined to a directory at init, as it has no absolute-path form.
        this.resBinFile = resBin;
    }

    /**
     * 设置是否使用云端
     *
     * @param useCloud 是否使用云端
     */
    public void setUseCloud(boolean useCloud) {
        // Goes straight to the engine, so it takes effect before or after init.
        speechEngine.setCloudEnabled(useCloud);
    }

    /**
     * 设置云端服务的地址和端口
     *
     * @param address 服务器列表，支持多个服务地址，使用"，"进行分割
     */
    public void setServer(final String address) {
        // Called before init, this keeps init from installing its default server list.
        cloudConfig.setServerList(address);
    }

    /**
     * 云端默认域名ip数组
     *
     * @param ips
     *          二维数组，格式如[ip:port],[["192.168.1.1","8000"],["192.168.1.2","8000"]]
     */
    public void setDefaultIp(String[][] ips){
        cloudConfig.setDefaultIps(ips);
    }

    /**
     * 设置http数据传输超时时间
     *
     * @param timeout http数据传输超时时间
     */
    public void setHttpTransferTimeout(int timeout) {
        cloudConfig.setServerTimeout(timeout);
    }

    /**
     * 设置等待云端结果的超时时间
     *
     * @param timeout  等待云端结果的超时时间
     */
    public void setWaitCloudTimeout(long timeout){
        // Unlike the other timeouts here, this one goes to the engine, not to cloudConfig.
        speechEngine.setCloudWaitTimeout(timeout);
    }

    /**
     * 设置云端服务连接超时时间
     *
     * @param timeout  云端服务连接超时时间
     */
    public void setServerConnectTimeout(int timeout) {
        cloudConfig.setConnectTimeout(timeout);
    }

    /**
     * 设置产品密钥dbAble
     *
     * @param dbAble 产品密钥
     */
    public void setDBable(final String dbAble) {
        // Only stored; init copies it into both configs as the partner key, so it must be called
        // before init.
        this.dbAble = dbAble;
    }

    /**
     * 设置coreType
     *
     * @param coreType coreType
     */
    public void setCoreType(final String coreType) {
        cloudParams.setCoreType(coreType);
    }

    /**
     * 设置ContextID
     *
     * @param contextID contextID
     */
    public void setCloudContextId(final String contextID) {
        cloudParams.setContextId(contextID);
    }

    /**
     * 设置prevDomain，用以维持会话状态，该值由上次NLU返回的domain决定。
     *
     * @param prevDomain prevDomain
     */
    public void setPrevDomain(final String prevDomain) {
        cloudParams.setPrevDomain(prevDomain);
    }

    /**
     * 设置lastServiceType，用以维持会话状态，由设备上次响应的最后一个服务类型确定。
     *
     * @param lastServiceType lastServiceType
     */
    public void setLastServiceType(final String lastServiceType) {
        cloudParams.setLastServiceType(lastServiceType);
    }

    /**
     * 设置此次会话可能涉及使用的domain列表
     *
     * @param domain domain
     */
    public void setDomain(final String domain) {
        cloudParams.setDomain(domain);
    }

    /**
     * 设置此次会话可能涉及使用的dlg domain列表
     *
     * @param domain domain
     */
    public void setDlgDomain(final String domain) {
        cloudParams.setDlgDomain(domain);
    }

    /**
     * 设置返回json数据中n_best值，表示多候选
     *
     * @param nbest nbest
     */
    public void setNBest(final int nbest) {
        // The same candidate count goes to both the local and the cloud params.
        localParams.setNbest(nbest);
        cloudParams.setNbest(nbest);
    }

    /**
     * 唤醒设备时调用，传入当前时间
     */
    public void notifyWakeup() {
        // Stores wall-clock milliseconds in the local params only, the same unit as the ms
        // threshold in setOneShotIntervalTimeThreshold.
        localParams.setWakeupTimestamp(System.currentTimeMillis());
    }

    /**
     * 设置One Shot的判断时间
     */
    public void setOneShotIntervalTimeThreshold(int ms) {
        localParams.setOneShotIntervalTimeThreshold(ms);
    }

    /**
     * 是否启用One Shot功能
     */
    public void setUseOneShotFunction(boolean yon) {
        localParams.setUseOneShotFunction(yon);
    }

    /**
     * 设置Athena阈值
     *
     * @param threshold
     */
    public void setAthThreshold(float threshold) {
        // Passed to the engine's local threshold; the LTH value below goes to its domain-match
        // threshold.
        speechEngine.setLocalThreshold(threshold);
    }

    /**
     * 设置LTH阈值
     *
     * @param threshold
     */
    public void setLthThreshold(float threshold) {
        speechEngine.setDomainMatchThreshold(threshold);
    }

    /**
     * 设置是否本地偏好
     *
     * @param isLocalPrefer
     */
    public void setIsRelyOnLocalConf(boolean isLocalPrefer) {
        speechEngine.setLocalPrefer(isLocalPrefer);
    }

    /**
     * 设置是否云偏好
     *
     * @param isCloudPrefer
     */
    public void setIsPreferCloud(boolean isCloudPrefer) {
        speechEngine.setCloudPrefer(isCloudPrefer);
    }

    /**
     * 调试接口, 录音保留的路径
     *
     * @param path
     */
    public void setSaveWavePath(String path) {
        // The save path is stored through the local config's VAD parameter setter; the cloud
        // config is not changed.
        localConfig.setVadParam(path);
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(String userId) {
        localParams.setUserId(userId);
        cloudParams.setUserId(userId);
    }

    /**
     * The mode is stored as the cloud split mode only.
     */
    public void setRTMode(int mode) {
        cloudParams.setSplitMode(mode);
    }

    /**
     * 设置用户环境
     *
     * @param env
     */
    public void setEnv(String env) {
        cloudParams.setEnv(env);
    }

    /**
     * 是否启用VAD
     *
     * @param val
     */
    public void setVadEnable(boolean val) {
        // Sets the local config and local params only; cloud VAD is switched by setCloudVadEnable.
        localConfig.setVadEnabled(val);
        localParams.setVadEnabled(val);
    }

    /**
     * 是否开启云端断句
     *
     * @param val
     */
    public void setCloudVadEnable(boolean val) {
        cloudConfig.setVadEnabled(val);
        cloudParams.setVadEnabled(val);
    }

    /**
     * 是否启用音量
     *
     * @param yon
     */
    @Deprecated
    public void setVolEnable(boolean yon) {
        localParams.setVolEnabled(yon);
    }

    /**
     * 无语音超时时间, 单位ms
     *
     * @param timeoutMs
     */
    public void setNoSpeechTimeOut(int timeoutMs) {
        // Milliseconds here, while setMaxSpeechTimeS below takes seconds.
        localParams.setNoSpeechTimeout(timeoutMs);
    }

    /**
     * 单次录音最长时间
     *
     * @param seconds
     */
    public void setMaxSpeechTimeS(int seconds) {
        localParams.setMaxSpeechTime(seconds);
    }

    /**
     * 设置采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // Sets the local config's VAD engine and the local params; the cloud side gets no sample
        // rate from this method.
        localConfig.getVadEngine().setSampleRate(sampleRate);
        localParams.setSampleRate(sampleRate);
    }

    /**
     * 设置当前调用会用到的res名称
     *
     * @param res res名称
     */
    public void setRes(final String res) {
        // The same res name goes to both parameter objects.
        localParams.setRes(res);
        cloudParams.setRes(res);
    }

    /**
     * 是否用xbnf识别
     *
     * @param val true ? xbnf : 普通解码
     */
    public void setUseXbnfRec(boolean val) {
        localParams.setUseXbnfRec(val);
    }

    /**
     * 设置vad的资源
     */
    public void setVadResource(String resourceName) {
        // One VAD model name for both configs.
        localConfig.setVadModel(resourceName);
        cloudConfig.setVadModel(resourceName);
    }

    /**
     * 设置vad尾点时长
     */
    public void setPauseTime(int tailPointLength) {
        // The tail length lands in four places: as VAD mode in both configs and as pause time in
        // both parameter objects.
        localConfig.setVadMode(tailPointLength);
        cloudConfig.setVadMode(tailPointLength);
        localParams.setPauseTime(tailPointLength);
        cloudParams.setPauseTime(tailPointLength);
    }

    /**
     * 是否使用Config
     *
     * @param val
     */
    public void setUseConf(boolean val) {
        localParams.setUseConf(val);
    }

    /**
     * 设置回声抵消资源的保存路径
     */
    public void setEchoWavePath(String path) {
        // The constant picks the target: both configs when true, only the local params when false.
        if (AIConstant.NEW_ECHO_ENABLE) {
            localConfig.setWavPath(path);
            cloudConfig.setWavPath(path);
        } else {
            localParams.setEchoWavePath(path);
        }
    }

    /**
     * 日志文件目录
     */
    public void setTmpDir(String path) {
        localConfig.setTmpDir(path);
        cloudConfig.setTmpDir(path);
    }

    /**
     * 日志文件目录允许的最大字节数
     */
    @Deprecated
    public void setTmpDirMaxSize(int bytes) {
        localConfig.setTmpdirMaxSize(bytes);
        cloudConfig.setTmpdirMaxSize(bytes);
    }

    /**
     * 是否允许联网上传数据
     */
    public void setUploadEnable(boolean enable) {
        // Only stored; init copies it into both configs, so it must be called before init.
        uploadEnable = enable;
    }

    /**
     * 设置上传服务器地址
     */
    public void setUploadServer(String url) {
        // One upload server for both configs.
        localConfig.setLogServer(url);
        cloudConfig.setLogServer(url);
    }

    /**
     * 设置上传数据的时间间隔
     */
    @Deprecated
    public void setUploadInterval(int minutes) {
        localConfig.setUploadInterval(minutes);
        cloudConfig.setUploadInterval(minutes);
    }

    /**
     * 该方法不再生效
     */
    public void setDeviceId(String deviceId) {
    }

    /**
     * 是否使用拼音
     */
    public void setUsePinyin(boolean usePinyin) {
        // Sets pinyin use on both parameter objects.
        localParams.setUsePinyin(usePinyin);
        cloudParams.setUsePinyin(usePinyin);
    }

    public void setUseForceout(boolean val) {
        localParams.setUseForceout(val);
    }

    public void setLocalBetterDomains(String[] domains) {
        // Forwarded to the engine together with the cloud-domain list and domain mapping below.
        speechEngine.setLocalDomains(domains);
    }

    public void setCloudNotGoodAtDomains(String[] domains) {
        speechEngine.setCloudDomains(domains);
    }

    public void putCloudLocalDomainMap(String cloudDomain, String localDomain) {
        speechEngine.putDomainMapping(cloudDomain, localDomain);
    }

    /**
     * 是否有识别正在运行
     */
    public boolean isBusy() {
        // Reports the flag kept by start, cancel, destroy and ListenerBridge, not a query to the
        // engine.
        return running;
    }

    public void setUseCustomFeed(boolean yon) {
        // Sets the custom-feed flag in the local params only.
        localParams.setUseCustomFeed(yon);
    }

    /**
     * 注册融合规则
     *
     * @param rule
     */
    public void setMergeRule(IMergeRule rule) {
        speechEngine.setMergeRule(rule);
    }

    /**
     * 设置本地识别的contextId，string格式。
     *
     * @param id
     */
    public void setContextId(String id) {
        // local
        localParams.setContextId(id);
    }

    /**
     * 设置唤醒词
     *
     * @param wakeupWord
     */
    public void setWakeupWord(String wakeupWord) {
        // Wake word settings here and below are set on the cloud params only.
        cloudParams.setWakeupWord(wakeupWord);
    }

    /**
     * 设置默认唤醒词
     *
     * @param wakeupWordIds 唤醒词数组
     */
    public void setCommonWakeupWord(String[] wakeupWordIds){
        cloudParams.setCommonWakeupWord(wakeupWordIds);
    }

    /**
     * 设置唤醒词拼音，需和唤醒词一一对应
     *
     * @param wakeupWordPinyin 唤醒词拼音
     */
    public void setCommonWakeupWordPinyin(String[] wakeupWordPinyin){
        cloudParams.setCommonWakeupWordPinyin(wakeupWordPinyin);
    }

    /**
     * 设置自定义唤醒词
     *
     * @param wakeupWordIds 唤醒词数组
     */
    public void setCustomWakeupWord(String[] wakeupWordIds) {
        cloudParams.setCustomWakeupWord(wakeupWordIds);
    }

    /**
     * 设置自定义唤醒词拼音，需和唤醒词一一对应
     *
     * @param wakeupWordPinyin 唤醒词拼音
     */
    public void setCustomWakeupWordPinyin(String[] wakeupWordPinyin) {
        cloudParams.setCustomWakeupWordPinyin(wakeupWordPinyin);
    }

    /**
     * 设置版本
     *
     * @param version 版本
     */
    public void setVersion(final String version) {
        cloudParams.setVersion(version);
    }

    /**
     * 设置lbs地理位置信息
     *
     * @param lbsInfo lbs地理位置信息
     */
    public void setLbsCity(final String lbsInfo) {
        cloudParams.setLbsCity(lbsInfo);
    }

    /**
     * 设置资源落点目录
     */
    public void setResStoragePath(String path) {
        // Must be called before init, which chooses between the resource-directory and
        // provision-directory path rules by whether this is empty.
        localConfig.setProvisionDir(path);
        cloudConfig.setProvisionDir(path);
    }

    public void setUseIndividualThread(final boolean use) {
        // Not actually used
    }

    public void setNetWorkState(String netState) {
        if (speechEngine != null) {
            // Forwarded to the engine after a null check.
            speechEngine.setNetwork(netState);
        }
    }

    /**
     * 通知对引擎事件的监听
     */
    final class ListenerBridge implements EngineListener {
        /**
         * May be null; each callback checks it before forwarding.
         */
        private AIASRListener listener;

        public ListenerBridge(AIASRListener lis) {
            this.listener = lis;
        }

        @Override
        public final void onError(final AIError error) {
            // running is cleared before the listener is called, so isBusy already returns false
            // inside onError.
            AIMixASREngine.this.running = false;
            if (this.listener != null) {
                this.listener.onError(error);
            }
        }

        @Override
        public final void onProgress(int state) {
            if (this.listener != null) {
                // The engine's progress state is passed on as the init status, where 0 means
                // success per AIASRListener.
                this.listener.onInit(state);
            }
        }

        @Override
        public final void onResult(AIResult engineResult) {
            // Only a result marked last ends the session; partial results leave running true.
            if (engineResult.last) {
                AIMixASREngine.this.running = false;
            }
            if (this.listener != null) {
                this.listener.onResults(engineResult);
            }
        }

        @Override
        public final void onReady() {
            // The engine's onReady is reported as onBeginningOfSpeech, while onBegin below is
            // reported as onReadyForSpeech.
            if (this.listener != null) {
                this.listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onAudioData(byte[] data) {
            if (this.listener != null) {
                this.listener.onBufferReceived(data);
            }
        }

        @Override
        public final void onStop() {
            // The engine's stop event is reported as end of speech; running is not changed here.
            if (this.listener != null) {
                this.listener.onEndOfSpeech();
            }
        }

        /**
         * Nothing is forwarded; cancel itself clears running.
         */
        @Override
        public final void onCancel() {
        }

        @Override
        public final void onBegin() {
            if (this.listener != null) {
                this.listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onVolumeChanged(float translatedVolume) {
            if (listener != null) {
                this.listener.onRmsChanged(translatedVolume);
            }
        }

        @Override
        public final void onEnd() {
            // The engine's end event is reported as the recorder being released.
            if (this.listener != null) {
                this.listener.onRecorderReleased();
            }
        }

        @Override
        public final void onRelease() {
            if (listener != null) {
                // The engine's release event is reported as a fall back from One Shot to normal
                // recognition.
                this.listener.onNotOneShot();
            }
        }
    }

}
