/*
 * Wraps a native recognition engine in a message-driven state machine. Public calls (init, start,
 * stop, cancel, release, feed, setNetwork) and callbacks from the recorder, the VAD, the wakeup
 * parsers and the timers are posted as EngineEvent messages to engineHandler. That handler runs on
 * the shared SdkHandlerThread looper and is where state moves between IDLE, NEWED, RUNNING and
 * STOPPED. Listener notifications go the other way, as CallbackEvent messages on callbackHandler,
 * which is bound to the context's main looper. Native results enter through run(), which routes
 * each one by the params name stored for its recordId when startRecognition returned. init must
 * run first, because it builds both handlers and posts MSG_NEW.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AsrResultHandler;
import com.quavador.DeviceInfo;
import com.quavador.EngineConfig;
import com.quavador.WakeupHandler;
import com.quavador.WakeupResultParser;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.SdkHandlerThread;
import com.quavador.common.UploadUtil;
import com.quavador.common.Util;
import com.quavador.recorder.AudioFeeder;
import com.quavador.recorder.AudioRecorder;
import com.quavador.recorder.AudioRecorderFactory;
import com.quavador.recorder.AudioSink;
import com.quavador.vad.VadListener;
import com.quavador.vad.WakeupFilter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented interfaces make this object the callback target for the native engine, the
 * recorder and the VAD and wakeup parsers. The callback methods below only post messages, so all
 * state changes happen one at a time on the engine looper, whatever thread the callback came from.
 */
public final class SpeechEngine2 implements AIEngine.aiengine_callback, AudioSink, VadListener,
        WakeupHandler.WakeupListener, WakeupResultParser.WakeupCallback {
    /**
     * Values for the engine-thread state and for callbackState. callbackState only uses
     * STATE_RUNNING and STATE_CANCELED, which callbackHandler checks to decide whether to deliver
     * anything.
     */
    public enum EngineState {
        STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR,
        STATE_CANCELED
    }
    /**
     * Each code is used as Message.what on callbackHandler, and that handler maps each event onto
     * one listener method. Two names do not match their targets: MSG_WAKEUP_STOPPED calls onCancel
     * and MSG_NOT_ONE_SHOT calls onRelease.
     */
    public enum CallbackEvent {
        MSG_INIT(1),
        MSG_BEGINNING_OF_SPEECH(2),
        MSG_END_OF_SPEECH(3),
        MSG_BUFFER_RECEIVED(4),
        MSG_RECORED_RELEASED(5),
        MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7),
        MSG_RESULTS(8),
        MSG_RMS_CHANGED(9),
        MSG_RECORED_STOPPED(10),
        MSG_WAKEUP_STOPPED(11),
        MSG_NOT_ONE_SHOT(12);

        private int code;
        CallbackEvent(int code) { this.code = code; }

        public int getCode(){return code;}

        /**
         * Linear scan over values(); an unknown code yields null. callbackHandler switches on the
         * result directly, so only codes posted through sendCallbackEvent should reach it.
         */
        public static CallbackEvent fromCode(int code) {
            for (CallbackEvent e : CallbackEvent.values()) {
                if (code == e.code) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * code is the Message.what on engineHandler. commandFlag is 1 for the commands posted by init,
     * start, cancel, stop and release, and -1 for the others. The reset loops remove only the -1
     * events, so a queued command survives a cancel, an error or a final result. MSG_SET_NETWORK
     * is flagged -1, so a still-queued option is also removed by those loops.
     */
    public enum EngineEvent {
        MSG_NEW(1, 1),
        MSG_START(2,1),
        MSG_CANCEL(3,1),
        MSG_STOP(4,1),
        MSG_RELEASE(5,1),
        MSG_RECORDER_STOPPED(6,-1),
        MSG_RECORDER_RELEASED(7,-1),
        MSG_VAD_START(9,-1),
        MSG_VAD_END(10,-1),
        MSG_VOLUME_CHANGED(11,-1),
        MSG_ERROR(12,-1),
        MSG_AIENGINE_RESULT(13,-1),
        MSG_RECORDER_START(14,-1),
        MSG_RECORDER_RECEIVE_DATA(15,-1),
        MSG_WAKEUP_RESULT(16,-1),
        MSG_WAKEUP_VAD_START(17,-1),
        MSG_WAKEUP_VAD_END(18,-1),
        MSG_WAKEUP_REC_VAD_START(19,-1),
        MSG_WAKEUP_REC_VAD_END(20,-1),
        MSG_WAKEUP_REC_RESULT(21,-1),
        MSG_SET_NETWORK(22,-1);

        private int code;
        private int commandFlag;
        EngineEvent(int code, int commandFlag) {
            this.code = code;
            this.commandFlag = commandFlag;
        }

        public int getCode() {
            return code;
        }

        public int getCommandFlag() {
            return commandFlag;
        }

        /**
         * Same linear lookup as CallbackEvent.fromCode. It returns null for a code not listed
         * here, and engineHandler's switch relies on every posted code being listed.
         */
        public static EngineEvent fromCode(int code) {
            for (EngineEvent e : EngineEvent.values()) {
                if (code == e.code) {
                    return e;
                }
            }
            return null;
        }

    }
    /**
     * Taken from config.getContext() in init and set to null by MSG_RELEASE. Resource copying,
     * network quality and uploads all read it on the engine thread.
     */
    Context context;
    EngineConfig config;
    EngineListener listener;
    /**
     * Recorder created lazily on the first recorder-driven MSG_START. MSG_ERROR sets it to null,
     * so the next start builds a fresh one from the factory.
     */
    AudioRecorder audioStrategy;
    /**
     * Created in MSG_NEW and deleted and set to null in MSG_RELEASE. run() and the results it
     * produces depend on it having been started with startRecognition.
     */
    AIEngine engine;
    /**
     * Holds the clone passed to start() and is replaced only when MSG_START arrives in
     * STATE_NEWED. Most handlers and getSinkName dereference it without a null check, so they
     * assume a start has been accepted.
     */
    RecognizerConfig speechParams;

    /**
     * tag
     */
    String tag = "SpeechEngine";

    /**
     * looper
     */
    private Looper engineLooper;

    /**
     * handler
     */
    private Handler callbackHandler;
    /**
     * Every EngineEvent is handled on this handler, so state, pendingMessages and the timer fields
     * are changed there one message at a time. The exceptions are cancel() and the timer tasks,
     * which touch noSpeechTimeoutTask or post from other threads.
     */
    Handler engineHandler;

    /**
     * Each of these five helpers is built in init with this instance as its callback and set to
     * null by release() on the caller's thread. run() checks each one for null before use, so
     * native callbacks that arrive after release() are dropped.
     */
    private WakeupFilter filterChain;
    private DeviceInfo errorChecker;
    private WakeupResultParser wakeupParamsHandler;
    private AsrResultHandler wakeupDnnHandler;
    private WakeupHandler wakeupLocalAsrHandler;

    /**
     * Value returned by audioStrategy.start. Recorder start and stop events that carry a different
     * id belong to an earlier recording and are ignored.
     */
    long sessionId;
    /**
     * MSG_START messages whose params are not enabled and that arrive while STATE_STOPPED.
     * flushPendingMessages replays them, and MSG_RELEASE clears the queue and sets it to null.
     */
    Queue<Message> pendingMessages = new LinkedList<Message>();
    /**
     * Maps each recordId returned by startRecognition to the params name of that session, and
     * run() reads it from the native callback thread under the same lock. Clearing it on cancel,
     * error and one-shot rejection makes late results for old recordIds unknown, so run() drops
     * them. It is null after release, and then run() skips the lookup.
     */
    Map<String, String> recordIdQueryTypes = new HashMap<String, String>();
    EngineState state = EngineState.STATE_IDLE;
    /**
     * Gate for listener delivery, separate from the engine state: cancel() sets STATE_CANCELED at
     * once on the caller's thread, and start or init sets STATE_RUNNING again.
     */
    EngineState callbackState = EngineState.STATE_IDLE;

    /**
     * Posted 500 ms after a wakeup result that ends the session. cancel, release and the one-shot
     * rejection path remove it before it fires. It resets like MSG_CANCEL does, except that it
     * calls engine.stop instead of cancel and leaves recordIdQueryTypes untouched.
     */
    Runnable wakeupStopRunnable = new Runnable() {
            public final void run() {
                    /**
                     * stop audio recorder and cancel timer task.
                     */
                    if (maxSpeechTimeoutTask != null) {
                        maxSpeechTimeoutTask.cancel();
                    }
                    // The recorder is stopped only while it still reports recording for this sink.
                    // cancelNoSpeechTimer also clears the field, so a second reset does not cancel
                    // the timer again.
                    if (audioStrategy != null && audioStrategy.isRecording(SpeechEngine2.this)) {
                        Logger.info(tag, "detect recording , stop recorder!");
                        audioStrategy.stop(SpeechEngine2.this);
                        cancelNoSpeechTimer();
                    }

                    // stop rather than cancel, so the native side can finish the session it
                    // already has instead of discarding it.
                    if (engine != null) {
                        engine.stop();
                    }

                    /**
                     * clear pending messages in queue.
                     */
                    // The same reset loop as in the state handlers removes only events flagged -1.
                    for (EngineEvent e : EngineEvent.values()) {
                        if ((e.getCommandFlag() == -1) && (engineHandler.hasMessages(e.getCode()))) {
                            engineHandler.removeMessages(e.getCode());
                            Logger.info(tag, "clear message: " + e.name());
                        }
                    }
                    // Back to STATE_NEWED so the next MSG_START is accepted without a new MSG_NEW.
                    state = EngineState.STATE_NEWED;

                    // Sent after the state change, so a listener that calls start() from onCancel
                    // finds the engine ready for it.
                    sendCallbackEvent(CallbackEvent.MSG_WAKEUP_STOPPED, null);
            }
    };

    /**
     * Both timers post MSG_ERROR when they fire. The no-speech timer is armed when the recorder
     * starts, and the max-speech timer is re-armed on every speech start.
     */
    NoSpeechTimeoutTask noSpeechTimeoutTask = null;
    MaxSpeechTimeoutTask maxSpeechTimeoutTask = null;

    /**
     * Does nothing; until init runs, engineHandler is null and every public call below only logs
     * an error.
     */
    public SpeechEngine2() {}

    @Override
    public int run(byte[] recordIdBytes, int type, byte[] data, int size) {
        // Decoded with the platform charset. trim() removes every leading and trailing char at or
        // below a space, which also strips NUL padding from a fixed-size id buffer.
        String recordId = new String(recordIdBytes).trim();
        byte[] buffer = new byte[size];
        System.arraycopy(data, 0, buffer, 0, size);
        // Stays empty when the map is already null after release, and such results then fall
        // through to the generic branch below.
        String queryType = "";
        if (recordIdQueryTypes != null) {
            // Same lock that MSG_START and MSG_RECORDER_START hold across startRecognition and
            // put. A result for a new recordId that arrives on another thread therefore waits here
            // until its mapping exists.
            synchronized (recordIdQueryTypes) {
                queryType = recordIdQueryTypes.get(recordId);
                // An empty string or a null lookup both mean the recordId is unknown, for example
                // because a cancel or error has cleared the map. Only an error JSON is still
                // reported; everything else is dropped.
                if (TextUtils.isEmpty(queryType)) {
                    Logger.warn(tag, "recordid not found in recordId-queryType map, unknown type!");
                    if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                        String json = Util.newUTF8String(buffer);
                        if (errorChecker != null && DeviceInfo.isError(json)) {
                            sendEngineEvent(EngineEvent.MSG_ERROR, new AIError(Util.newUTF8String(buffer), recordId));
                            return -1;
                        }
                    }
                    return -1;
                }
            }
        }
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            String json = Util.newUTF8String(buffer);
            // 云端结果先交给预处理链，被消费的结果不再继续分发
            if (speechParams.isEnabled() && filterChain != null && filterChain.filter(json)) {
                return -1;
            }
            // Error detection runs only while errorChecker exists, between init and release(). A
            // detected error becomes MSG_ERROR carrying the recordId and is not routed further.
            if (errorChecker != null) {
                Logger.info(tag, "callback:" + new String(buffer).trim());
                if (DeviceInfo.isError(json)) {
                    sendEngineEvent(EngineEvent.MSG_ERROR, new AIError(Util.newUTF8String(buffer), recordId));
                    return -1;
                }
            }
            Logger.info(tag, "callback:" + new String(buffer).trim());
            // The three wakeup params names go to the parsers built in init, which report back
            // through this class's listener methods. Any other name is treated as an ordinary
            // recognition result.
            if (TextUtils.equals(queryType, "LocalWakeupParams")) {
                if (wakeupParamsHandler != null) {
                    wakeupParamsHandler.parseResult(json);
                }
            } else if (TextUtils.equals(queryType, "LocalWakeupLocalASRParams")) {
                if (wakeupLocalAsrHandler != null) {
                    wakeupLocalAsrHandler.handleResult(json);
                }
            } else if (TextUtils.equals(queryType, "LocalWakeupDnnParams")) {
                if (wakeupDnnHandler != null) {
                    wakeupDnnHandler.parseResult(json);
                }
            } else {
                // A result is marked last when its eof field parses to 1. For example, a JSON
                // result with eof 1 sets isLast, and MSG_AIENGINE_RESULT then ends the session.
                AIResult result = AIResult.bundleResults(type, recordId, buffer);
                result.setLast(new JSONResultParser(result.getResultObject().toString()).getEof() == 1);
                sendEngineEvent(EngineEvent.MSG_AIENGINE_RESULT, result);
            }
        }
        return 0;
    }

    /**
     * Must be called once before anything else. It sets callbackState to RUNNING, stores listener
     * and config, builds the result helpers, and creates engineHandler on the shared looper and
     * callbackHandler on the main looper. It then posts MSG_NEW, so engine creation happens later
     * on the engine thread and its outcome reaches the listener through onProgress.
     */
    public void init(EngineListener listener, EngineConfig config) {
        callbackState = EngineState.STATE_RUNNING;
        this.listener = listener;
        this.config = config;
        this.context = config.getContext();

        tag = tag + " " + toString();
        // A null context is only logged, and init continues; the callback looper further down is
        // still read from this context.
        if (context == null) {
            Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        /**
         * 构建预处理链
         */
        filterChain = new WakeupFilter(this);
        errorChecker = new DeviceInfo();
        wakeupParamsHandler = new WakeupResultParser(this);
        wakeupDnnHandler = new AsrResultHandler(this);
        wakeupLocalAsrHandler = new WakeupHandler(this);


        /**
         * 引擎线程运行状态机，通过消息队列控制状态转移
         */
        engineLooper = SdkHandlerThread.getInstance().getLooper();

        engineHandler = new Handler(engineLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineEvent event = EngineEvent.fromCode(msg.what);

                // Audio and volume events arrive at recording rate and are left out of the
                // per-event logging.
                if ((event != EngineEvent.MSG_RECORDER_RECEIVE_DATA)
                        && (event != EngineEvent.MSG_VOLUME_CHANGED)) {
                    Logger.info(tag, ">>>>>>Event: " + event.name());
                    Logger.info(tag, "[Current]:" + state.name());
                }
                switch (event) {
                    // Accepted only in STATE_IDLE. status starts at -1 and becomes 0 only if
                    // createEngine returns non-zero, in which case the state moves to NEWED. For
                    // example, a return of 0 leaves status -1 and the state IDLE, and the listener
                    // gets onProgress(-1).
                    case MSG_NEW:
                        if (state == EngineState.STATE_IDLE) {
                            int status = -1;
                            // The native wrapper is created before the config checks, so it exists
                            // even when config is null and MSG_INIT then reports -1.
                            engine = new AIEngine();

                            if (config != null) {
                                boolean resourceReady = true;
                                // A non-empty provision dir means the resources are read in place
                                // from that directory. With an empty dir, the extra files and the
                                // lua file are copied with Util.copyResource, and the lua path
                                // then points into Util.getResourceDir(context).
                                if (!config.getProvisionDir().equals("")) {
                                    config.setLuaPath(config.getProvisionDir() + File.separator
                                            + config.getLuaFile());

                                } else {
                                    String[] extraFiles = config.getExtraArgs();
                                    Map<String, String> extensionsExtraFileNameAndPath = config
                                            .getCustomParams();
                                    // Each extra file may have a path or suffix entry in the
                                    // custom params map keyed by its file name; a missing entry
                                    // passes null to copyResource.
                                    if (extraFiles != null && extraFiles.length > 0) {
                                        for (String fileName : extraFiles) {
                                            String pathAndSuffix = null;
                                            if (extensionsExtraFileNameAndPath != null) {
                                                pathAndSuffix = extensionsExtraFileNameAndPath
                                                        .get(fileName);
                                            }
                                            Util.copyResource(context, fileName, pathAndSuffix);
                                        }

                                    }
                                    Util.copyResource(context, config.getLuaFile());
                                    config.setLuaPath(Util.getResourceDir(context) + File.separator
                                            + config.getLuaFile());
                                }
                                // 本地vad资源
                                if (config.isVadActive()) {
                                    if (!config.getProvisionDir().equals("")) {
                                        config.getVadEngine().setResourcePath(
                                                config.getProvisionDir() + File.separator
                                                        + config.getVadEngine().getResourceName());
                                    } else {
                                        int ret = config.getVadEngine().prepareResource(context);
                                        if (ret == -1) {
                                            // Handled after this message, while the state is still
                                            // IDLE, so MSG_ERROR skips its reset branch and goes
                                            // straight to onError. The listener therefore sees
                                            // onProgress(-1) first, then this error.
                                            Message.obtain(
                                                    engineHandler,
                                                    EngineEvent.MSG_ERROR.getCode(),
                                                    new AIError(
                                                            70912,
                                                            "VAD\u8d44\u6e90\u51c6\u5907\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5b58\u653e\u5728assets\u76ee\u5f55\u4e0b"))
                                                    .sendToTarget();
                                            resourceReady = false;
                                        }
                                    }
                                }
                                // Echo config is prepared only when VAD preparation did not fail
                                // and AIConstant.NEW_ECHO_ENABLE is set. A copy result of -1 posts
                                // error 70919 and also blocks engine creation.
                                if (resourceReady && AIConstant.NEW_ECHO_ENABLE) {
                                    if (!config.getProvisionDir().equals("")) {
                                        config.setEchoCfgFile(config.getProvisionDir()
                                                + File.separator + AIConstant.ECHO_CFG_FILE);
                                    } else {
                                        int ret = config.copyEchoConfig(context);
                                        if (ret == -1) {
                                            Message.obtain(
                                                    engineHandler,
                                                    EngineEvent.MSG_ERROR.getCode(),
                                                    new AIError(
                                                            70919,
                                                            "AEC\u8d44\u6e90\u51c6\u5907\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u5b58\u653e\u5728assets\u76ee\u5f55\u4e0b"))
                                                    .sendToTarget();
                                            resourceReady = false;
                                        }
                                    }
                                }
                                if (resourceReady) {
                                    // Sets the serial-number paths on config, so it must run
                                    // before config.toString() is taken for createEngine.
                                    checkProvisionFile(config);
                                    String configStr = config.toString();

                                    Logger.info(tag, "config" + configStr);
                                    long ret = engine.createEngine(configStr, context);
                                    Logger.info(tag, "AIEngine create return " + ret + '.');
                                    if (ret != 0) {
                                        status = 0;
                                    }
                                }
                            }

                            if (status == 0) {
                                state = EngineState.STATE_NEWED;
                            }
                            // The int is boxed to Integer here, and callbackHandler casts it back
                            // for onProgress.
                            sendCallbackEvent(CallbackEvent.MSG_INIT, status);
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_START:
                        // start() posts a clone of the caller's params. In NEWED, enabled params
                        // start a recorded or cached session and disabled params run a request
                        // that is stopped at once. In STOPPED, disabled params are queued; every
                        // other combination is only logged.
                        RecognizerConfig params = (RecognizerConfig) msg.obj;
                        if (state == EngineState.STATE_NEWED) {
                            speechParams = params;
                            if (speechParams.isEnabled()) {
                                state = EngineState.STATE_RUNNING;

                                if (!params.isOfflineMode()) {
                                    isWakeupParams();
                                }

                                // Cache mode starts recognition at once with no recorder and
                                // breaks out of the switch in STATE_RUNNING. Audio then has to
                                // come through feed(), which MSG_RECORDER_RECEIVE_DATA accepts
                                // only while running.
                                if (speechParams.isCacheEnabled()) {

                                    // Unless the VAD path is "native", the network quality code
                                    // from Util.getNetworkQuality is written into the params with
                                    // setChannelCount before they are serialized for the engine.
                                    boolean isNativeVad = speechParams.getVadPath().equals("native");
                                    UploadUtil.uploadDeviceInfo(context, speechParams);
                                    if (!isNativeVad && speechParams.isEnabled()) {
                                        int qualityCode = Util.getNetworkQuality(context);
                                        speechParams.setChannelCount(qualityCode);
                                    }

                                    String paramStr = speechParams.toString();
                                    Logger.info(tag, "SpeechParams:\t" + paramStr);
                                    if (recordIdQueryTypes != null) {
                                        synchronized (recordIdQueryTypes) {
                                            String recordId = engine.startRecognition(paramStr, SpeechEngine2.this);

                                            Logger.info(tag, "recordId:" + recordId);
                                            // A null recordId posts error 70902. Because the state
                                            // is already RUNNING, MSG_ERROR will then cancel the
                                            // engine and reset to NEWED.
                                            if (recordId == null) {
                                                sendEngineEvent(SpeechEngine2.EngineEvent.MSG_ERROR, new AIError(
                                                        70902,
                                                        "\u65e0\u6cd5\u542f\u52a8\u5f15\u64ce!"));
                                            } else {
                                                // The stored params name is what run() later uses to
                                                // pick the wakeup parser or the generic result path
                                                // for this recordId.
                                                recordIdQueryTypes.put(recordId, speechParams.getParamsName());
                                            }
                                        }
                                    }
                                    break;
                                }

                                /**
                                 * 创建录音机
                                 */
                                if (audioStrategy == null) {
                                    audioStrategy = createAudioStrategy();
                                }
                                if (audioStrategy != null) {
                                    // An existing AudioFeeder is not reused; a new recorder is
                                    // taken from the factory on each such start.
                                    if (audioStrategy instanceof AudioFeeder) {
                                        audioStrategy = createAudioStrategy();
                                    }

                                    // Recognition is not started here. The recorder's onStart
                                    // posts MSG_RECORDER_START with this session id, and that
                                    // handler calls startRecognition once capture has begun.
                                    sessionId = audioStrategy.start(SpeechEngine2.this);
                                    // In offline mode the recorder is flushed when the params are
                                    // one of the wakeup names, and released otherwise. Online
                                    // sessions keep it running.
                                    if (isWakeupParams() && speechParams.isOfflineMode()) {
                                        audioStrategy.flush();
                                    } else if (speechParams.isOfflineMode()) {
                                        audioStrategy.release();
                                    }
                                }

                            } else {
                                // Disabled params skip the recorder: recognition starts, is
                                // stopped at once, and the state becomes STOPPED. Results are
                                // still accepted in STOPPED, and the last one moves the state back
                                // to NEWED and replays any queued starts.
                                boolean isNativeVad = speechParams.getVadPath().equals("native");
                                UploadUtil.uploadDeviceInfo(context, speechParams);
                                if (!isNativeVad && speechParams.isEnabled()) {
                                    int qualityCode = Util.getNetworkQuality(context);
                                    speechParams.setChannelCount(qualityCode);
                                }

                                String paramStr = speechParams.toString();
                                Logger.info(tag, "SpeechParams:\t" + paramStr);
                                if (recordIdQueryTypes != null) {
                                    synchronized (recordIdQueryTypes) {
                                        String recordId = engine.startRecognition(paramStr, SpeechEngine2.this);

                                        Logger.info(tag, "recordId:" + recordId);
                                        if (recordId == null) {
                                            sendEngineEvent(SpeechEngine2.EngineEvent.MSG_ERROR, new AIError(
                                                    70902,
                                                    "\u65e0\u6cd5\u542f\u52a8\u5f15\u64ce!"));
                                        } else {
                                            recordIdQueryTypes.put(recordId, speechParams.getParamsName());
                                        }
                                    }
                                }

                                if (engine != null) {
                                    engine.stop();
                                }
                                state = EngineState.STATE_STOPPED;
                            }
                        } else if (state == EngineState.STATE_STOPPED && !params.isEnabled()) {
                            // 停止状态下的离线请求先缓存，待引擎回到空闲状态后再处理
                            Message pendingMessage = Message.obtain();
                            // A new Message is built because the Looper recycles msg once
                            // handleMessage returns, so the original cannot be kept in the queue.
                            pendingMessage.what = msg.what;
                            pendingMessage.obj = msg.obj;
                            if (pendingMessages != null) {
                                pendingMessages.add(pendingMessage);
                            }
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_CANCEL: //engine STOPPED后还可以继续cancel，所以加上STOPPED
                        if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED || state == EngineState.STATE_NEWED) {
                            /**
                             * 取消唤醒停止延迟任务
                             */
                            engineHandler.removeCallbacks(wakeupStopRunnable);
                            // After cancel the recordId map is cleared, so run() treats native
                            // output still arriving for the old session as unknown and drops it.
                            if (engine != null) {
                                engine.cancel();
                            }

                            if (recordIdQueryTypes != null) {
                                synchronized (recordIdQueryTypes) {
                                    recordIdQueryTypes.clear();
                                }
                            }
                            if (maxSpeechTimeoutTask != null) {
                                maxSpeechTimeoutTask.cancel();
                            }
                            if (audioStrategy != null && audioStrategy.isRecording(SpeechEngine2.this)) {
                                Logger.info(tag, "detect recording , stop recorder!");
                                audioStrategy.stop(SpeechEngine2.this);
                                cancelNoSpeechTimer();
                            }
                            /**
                             * 清除队列中未处理的回调消息
                             */
                            for (EngineEvent e : EngineEvent.values()) {
                                if ((e.getCommandFlag() == -1) && (engineHandler.hasMessages(e.getCode()))) {
                                    engineHandler.removeMessages(e.getCode());
                                    Logger.info(tag, "clear message: " + e.name());
                                }
                            }
                            // Unlike MSG_ERROR and a final result, cancel does not call
                            // flushPendingMessages, so queued starts stay queued until one of
                            // those happens.
                            state = EngineState.STATE_NEWED;
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_ERROR:
                        // In RUNNING or STOPPED this fully resets: it cancels the engine, clears
                        // the map, stops the timers and recorder, drops internal events, discards
                        // the recorder, returns to NEWED, replays pending starts, and tells the
                        // listener. In IDLE the error goes straight to the listener. In NEWED it
                        // is only logged and the listener is not told.
                        AIError error = (AIError) msg.obj;
                        Logger.warn(tag, error.toString());
                        if (state != EngineState.STATE_IDLE) {
                            if (state == EngineState.STATE_RUNNING
                                    || state == EngineState.STATE_STOPPED) {
                                if (engine != null) {
                                    engine.cancel();
                                }
                                if (recordIdQueryTypes != null) {
                                    synchronized (recordIdQueryTypes) {
                                        recordIdQueryTypes.clear();
                                    }
                                }
                                if (maxSpeechTimeoutTask != null) {
                                    maxSpeechTimeoutTask.cancel();
                                }
                                if (audioStrategy != null
                                        && audioStrategy.isRecording(SpeechEngine2.this)) {
                                    Logger.info(tag, "detect recording , stop recorder!");
                                    audioStrategy.stop(SpeechEngine2.this);
                                    cancelNoSpeechTimer();
                                }

                                // Dropping the recorder makes the next recorder-driven start build
                                // a new one through createAudioStrategy.
                                audioStrategy = null;

                                // 清除队列中未处理的回调消息
                                for (EngineEvent e : EngineEvent.values()) {
                                    if (e.getCommandFlag() == -1
                                            && engineHandler.hasMessages(e
                                                    .getCode())) {
                                        engineHandler.removeMessages(e
                                                .getCode());
                                        Logger.info(tag,
                                                "clear message: " + e.name());
                                    }
                                }
                                state = EngineState.STATE_NEWED;
                                // Pending starts are re-posted at the front of the queue, so they
                                // run before any other queued event, now in STATE_NEWED.
                                flushPendingMessages();
                            } else {
                                Logger.warn(tag, "Invalid State：" + state.name()
                                        + " when MSG: " + event.name());
                                break;
                            }
                        }
                        sendCallbackEvent(CallbackEvent.MSG_ERROR, msg.obj);
                        break;
                    case MSG_STOP:
                        // Accepted only while RUNNING. The recorder stops before engine.stop, and
                        // STATE_STOPPED still lets remaining results through until the last one
                        // arrives.
                        if (state == EngineState.STATE_RUNNING) {
                            if (maxSpeechTimeoutTask != null) {
                                maxSpeechTimeoutTask.cancel();
                            }
                            if (audioStrategy != null
                                    && audioStrategy.isRecording(SpeechEngine2.this)) {
                                Logger.info(tag, "detect recording , stop recorder!");
                                audioStrategy.stop(SpeechEngine2.this);
                                cancelNoSpeechTimer();
                            }
                            state = EngineState.STATE_STOPPED;

                            if (engine != null) {
                                engine.stop();
                            }
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_RELEASE:
                        // Works from any state except IDLE. It also removes a scheduled
                        // wakeupStopRunnable, calls audioStrategy.prepare(), and deletes the
                        // native engine. It then drops the context, config, params, pending starts
                        // and recordId map. Later events find these null and mostly log or skip.
                        if (state != EngineState.STATE_IDLE) {
                            engineHandler.removeCallbacks(wakeupStopRunnable);
                            if (state == EngineState.STATE_RUNNING) {
                                if (maxSpeechTimeoutTask != null) {
                                    maxSpeechTimeoutTask.cancel();
                                }
                                if (audioStrategy != null
                                        && audioStrategy.isRecording(SpeechEngine2.this)) {
                                    Logger.info(tag, "detect recording , stop recorder!");
                                    audioStrategy.stop(SpeechEngine2.this);
                                    cancelNoSpeechTimer();
                                }
                            }
                            if (audioStrategy != null) {
                                audioStrategy.prepare();
                            }
                            // Called regardless of state, because the no-speech timer may still be
                            // armed even when the recorder was not stopped above.
                            cancelNoSpeechTimer();
                            if (engine != null) {
                                engine.delete();
                            }

                            state = EngineState.STATE_IDLE;

                            if (context != null) {
                                context = null;
                            }
                            if (SpeechEngine2.this.config != null) {
                                SpeechEngine2.this.config = null;
                            }
                            speechParams = null;
                            if (pendingMessages != null) {
                                pendingMessages.clear();
                                pendingMessages = null;
                            }
                            if (recordIdQueryTypes != null) {
                                recordIdQueryTypes.clear();
                                recordIdQueryTypes = null;
                            }
                            engine = null;

                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_SET_NETWORK:
                        // The option string is sent as bytes in the platform charset; an empty or
                        // null string, or a missing engine, sends nothing.
                        if (state != EngineState.STATE_IDLE) {
                            String opt = (String) msg.obj;
                            if (engine != null && !TextUtils.isEmpty(opt)) {
                                engine.sendOption(opt.getBytes());
                            }
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_RECORDER_START:
                        // msg.obj is the boxed Long posted by onStart. Only the session returned
                        // by the most recent audioStrategy.start is accepted.
                        if (sessionId != (Long) msg.obj) {
                            Logger.warn(
                                    tag,
                                    "AudioRecord callback event: MSG_RECORD_START invalid because session is expired. before is : "
                                            + sessionId + " now is : " + msg.obj);
                        } else {
                            if (state == EngineState.STATE_RUNNING
                                    || state == EngineState.STATE_STOPPED) {
                                // Same serialization and recordId registration as in MSG_START's
                                // cache path, done here because only now is the recorder
                                // delivering audio.
                                boolean isNativeVad = speechParams.getVadPath().equals("native");
                                UploadUtil.uploadDeviceInfo(context, speechParams);
                                if (!isNativeVad && speechParams.isEnabled()) {
                                    int qualityCode = Util.getNetworkQuality(context);
                                    speechParams.setChannelCount(qualityCode);
                                }

                                String paramStr = speechParams.toString();
                                Logger.info(tag, "SpeechParams:\t" + paramStr);
                                if (recordIdQueryTypes != null) {
                                    synchronized (recordIdQueryTypes) {
                                        String recordId = engine.startRecognition(paramStr, SpeechEngine2.this);

                                        Logger.info(tag, "recordId:" + recordId);
                                        if (recordId == null) {
                                            sendEngineEvent(SpeechEngine2.EngineEvent.MSG_ERROR, new AIError(
                                                    70902,
                                                    "\u65e0\u6cd5\u542f\u52a8\u5f15\u64ce!"));
                                        } else {
                                            recordIdQueryTypes.put(recordId, speechParams.getParamsName());
                                        }
                                    }
                                }

                                // The no-speech timer starts only with VAD enabled and a pause
                                // timeout above 0, and its delay is passed unchanged to AITimer.
                                // With a timeout of 0 a task object is still created but never
                                // scheduled.
                                if (speechParams.isVadEnabled()) {
                                    if (noSpeechTimeoutTask != null) {
                                        noSpeechTimeoutTask.cancel();
                                    }
                                    noSpeechTimeoutTask = new NoSpeechTimeoutTask();
                                    try {
                                        if (speechParams.getPauseTimeout() > 0) {
                                            Logger.info(
                                                    tag,
                                                    "start no Speech timeout task time is set to:"
                                                            + speechParams.getPauseTimeout());
                                            AITimer.getInstance().schedule(noSpeechTimeoutTask,
                                                    speechParams.getPauseTimeout());
                                        }
                                    } catch (IllegalStateException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } else {
                                Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                        + event.name());
                            }
                        }
                        break;
                    case MSG_RECORDER_RECEIVE_DATA:
                        // Audio from the recorder or from feed(). It is only processed while
                        // RUNNING, so data arriving in STOPPED is logged and discarded.
                        byte[] data = (byte[]) msg.obj;
                        if (state == EngineState.STATE_RUNNING) {
                            /**
                             * 判断是否走降噪接口
                             */
                            if (engine != null) {
                                // When RecognizerConfig.isNativeReady() or
                                // AIConstant.NEW_ECHO_ENABLE holds, the data goes through
                                // engine.echo with its length; otherwise it goes through
                                // engine.feed.
                                if (RecognizerConfig.isNativeReady() || AIConstant.NEW_ECHO_ENABLE) {
                                    engine.echo(data, data.length);
                                } else {
                                    engine.feed(data);
                                }
                            }
                            // The same array is also forwarded to the listener's onAudioData.
                            sendCallbackEvent(CallbackEvent.MSG_BUFFER_RECEIVED, data);
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_RECORDER_STOPPED:
                        // A stop from the current session reaches the listener as onEnd whatever
                        // the engine state is; a stop from an older session is ignored.
                        if (sessionId != (Long) msg.obj) {
                            Logger.warn(
                                    tag,
                                    "AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired. before is : "
                                            + sessionId + " now is : " + msg.obj);
                        } else {
                            sendCallbackEvent(CallbackEvent.MSG_RECORED_STOPPED, null);
                        }
                        break;
                    case MSG_WAKEUP_VAD_START:
                    case MSG_WAKEUP_REC_VAD_START:
                    case MSG_VAD_START:
                        // Speech has begun, so the no-speech timer is dropped and the max-speech
                        // timer is restarted at timeoutSec * 1000. For example, a timeoutSec of 8
                        // gives 8000; with 0 no max timer is scheduled.
                        if (state == EngineState.STATE_RUNNING) {
                            cancelNoSpeechTimer();
                            if (maxSpeechTimeoutTask != null) {
                                maxSpeechTimeoutTask.cancel();
                            }

                            if (speechParams.getTimeoutSec() > 0) {
                                maxSpeechTimeoutTask = new MaxSpeechTimeoutTask();
                                try {
                                    AITimer.getInstance().schedule(maxSpeechTimeoutTask,
                                            speechParams.getTimeoutSec() * 1000);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }

                            }

                            sendCallbackEvent(CallbackEvent.MSG_BEGINNING_OF_SPEECH, null);
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_VAD_END:
                        // Offline mode checks for one-shot speech. If the time since the params'
                        // start time is below getMaxLength(), the session is cancelled as not
                        // one-shot. For example, starting at 10000, ending at 10300 with max
                        // length 500 gives 300 < 500, so the listener gets onRelease. Otherwise,
                        // and when online, it is handled as a normal end of speech.
                        if (state == EngineState.STATE_RUNNING) {

                            // 支持 one shot

                            if (speechParams.isOfflineMode()) {
                                Logger.info(tag, "use one shot");
                                long interval = System.currentTimeMillis() - speechParams.getStartTime();
                                Logger.info(tag, "interval time is : " + interval);
                                Logger.info(tag,
                                        "interval thresh time is : " + speechParams.getMaxLength());

                                if (interval < speechParams.getMaxLength()) {
                                    /**
                                     * stop audio recorder and cancel timer
                                     * task and clear pending messages in queue.
                                     */
                                    engineHandler
                                            .removeCallbacks(wakeupStopRunnable);
                                    if (engine != null) {
                                        engine.cancel();
                                    }
                                    if (recordIdQueryTypes != null) {
                                        synchronized (recordIdQueryTypes) {
                                            recordIdQueryTypes.clear();
                                        }
                                    }
                                    if (maxSpeechTimeoutTask != null) {
                                        maxSpeechTimeoutTask.cancel();
                                    }
                                    if (audioStrategy != null
                                            && audioStrategy
                                                    .isRecording(SpeechEngine2.this)) {
                                        Logger.info(tag,
                                                "detect recording , stop recorder!");
                                        audioStrategy.stop(SpeechEngine2.this);
                                        cancelNoSpeechTimer();
                                    }

                                    /**
                                     * 清除队列中未处理的回调消息
                                     */
                                    for (EngineEvent e : EngineEvent.values()) {
                                        if ((e.getCommandFlag() == -1)
                                                && (engineHandler.hasMessages(e
                                                        .getCode()))) {
                                            engineHandler.removeMessages(e
                                                    .getCode());
                                            Logger.info(tag,
                                                    "clear message: "
                                                            + e.name());
                                        }
                                    }
                                    state = EngineState.STATE_NEWED;
                                    Logger.info(tag, "not one shot");
                                    sendCallbackEvent(CallbackEvent.MSG_NOT_ONE_SHOT, null);
                                } else {
                                    // Only with stop-on-VAD-end set is the engine stopped and the
                                    // state moved to STOPPED. Without it the state stays RUNNING
                                    // and audio keeps being fed after onStop.
                                    if (speechParams.isStopRecorderOnVadEnd()) {
                                        if (engine != null) {
                                            engine.stop();
                                        }
                                        if (maxSpeechTimeoutTask != null) {
                                            maxSpeechTimeoutTask.cancel();
                                        }
                                        if (audioStrategy != null
                                                && audioStrategy
                                                        .isRecording(SpeechEngine2.this)) {
                                            Logger.info(tag,
                                                    "detect recording , stop recorder!");
                                            audioStrategy.stop(SpeechEngine2.this);
                                            cancelNoSpeechTimer();
                                        }
                                        state = EngineState.STATE_STOPPED;
                                    }
                                    sendCallbackEvent(
                                            CallbackEvent.MSG_END_OF_SPEECH,
                                            null);
                                }
                            } else {
                                if (speechParams.isStopRecorderOnVadEnd()) {
                                    if (engine != null) {
                                        engine.stop();
                                    }
                                    if (maxSpeechTimeoutTask != null) {
                                        maxSpeechTimeoutTask.cancel();
                                    }
                                    if (audioStrategy != null
                                            && audioStrategy.isRecording(SpeechEngine2.this)) {
                                        Logger.info(tag, "detect recording , stop recorder!");
                                        audioStrategy.stop(SpeechEngine2.this);
                                        cancelNoSpeechTimer();
                                    }
                                    state = EngineState.STATE_STOPPED;
                                }

                                sendCallbackEvent(CallbackEvent.MSG_END_OF_SPEECH, null);

                            }
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_WAKEUP_VAD_END:
                    case MSG_WAKEUP_REC_VAD_END:
                        // Wakeup VAD ends only notify the listener through onStop; the engine,
                        // recorder and state are left unchanged.
                        if (state == EngineState.STATE_RUNNING) {
                            sendCallbackEvent(CallbackEvent.MSG_END_OF_SPEECH, null);
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_VOLUME_CHANGED:
                        // The float from onVolumeChanged arrives boxed as Float, which
                        // callbackHandler casts back.
                        if (state == EngineState.STATE_RUNNING) {
                            sendCallbackEvent(CallbackEvent.MSG_RMS_CHANGED, msg.obj);
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_AIENGINE_RESULT:

                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg.obj;
                            sendCallbackEvent(CallbackEvent.MSG_RESULTS, result);
                            if (result.isLast()) {
                                /**
                                 * stop audio recorder and cancel timer task and
                                 * clear pending messages in queue.
                                 */
                                if (state == EngineState.STATE_RUNNING) {
                                    if (engine != null) {
                                        engine.stop();
                                    }
                                }
                                if (maxSpeechTimeoutTask != null) {
                                    maxSpeechTimeoutTask.cancel();
                                }
                                if (audioStrategy != null
                                        && audioStrategy
                                                .isRecording(SpeechEngine2.this)) {
                                    Logger.info(tag,
                                            "detect recording , stop recorder!");
                                    audioStrategy.stop(SpeechEngine2.this);
                                    cancelNoSpeechTimer();
                                }

                                /**
                                 * 清除队列中未处理的回调消息
                                 */
                                for (EngineEvent e : EngineEvent.values()) {
                                    if ((e.getCommandFlag() == -1)
                                            && (engineHandler.hasMessages(e
                                                    .getCode()))) {
                                        engineHandler.removeMessages(e
                                                .getCode());
                                        Logger.info(tag,
                                                "clear message: " + e.name());
                                    }
                                }

                                if (result.isLast()) {
                                    Logger.info(tag, "uploadResult");
                                    try {
                                        // The result's string form is parsed as JSON and uploaded
                                        // only when it has a "result" key; a parse failure is
                                        // printed and the reset continues.
                                        JSONObject jsonObject = new JSONObject(
                                                result.toString());

                                        if (jsonObject.has("result")) {
                                            UploadUtil.uploadCloudAsrResultJson(
                                                    jsonObject, config,
                                                    speechParams);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                state = EngineState.STATE_NEWED;
                            }
                            // Runs for every result, last or not. A pending start replayed while
                            // the state is still STOPPED is queued again by MSG_START, so it only
                            // takes effect once a last result has moved the state to NEWED.
                            flushPendingMessages();
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_WAKEUP_RESULT:
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED) {
                            AIResult wakeResult = (AIResult) msg.obj;
                            sendCallbackEvent(CallbackEvent.MSG_RESULTS, wakeResult);

                            // Whether this wakeup result ends the session depends on the active
                            // params name: the wakeup and DNN wakeup params end it when
                            // stop-on-VAD-end is set, and the local-ASR wakeup params end it on a
                            // last result.
                            boolean stop = false;

                            // 唤醒模式中，dnn模型vad截断之后，engine停止
                            if (TextUtils.equals(speechParams.getParamsName(), "LocalWakeupParams")
                                    || TextUtils.equals(speechParams.getParamsName(),"LocalWakeupDnnParams")) {
                                if (speechParams.isStopRecorderOnVadEnd()) {
                                    stop = true;
                                }
                            }
                            // 本地asr的唤醒，结果为最后一条时，engine停止
                            if (TextUtils.equals(speechParams.getParamsName(),
                                    "LocalWakeupLocalASRParams")) {
                                if (wakeResult.isLast()) {
                                    stop = true;
                                }
                            }

                            if (stop) {
                                // The reset is delayed by 500 ms through wakeupStopRunnable
                                // instead of happening here. The state stays unchanged until then,
                                // and every result that meets the condition posts the runnable
                                // again.
                                engineHandler.postDelayed(wakeupStopRunnable, 500);
                            }
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    case MSG_WAKEUP_REC_RESULT:
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg.obj;
                            // Only a last result stops the native engine. The recorder stop, timer
                            // cancel, event cleanup and return to NEWED below happen for every
                            // result this event carries.
                            if (result.isLast()) {
                                /**
                                 * stop audio recorder and cancel timer task and
                                 * clear pending messages in queue
                                 */
                                if (engine != null) {
                                    engine.stop();
                                }
                            }
                            sendCallbackEvent(CallbackEvent.MSG_RESULTS, result);
                            if (maxSpeechTimeoutTask != null) {
                                maxSpeechTimeoutTask.cancel();
                            }
                            if (audioStrategy != null
                                    && audioStrategy
                                            .isRecording(SpeechEngine2.this)) {
                                Logger.info(tag,
                                        "detect recording , stop recorder!");
                                audioStrategy.stop(SpeechEngine2.this);
                                cancelNoSpeechTimer();
                            }

                            /**
                             * 清除队列中未处理的回调消息
                             */
                            for (EngineEvent e : EngineEvent.values()) {
                                if ((e.getCommandFlag() == -1)
                                        && (engineHandler.hasMessages(e
                                                .getCode()))) {
                                    engineHandler.removeMessages(e.getCode());
                                    Logger.info(tag,
                                            "clear message: " + e.name());
                                }
                            }
                            state = EngineState.STATE_NEWED;
                        } else {
                            Logger.warn(tag, "Invalid State：" + state.name() + " when MSG: "
                                    + event.name());
                        }
                        break;
                    default:
                        break;
                }
                // The state after handling is logged with the same filter used for the event name.
                if ((event != EngineEvent.MSG_RECORDER_RECEIVE_DATA) && (event != EngineEvent.MSG_VOLUME_CHANGED) && (state != null)) {
                    Logger.info(tag, "[Next]:\t" + state.name());
                }
            }
        };

        // Under unit tests the callbacks run on a new HandlerThread instead of the main looper.
        boolean unitTesting = Util.isUnitTesting();
        Looper callbackLooper = this.context.getMainLooper();
        if (unitTesting) {
            HandlerThread thread = new HandlerThread("handlerThread-SpeechEngine");
            thread.start();
            callbackLooper = thread.getLooper();
        }
        // Turns each CallbackEvent into one listener call on the callback looper. Every message is
        // dropped while callbackState is STATE_CANCELED, and any event is skipped when no listener
        // is set.
        callbackHandler = new Handler(callbackLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackEvent event = CallbackEvent.fromCode(msg.what);

                // cancel() already removed the queued callbacks. This check also drops any posted
                // afterwards, until start() or init() sets the state back to RUNNING.
                if (callbackState == EngineState.STATE_CANCELED) {
                    return;
                }
                switch (event) {
                    case MSG_INIT:
                        if (listener != null) {
                            listener.onProgress((Integer) msg.obj);
                        }
                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        if (listener != null) {
                            listener.onReady();
                        }
                        break;
                    case MSG_BUFFER_RECEIVED:
                        byte[] data = (byte[]) msg.obj;
                        if (listener != null) {
                            listener.onAudioData(data);
                        }
                        break;
                    case MSG_END_OF_SPEECH:
                        if (listener != null) {
                            listener.onStop();
                        }
                        break;
                    case MSG_RECORED_STOPPED:
                        if (listener != null) {
                            listener.onEnd();
                        }
                        break;
                    case MSG_RECORED_RELEASED:
                        // No listener method is called for this event.
                        if (listener != null) {
                            return;
                        }
                        break;
                    case MSG_ERROR:
                        if (listener != null) {
                            listener.onError((AIError) msg.obj);
                        }
                        break;
                    case MSG_READY_FOR_SPEECH:
                        if (listener != null) {
                            listener.onBegin();
                        }
                        break;
                    case MSG_RESULTS:
                        if (listener != null) {
                            listener.onResult((AIResult) msg.obj);
                        }
                        break;
                    case MSG_RMS_CHANGED:
                        if (listener != null) {
                            listener.onVolumeChanged((Float) msg.obj);
                        }
                        break;
                    case MSG_WAKEUP_STOPPED:
                        if (listener != null) {
                           listener.onCancel();
                        }
                       break;
                    case MSG_NOT_ONE_SHOT:
                        if (listener != null) {
                            listener.onRelease();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        sendEngineEvent(EngineEvent.MSG_NEW, null);
    }

    /**
     * The field is read on the callback looper, so a new listener receives the callbacks handled
     * after this assignment, including ones that were already queued.
     */
    public void setListener(EngineListener listener) {
        this.listener = listener;
    }

    /**
     * Reopens listener delivery, then posts a clone of the params. The clone, not the caller's
     * object, is what the engine thread stores as speechParams. If cloning throws, the exception
     * is printed and no start is posted, although callbackState has already been set to RUNNING.
     */
    public void start(RecognizerConfig params) {
        callbackState = EngineState.STATE_RUNNING;
        if (engineHandler != null) {
            try {
                params = (RecognizerConfig) params.clone();
                sendEngineEvent(EngineEvent.MSG_START, params);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.error(tag, "must init engine before call start!");
        }
    }

    public void stop() {
        // Posts MSG_STOP, which takes effect only if the engine is RUNNING when the message is
        // handled.
        if (engineHandler != null) {
            sendEngineEvent(EngineEvent.MSG_STOP, null);
        } else {
            Logger.error(tag, "must init engine before call stop!");
        }
    }

    /**
     * Runs on the caller's thread. It clears queued callbacks, marks delivery cancelled, and drops
     * the no-speech timer before MSG_CANCEL is posted. The listener therefore hears nothing more,
     * not even the result of the cancel, until the next start or init.
     */
    public void cancel() {
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
        callbackState = EngineState.STATE_CANCELED;
        cancelNoSpeechTimer();
        if (engineHandler != null) {
            sendEngineEvent(EngineEvent.MSG_CANCEL, null);
        } else {
            Logger.error(tag, "must init engine before call cancel!");
        }
    }

    /**
     * MSG_RELEASE is only posted, but the listener and the helpers are cleared at once on this
     * thread. Callbacks already queued find no listener, and run() drops native output that
     * arrives before the release is handled.
     */
    public void release() {
        if (engineHandler != null) {
            sendEngineEvent(EngineEvent.MSG_RELEASE, null);
            listener = null;
            filterChain = null;
            errorChecker = null;
            wakeupParamsHandler = null;
            wakeupDnnHandler = null;
            wakeupLocalAsrHandler = null;
        } else {
            Logger.error(tag, "must init engine before call release!");
        }

    }

    /**
     * Input path for cache-mode sessions. The caller's array is posted as is, without a copy, so
     * it must not be reused until the engine thread has handled it.
     */
    public void feed(byte[] data) {
        if (engineHandler != null) {
            sendEngineEvent(EngineEvent.MSG_RECORDER_RECEIVE_DATA, data);
        } else {
            Logger.error(tag, "must init engine before call feed!");
        }
    }


    /**
     * The option is handled in any state except IDLE, but as an event flagged -1 it can be removed
     * by a reset before it runs.
     */
    public void setNetwork(String opt) {
        if (engineHandler != null) {
            sendEngineEvent(EngineEvent.MSG_SET_NETWORK, opt);
        } else {
            Logger.error(tag, "must init engine before call opt!");
        }
    }

    /**
     * Fires on the timer's thread when no speech starts within the pause timeout. It posts
     * MSG_ERROR with code 70904, which resets a RUNNING or STOPPED engine.
     */
    final class NoSpeechTimeoutTask extends TimerTask {
        @Override
        public void run() {
            sendEngineEvent(
                    EngineEvent.MSG_ERROR,
                    new AIError(70904,
                            "\u6ca1\u6709\u68c0\u6d4b\u5230\u8bed\u97f3"));
            Logger.warn(tag, "no speech timeout!");
        }
    }

    /**
     * Fires when speech runs longer than timeoutSec, and posts MSG_ERROR with code 70905 through
     * the same error path.
     */
    final class MaxSpeechTimeoutTask extends TimerTask {
        @Override
        public void run() {
            sendEngineEvent(
                    EngineEvent.MSG_ERROR,
                    new AIError(70905,
                            "\u97f3\u9891\u65f6\u957f\u8d85\u51fa\u9608\u503c"));
            Logger.warn(tag, "max speech timeout");
        }
    }

    /**
     * Replays queued starts ahead of all other engine events while keeping their order. FIFO
     * removal into a stack, then popping each to the front, puts the oldest first. For example,
     * queued A then B: the stack holds A,B; B goes to the front, then A goes before it, giving
     * A,B. It is called only on the engine thread.
     */
    protected final void flushPendingMessages() {
        Stack<Message> currentCommand = new Stack<Message>();

        if (pendingMessages != null) {
            while (!pendingMessages.isEmpty()) {
                currentCommand.push(pendingMessages.remove());
            }
        }
        while (!currentCommand.isEmpty()) {
            engineHandler.sendMessageAtFrontOfQueue(currentCommand.pop());
        }
    }

    /*
     * 判定是否为唤醒参数
     */
    final boolean isWakeupParams() {
        if (TextUtils.equals(speechParams.getParamsName(), "LocalWakeupParams")
                || TextUtils.equals(speechParams.getParamsName(), "LocalWakeupDnnParams")
                || TextUtils.equals(speechParams.getParamsName(), "LocalWakeupLocalASRParams")) {
            return true;
        }
        return false;
    }

    private void sendEngineEvent(EngineEvent event, Object object) {
        // Events posted before init are dropped silently, because engineLooper is still null.
        if (engineLooper != null) {
            Message
                    .obtain(this.engineHandler, event.getCode(), object)
                    .sendToTarget();
        }
    }

    private void sendCallbackEvent(CallbackEvent event, Object object) {
        // Does nothing until init has built callbackHandler.
        if (callbackHandler != null) {
            Message.obtain(callbackHandler, event.getCode(), object).sendToTarget();
        }
    }

    @Override
    public void onStart(long sessionId) {
        sendEngineEvent(EngineEvent.MSG_RECORDER_START, sessionId);
        sendCallbackEvent(CallbackEvent.MSG_READY_FOR_SPEECH, null);
    }

    @Override
    public void feedData(long sessionId, byte[] buffer, int len) {
        byte[] data = new byte[len];
        System.arraycopy(buffer, 0, data, 0, len);
        sendEngineEvent(EngineEvent.MSG_RECORDER_RECEIVE_DATA, data);
    }

    @Override
    public void onStop(long sessionId) {
        sendEngineEvent(EngineEvent.MSG_RECORDER_STOPPED, sessionId);
    }

    @Override
    public void onFinish() {
        sendEngineEvent(EngineEvent.MSG_RECORDER_RELEASED, null);
        sendCallbackEvent(CallbackEvent.MSG_RECORED_RELEASED, null);
    }

    @Override
    public String getSinkName() {
        // Reads speechParams without a null check, so it must not be called before a start has
        // been accepted.
        return speechParams.getParamsName();
    }

    @Override
    public void onError(AIError error) {
        sendEngineEvent(EngineEvent.MSG_ERROR, error);
    }

    @Override
    public void onRecordVadStart() {
        sendEngineEvent(EngineEvent.MSG_VAD_START, null);
    }

    @Override
    public void onRecordVadEnd() {
        sendEngineEvent(EngineEvent.MSG_VAD_END, null);
    }

    @Override
    public void onVolumeChanged(float volume) {
        sendEngineEvent(EngineEvent.MSG_VOLUME_CHANGED, volume);
    }

    @Override
    public void onVadStart() {
        sendEngineEvent(EngineEvent.MSG_WAKEUP_VAD_START, null);
    }

    @Override
    public void onVadEnd(int what) {
        sendEngineEvent(EngineEvent.MSG_WAKEUP_VAD_END, null);
    }

    @Override
    public void onWakeupResult(AIResult result) {
        sendEngineEvent(EngineEvent.MSG_WAKEUP_RESULT, result);
    }

    @Override
    public void onRecVadStart() {
        sendEngineEvent(EngineEvent.MSG_WAKEUP_REC_VAD_START, null);
    }

    @Override
    public void onRecVadEnd(int code) {
        if (code > 4) {
            sendEngineEvent(EngineEvent.MSG_WAKEUP_REC_VAD_END, true);
        } else if (code == 4) {
            sendEngineEvent(EngineEvent.MSG_WAKEUP_REC_VAD_END, false);
        }
    }

    @Override
    public void onAsrResult(AIResult result) {
        sendEngineEvent(EngineEvent.MSG_WAKEUP_REC_RESULT, result);
    }

    /**
     * 检查证书文件，路径中增加 临时存储设备存储路径（/sdcard/.serialNum）
     */
    private boolean checkProvisionFile(EngineConfig config) {
        String serialNumberFile = Util.getResourceDir(context) + File.separator + ".serialNum";
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            try {
                serialNumberFile = serialNumberFile
                        + ","
                        + Environment.getExternalStorageDirectory()
                        .getCanonicalPath() + File.separator
                        + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config.setSerialNumber(serialNumberFile);
        if (config.getProvisionDir().equals("")) {
            int result = config.getProvisionHelper().prepareProvision(context);
            if (result == -1) {
                sendEngineEvent(EngineEvent.MSG_ERROR, new AIError(
                        70913,
                        "\u8bc1\u4e66\u6587\u4ef6\u51c6\u5907\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5provision.file\u6587\u4ef6\u662f\u5426\u5b58\u653e\u5728assets\u76ee\u5f55\u4e0b"));
                return false;
            }
        }
        return true;
    }

    /**
     * 创建录音机
     */
    final AudioRecorder createAudioStrategy() {
        return AudioRecorderFactory.createRecorder(speechParams.getSampleRate(), speechParams.getSampleBits(),
                speechParams.getTimeoutSec()
        );
    }

    /**
     * Cancels the task and clears the field, so repeated calls are harmless. It is called both
     * from cancel() on the caller's thread and from the engine thread.
     */
    final void cancelNoSpeechTimer() {
        if (noSpeechTimeoutTask != null) {
            noSpeechTimeoutTask.cancel();
            noSpeechTimeoutTask = null;
        }
    }

}
