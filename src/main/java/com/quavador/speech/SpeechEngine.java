/*
 * Runs speech recognition on a local engine and an optional cloud engine at the same time, and
 * combines what they return into one result for an EngineListener. Public calls, recorder
 * callbacks, engine callbacks and timer tasks never act directly; they post EngineMessages to one
 * worker Handler. That handler alone moves engineState along IDLE, NEWED, RUNNING and STOPPED, and
 * back to NEWED when a session ends. Results from the engines are matched to their engine through
 * recordIdTypes. They are then merged by preference flags, confidence thresholds, domain lists or
 * an IMergeRule, and listener events are replayed on the main looper. init must come first, then
 * start, feedAudio or recorder audio, stop or cancel, and finally release.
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
import com.quavador.DeviceInfo;
import com.quavador.EngineConfig;
import com.quavador.IMergeRule;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.SdkHandlerThread;
import com.quavador.common.UploadUtil;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.recorder.AudioRecorder;
import com.quavador.recorder.AudioRecorderFactory;
import com.quavador.recorder.AudioSink;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadResultFilter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别引擎
 * 
 * @see AudioRecorder 录音机
 * @see EngineConfig 引擎配置类
 * @see RecognizerConfig 识别引擎配置类
 */
public final class SpeechEngine implements AIEngine.aiengine_callback, AudioSink, VadListener {

	/**
	 * Gets a space and this instance's toString appended in init, so log lines from several
	 * engines can be told apart.
	 */
	String logTag = "QuavaDorEngine";
	AIEngine cloudEngine = null;
	EngineConfig cloudConfig = null;
	RecognizerConfig cloudParams = null;
	AIEngine localEngine = null;
	EngineConfig localConfig = null;
	RecognizerConfig localParams = null;
	
	/**
	 * Used only in recorder mode, when caching is off; it is created lazily on the first MSG_START
	 * and kept for later sessions.
	 */
	AudioRecorder audioRecorder = null;
	/**
	 * Id returned by audioRecorder.start; MSG_RECORD_START and MSG_RECORDER_STOPPED carrying any
	 * other id belong to an older session and are ignored.
	 */
	long sessionId;
	
	/**
	 * Checked only in run(), and only while local params are enabled; it can drop a raw engine
	 * result before it is queued.
	 */
	private VadResultFilter resultFilter= null;
	private DeviceInfo errorDetector = null;
	
	EngineListener listener = null;
	Context context = null;
	Handler engineHandler = null;
	private Looper workLooper;
	private Handler callbackHandler = null;
	
	/**
	 * Engine-side states are changed only on the worker looper; callbackState uses the same enum
	 * only to mark RUNNING or CANCELED for the callback side.
	 */
	public enum EngineState {
		STATE_IDLE,// 空闲状态
		STATE_NEWED,// 引擎创建完成
		STATE_RUNNING,// 引擎已经开始启动，开始接收用户数据
		STATE_STOPPED,// 引擎已经停止，接收用户数据完成，
		STATE_ERROR,// 引擎发生异常
		STATE_CANCELED;// 引擎已取消，不再发送任何回调消息给用户
	}
	
	
	/**
	 * Priority 1 marks commands from public methods and -1 marks internal events;
	 * clearPendingMessages removes only the -1 kind, so a queued STOP, CANCEL or RELEASE survives
	 * a session reset.
	 */
	public enum EngineMessage {
		// name (code, priority)
		MSG_NEW(1, 1), MSG_START(2, 1), MSG_CANCEL(3, 1), MSG_STOP(4, 1), MSG_RELEASE(5,1),

		/**
		 * Codes 8, 19, 20 and 21 are not used, so fromCode returns null for them.
		 */
		MSG_RECORDER_STOPPED(6, -1), MSG_RECORDER_RELEASED(7, -1), 

		MSG_VAD_START(9, -1), MSG_VAD_END(10, -1), MSG_VOLUME_CHANGED(11, -1),

		MSG_ERROR(12, -1), 

		MSG_LOCAL_RESULT(13, -1), MSG_RECORD_START(14, -1), MSG_RECORD_RECEIVE_DATA(15, -1), 

		MSG_CLOUD_FAILED(16, -1), MSG_CLOUD_RESULT(17, -1), MSG_MERGE_RESULT(18, -1),
		
		MSG_SET_NETWORK(22, -1),
		MSG_SET_CLOUD_ENABLE(23, -1);

		private int code;
		private int priority;

		EngineMessage(int code, int priority) {
			this.code = code;
			this.priority = priority;
		}

		public int getCode(){
			return this.code;
		}

		public int getPriority(){
			return this.priority;
		}

		/**
		 * Linear scan over the values; returns null when no constant carries the code.
		 */
		public static EngineMessage fromCode(int code) {
			for (EngineMessage msg : EngineMessage.values()) {
				if (code == msg.code) {
					return msg;
				}
			}
			return null;
		}
	}
	
	/**
	 * Read and written on the worker looper only; every handler case checks it before acting and
	 * logs any message that arrives in the wrong state.
	 */
	EngineState engineState = EngineState.STATE_IDLE;
	/**
	 * Written from the caller's thread by init, start and cancel, and read on the main looper
	 * before each listener call.
	 */
	EngineState callbackState = EngineState.STATE_IDLE;


	/**
	 * When set, mergeResults hands both stored results to this rule and skips the built-in domain
	 * and threshold logic entirely.
	 */
	IMergeRule mergeRule = null;
	/**
	 * Default confidence bar for the local result; getLocalThreshold replaces it with a "thresh"
	 * value from the result's sem object when that value is present.
	 */
	private float localThreshold = 0.6f;
	/**
	 * Lower bar used by mergeResults only when the cloud domain maps through domainMap to the
	 * local domain.
	 */
	float domainMatchThreshold = 0.4f;
	/**
	 * Milliseconds to wait for the final cloud result after local recognition stops, before
	 * CloudWaitTimeoutTask reports failure 70910.
	 */
	long cloudWaitTimeout = 1000;

	/**
	 * Also controls whether MSG_NEW creates the cloud engine at all, and whether audio is fed to
	 * it and its results are waited for.
	 */
	boolean cloudEnabled = true;
	/**
	 * Set once the cloud has failed or been dropped in this session, after which local results
	 * merge without waiting; MSG_START clears it.
	 */
	boolean cloudAborted = false;
	/**
	 * Together with localDomains and the local threshold, lets a confident local result end the
	 * session without waiting for the cloud.
	 */
	boolean localPrefer = false;
	boolean cloudPrefer = false;
	
	/**
	 * Stored final results of the current session; a merge happens once both are present, or
	 * earlier when one side can be used alone, and resetResults clears both.
	 */
	AIResult cloudResult = null;
	AIResult localResult = null;
	/**
	 * Built from the stored results and used to read domain, confidence and threshold; they are
	 * null whenever their results are null.
	 */
	JSONResultParser cloudParser = null;
	JSONResultParser localParser = null;

	// <engine handle, recordId> map
	Map<Long, String> recordIdTypes = new HashMap<Long, String>();

	/**
	 * Exists only when the request id is non-empty; that id is used as the wav file path.
	 */
	WavFileWriter wavWriter;

	/**
	 * Callback Messages
	 */
	public enum CallbackMessage {
		// name (code)
		MSG_INIT(1), MSG_BEGINNING_OF_SPEECH(2), MSG_END_OF_SPEECH(3), 
		/**
		 * The spellings RECORED are used as they stand by the main-looper switch.
		 */
		MSG_BUFFER_RECEIVED(4), MSG_RECORED_RELEASED(5), MSG_ERROR(6), 
		MSG_READY_FOR_SPEECH(7), MSG_RESULTS(8), MSG_RMS_CHANGED(9), 
		MSG_RECORED_STOPPED(10),
		MSG_NOT_ONE_SHOT(11);

		private int code;

		CallbackMessage(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		/**
		 * Returns null for a code that no constant carries.
		 */
		public static CallbackMessage fromCode(int code) {
			for (CallbackMessage msg : CallbackMessage.values()) {
				if (code == msg.code) {
					return msg;
				}
			}
			return null;
		}
	}
	
	/**
	 * Both lists start empty, so isLocalDomain is false and isCloudDomainNotListed is true until
	 * the setters fill them.
	 */
	private String[] localDomains = new String[0];
	String[] cloudDomains = new String[0];
	
	/**
	 * 云端结果和离线结果的域映射表
	 */
	Map<String, String> domainMap = new HashMap<String, String>();
	
	/**
	 * Each timer field holds the last task scheduled; a fresh task is made every time, since a
	 * TimerTask cannot be scheduled twice.
	 */
	NoSpeechTimeoutTask noSpeechTimer = null;
	CloudWaitTimeoutTask cloudWaitTimer = null;
	MaxSpeechTimeoutTask maxSpeechTimer = null;
	
	/**
	 * Engine callback, invoked from the engine's side rather than the worker looper, so it only
	 * copies, filters and classifies a result and then posts it as MSG_LOCAL_RESULT,
	 * MSG_CLOUD_RESULT or MSG_ERROR. A return of -1 means the result was dropped.
	 */
	@Override
	public int run(byte[] recordId, int type, byte[] resultBuffer, int len) {
	    // recordIdTypes is nulled by releaseResources, so callbacks that arrive after release are
	    // ignored.
	    if (recordIdTypes == null) {
	        return 0;
	    }
	    // trim removes padding around the id in the byte buffer before it is compared with the
	    // stored record ids.
	    String aRecordId = new String(recordId).trim();
	    // Only the first len bytes are copied, so the queued result does not share the caller's
	    // buffer.
	    byte[] resultBundle = new byte[len];
	    System.arraycopy(resultBuffer, 0, resultBundle, 0, len);
	    
	    // Locked because startEngine adds record ids under the same lock; ids from a cancelled or
	    // finished session were cleared, so their late results are refused here.
	    synchronized (recordIdTypes) {
	        if (!recordIdTypes.containsValue(aRecordId)) {
	            Logger.warn(logTag, "recordid not found in recordId-queryType map, unknown type!");
	            if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ) {
	                Logger.warn(logTag, "discard callback result :" + Util.newUTF8String(resultBundle) + "!");
	            }
	            return -1;
	        }
	    }

	    // Filtering and error detection apply only to JSON results; binary results go straight to
	    // bundling.
	    if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
	        if (localParams.isEnabled()
	                && resultFilter != null) {
	            // A cloud result is dropped when VadResultFilter flags it as ignored; the general
	            // filter then runs on results from either engine.
	            if (TextUtils.equals(aRecordId, recordIdTypes.get(cloudEngine.getEngineHandle())) 
	                    && VadResultFilter.isIgnoredCloudResult(new String(resultBundle))) {
	                return -1;
	            }
	            
	            if (resultFilter.filter(new String(resultBundle))) {
	                return -1;
	            }
	            
	        }

	        // detect error results
	        if (errorDetector != null &&
	                DeviceInfo.isError(new String(resultBundle))) {
	            // An error payload is handled as an engine error on the worker looper instead of
	            // being routed as a result.
	            postEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(resultBundle), aRecordId));
	            return -1;
	        } 
	    }
	    
	    // A JSON result is final when its eof field is 1, and a binary result is final when it is
	    // empty (len 0); any other type is discarded.
	    AIResult result =  AIResult.bundleResults(type, aRecordId, resultBundle);
	    
	    if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
	    	Logger.debug(logTag, "callback:" + new String(resultBundle).trim());
	        result.setLast(new JSONResultParser(
	                result.getResultObject().toString()).getEof() == 1);
	    } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
	        result.setLast(len == 0);
	    } else {
	        // unknown type, discard
	        return -1;
	    }
	    
	    // The record id decides the source: an id saved for the local engine handle means a local
	    // result, and one saved for the cloud handle means a cloud result.
	    if (TextUtils.equals(aRecordId, recordIdTypes.get(localEngine.getEngineHandle()))) {
	        postEngineMessage(EngineMessage.MSG_LOCAL_RESULT, result);
	    } else if (cloudEngine != null &&
	            TextUtils.equals(aRecordId, recordIdTypes.get(cloudEngine.getEngineHandle()))) {
	        postEngineMessage(EngineMessage.MSG_CLOUD_RESULT, result);
	    }
	    
	    Logger.info(logTag, result.getResultObject().toString());
	    return 0;
    }
	
	/**
	 * 初始化语音引擎。使用SDK提供的方法前必须先调用init方法
	 *
	 * @param listener 引擎回调监听器
	 * @param local 本地引擎配置类，请参考 API文档
	 * @param cloud 云端引擎配置类，请参考 API文档
	 */
	public void init(EngineListener listener, EngineConfig local, EngineConfig cloud) {
	    // Set back to RUNNING so that callbacks blocked by an earlier cancel are delivered again.
	    callbackState = EngineState.STATE_RUNNING;
		logTag += " " + this.toString();
		this.listener = listener;
		this.localConfig = local;
		this.cloudConfig = cloud;
		// Both handlers and prepareEngineConfig rely on this context, and mainLooperOf below
		// dereferences it.
		this.context = local.getContext();
		if(null == context ){
			Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!"); 
		}
		// Filter and error detector are created fresh in each init; releaseResources nulls them,
		// which turns off the checks in run().
		this.resultFilter = new VadResultFilter(this);
		errorDetector = new DeviceInfo();

		// Every engine message is handled on this shared SDK looper, so the cases below never run
		// at the same time as one another.
		workLooper = SdkHandlerThread.getInstance().getLooper();
		
		engineHandler = new Handler(workLooper) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// fromCode turns the message's what back into its EngineMessage before the switch.
				final EngineMessage msgCode = EngineMessage.fromCode(msg.what);
				
				if (shouldLog(msgCode)) {
					Logger.debug(logTag,"***Event: " + msgCode.name());
					Logger.debug(logTag,"Current:" + engineState.name());
				}

				switch (msgCode) {
				// Engines are created only here, so enabling the cloud after this step leaves
				// cloudEngine null for this init.
				case MSG_NEW:
					if (engineState == EngineState.STATE_IDLE) {
						if(cloudEnabled) {
							cloudEngine = new AIEngine();
						}
						localEngine = new AIEngine();
						
						// Index 0 is cloud and 1 is local in both arrays, and prepareEngines walks
						// them in that order.
						int result = prepareEngines(
								new EngineConfig[]      { cloudConfig, localConfig}, 
								new AIEngine[]   { cloudEngine, localEngine});

						// Only a zero result moves the engine to NEWED; on failure it stays IDLE,
						// and every other command is logged as invalid.
						if (result == 0) {
							engineState = EngineState.STATE_NEWED;
						}
						// The listener gets the init code through onProgress: 0 on success, -1 on
						// failure.
						postCallbackMessage(CallbackMessage.MSG_INIT, result);
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_START:					
					// Accepted only from NEWED, so a second start during a session is ignored
					// until the session ends.
					if (engineState == EngineState.STATE_NEWED) {
						engineState = EngineState.STATE_RUNNING;
						
						localParams.isOfflineMode();
						cloudAborted = false;

						// Cache mode means the caller supplies audio through feedAudio, so the
						// engines start right away; in recorder mode they start later, on
						// MSG_RECORD_START from the recorder.
						if (localParams.isCacheEnabled()) {
							startEngine(localParams, localEngine);
							if (cloudEnabled) {
								startEngine(cloudParams, cloudEngine);
							}
						} else {// not cache model
							// The recorder is built from the local params of the first start and
							// reused for later starts.
							if (audioRecorder == null) {
								audioRecorder = createAudioRecorder();
							}
							startRecorder();
							createWavWriter();
						}

					} else {
						logInvalidState(msgCode);
					}
					break;

	
				case MSG_CANCEL:
					// Cancel returns any active session to NEWED, ready for another start; IDLE is
					// the only state it rejects.
					if (engineState == EngineState.STATE_RUNNING
					        || engineState == EngineState.STATE_STOPPED
					        || engineState == EngineState.STATE_NEWED) { 
						if (cloudEnabled) {
							cancelEngine(cloudEngine);
						}
						cancelEngine(localEngine);						
						cancelCloudWaitTimer();

						// Clearing the ids makes run() refuse any late results of the cancelled
						// recognition.
						recordIdTypes.clear();
						
						unregisterRecorder();
						
						clearPendingMessages();
						
						// Pending internal events were removed just before, so no stale result or
						// VAD event can act on the next session.
						engineState = EngineState.STATE_NEWED;
					} else {
						logInvalidState(msgCode);
					} 
					break;

				case MSG_ERROR:
					// Errors come from the recorder, from run(), from startEngine, from the timers
					// and from the preparation steps.
					AIError exception = (AIError)msg.obj;
					Logger.warn(logTag, exception.toString());
					// In IDLE no engine exists yet, so the error is only logged.
					if (engineState == EngineState.STATE_IDLE) {
						//do nothing 
						break;
					}
					// A network error silently drops the cloud and its wait timer, and the session
					// continues on the local engine alone. Because cloudAborted is now true, the
					// next local result merges immediately. Error ids 500 and 400 also post
					// MSG_CLOUD_FAILED, which either falls back to a confident local result or
					// reports the error.
					if (engineState == EngineState.STATE_RUNNING 
							|| engineState == EngineState.STATE_STOPPED) {
						// on network errors and error ids 500/400 only the cloud engine is dropped
						if (exception.isNetWorkError()
								|| exception.getErrId() == 500
								|| exception.getErrId() == 400) {
							
							// The local engine keeps running; the cloud is marked aborted so later
							// local results merge without waiting.
							cloudAborted = true;
							cancelEngine(cloudEngine);
							cancelCloudWaitTimer();
							if (!exception.isNetWorkError()) {
								postEngineMessage(EngineMessage.MSG_CLOUD_FAILED, msg.obj);
							}
						} else {
							// Any other error, for example the timers' 70904 or 70905, is reported
							// to the listener and ends the whole session back in NEWED.
							postCallbackMessage(CallbackMessage.MSG_ERROR, msg.obj);
							cancelEngine(cloudEngine);
							cancelEngine(localEngine);
							recordIdTypes.clear();
							
							unregisterRecorder();
							
							clearPendingMessages();
							engineState = EngineState.STATE_NEWED;
						} 
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_STOP:
					if (engineState == EngineState.STATE_RUNNING) {
						// The recorder is stopped before the engines, so no more audio is queued
						// for a recognition that is stopping.
						unregisterRecorder();

						engineState = EngineState.STATE_STOPPED;
						stopEngine(localEngine);
						// Only when the cloud is still in play is it stopped and given
						// cloudWaitTimeout milliseconds to deliver its final result.
						if (cloudEnabled && !cloudAborted) {
						    stopEngine(cloudEngine);
						    scheduleCloudWaitTimeout();
						}
						// The wav file is written in recorder mode only, so it is closed only
						// there.
						if (!localParams.isCacheEnabled()) {
							closeWavWriter();
						}
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_RELEASE:
					// Allowed from any non-IDLE state; releases both engines and then drops every
					// reference, so init has to be called again.
					if (engineState != EngineState.STATE_IDLE) {
						
						if (engineState == EngineState.STATE_RUNNING) {
							unregisterRecorder();
						}
						if (audioRecorder != null) {
							// prepare is called on the recorder before the engines are released.
							audioRecorder.prepare();
						}
						cancelNoSpeechTimer();

						releaseEngine(cloudEngine);
						releaseEngine(localEngine);
						
						// The state is set to IDLE before the references are dropped, so run() and
						// the other cases stop acting on this engine.
						engineState = EngineState.STATE_IDLE;
						releaseResources();
						
					} else {
						logInvalidState(msgCode);
					}
					break;
					
				case MSG_SET_NETWORK:
					if (engineState != EngineState.STATE_IDLE) {
						String net = (String)msg.obj;
						// The network option goes to the local engine only, as raw bytes, and an
						// empty string is ignored.
						if (localEngine != null && !TextUtils.isEmpty(net)) {
							localEngine.sendOption(net.getBytes());
						}
					} else {
						logInvalidState(msgCode);
					}break;
					
				case MSG_SET_CLOUD_ENABLE:
					if (engineState != EngineState.STATE_IDLE) {
						// The new value applies to the feeding, waiting and stopping checks of the
						// current and later sessions.
						cloudEnabled = (Boolean)msg.obj;
						Logger.info(logTag, "cloud enable:" + cloudEnabled);
					} else {
						logInvalidState(msgCode);
					}break;

				case MSG_RECORD_START:
					// The recorder's session id arrives boxed as a Long.
					long recordId = (Long)msg.obj;
					
					if (sessionId != recordId) {
						// recordId expired
						Logger.warn(logTag, "AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
						break;
					}
					if (engineState == EngineState.STATE_RUNNING  || engineState == EngineState.STATE_STOPPED) {
						// Results from an earlier session are cleared before new recognitions
						// start, so the merge sees only this session's results.
						resetResults();
						
						startEngine(localParams, localEngine);
						if (cloudEnabled) {
							startEngine(cloudParams, cloudEngine);
						}
						// The no-speech timer runs only when VAD is enabled; VAD start cancels it,
						// and if it fires first it raises error 70904.
						if (localParams.isVadEnabled()) {
							scheduleNoSpeechTimeout();
						}
						// Becomes listener.onBegin on the main looper.
						postCallbackMessage(CallbackMessage.MSG_READY_FOR_SPEECH, null);
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_RECORD_RECEIVE_DATA:
					// The array holds the session id at index 0 (0L for feedAudio) and the audio
					// at index 1; only the buffer is read here.
					Object[] data = (Object[]) msg.obj;
					byte[] buffer = (byte[])data[1];
					
					if (engineState == EngineState.STATE_RUNNING) {
					    // The cloud engine gets each buffer before the local engine; it gets none
					    // once aborted or disabled.
					    if (!cloudAborted && cloudEnabled) {
					        feedEngine(cloudEngine, buffer);
					    }
						feedEngine(localEngine, buffer);
						// The same buffer is passed back to the listener through onAudioData and
						// written to the wav file.
						postCallbackMessage(CallbackMessage.MSG_BUFFER_RECEIVED, buffer);
						writeWavData(buffer);
					} else {
						logInvalidState(msgCode);
					}
					
					break;

				case MSG_RECORDER_STOPPED:
					recordId = (Long)msg.obj;
					if (sessionId != recordId) {
						// recordId expired
						Logger.warn(logTag, "AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
						break;
					}
					// Becomes listener.onEnd.
					postCallbackMessage(CallbackMessage.MSG_RECORED_STOPPED, null);
					break;

				case MSG_RECORDER_RELEASED:
					// Handled in any state, since the recorder may finish after a session has
					// ended.
					cancelNoSpeechTimer();
					break;
					
				case MSG_VAD_START:
					// Speech has begun, so the no-speech timer gives way to the max-speech timer.
					if (engineState == EngineState.STATE_RUNNING) {
						
						cancelNoSpeechTimer();						
						scheduleMaxSpeechTimeout();						
						
						// Becomes listener.onReady.
						postCallbackMessage(CallbackMessage.MSG_BEGINNING_OF_SPEECH, null);
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_VAD_END:					
					if (engineState == EngineState.STATE_RUNNING) {
						// In offline mode, speech that ends too soon after the start time is
						// treated as "not one shot": the whole session is cancelled and the
						// listener gets onRelease. Example: started 800 ms ago with max length
						// 1500 gives interval 800 < 1500, so the session is cancelled.
						if (localParams.isOfflineMode()) {
							Logger.debug(logTag, "use one shot");
							long interval = System.currentTimeMillis() - localParams.getStartTime();

							Logger.debug(logTag, "interval time is : " + interval);
							Logger.debug(logTag, "interval thresh time is : " + localParams.getMaxLength());
							if (interval < localParams.getMaxLength()) {
								cancelNoSpeechTimer();

								if (cloudEnabled) {
									cancelEngine(cloudEngine);
								}
								cancelEngine(localEngine);							
								recordIdTypes.clear();
								
								unregisterRecorder();
								
								clearPendingMessages();
								engineState = EngineState.STATE_NEWED;
								Logger.debug(logTag, "not one shot");
								postCallbackMessage(CallbackMessage.MSG_NOT_ONE_SHOT, null);
								break;
							}
						}

						// Unlike MSG_STOP, the recorder keeps running here unless the params ask
						// for it to stop at VAD end.
						if (localParams.isStopRecorderOnVadEnd()) {
							unregisterRecorder();
						}

                        // Apart from the recorder step, this stop sequence matches MSG_STOP, and
                        // then the listener is told speech has ended through onStop.
                        engineState = EngineState.STATE_STOPPED;
                        stopEngine(localEngine);
                        if (cloudEnabled && !cloudAborted) {
                            stopEngine(cloudEngine);
                            scheduleCloudWaitTimeout();
                        }
                        if (!localParams.isCacheEnabled()) {
                            closeWavWriter();
                        }

                        postCallbackMessage(CallbackMessage.MSG_END_OF_SPEECH, null);
					} else {
						logInvalidState(msgCode);
					}					
					break;					

				case MSG_VOLUME_CHANGED:					
					if (engineState == EngineState.STATE_RUNNING) {
						postCallbackMessage(CallbackMessage.MSG_RMS_CHANGED, msg.obj);
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_LOCAL_RESULT:
					if (engineState == EngineState.STATE_RUNNING || engineState == EngineState.STATE_STOPPED) {
						// The stored local result is kept until a merge or the next
						// MSG_RECORD_START clears it.
						final AIResult lResult = (AIResult)msg.obj;
						setLocalResult(lResult);
						// Merge at once when there is no cloud result to wait for (cloud disabled
						// or aborted) or the cloud result has already arrived. Otherwise, with
						// localPrefer, a local result whose confidence meets the threshold and
						// whose domain is in localDomains ends the wait. Example: confidence 0.7
						// against threshold 0.6 with a listed domain cancels the cloud and merges.
						if (!cloudEnabled || cloudAborted || cloudResult != null) {
							postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
						} else if (localPrefer && getLocalConfidence() >= getLocalThreshold() && isLocalDomain()) {
							// The wait timer is cancelled first, so it cannot post
							// MSG_CLOUD_FAILED after this merge.
							cancelCloudWaitTimer();
							cancelEngine(cloudEngine);
							postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
							Logger.info(logTag, "local prefer out.");
						} else {
							Logger.debug(logTag, "waiting for cloud result.");
						}
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_CLOUD_RESULT:
					if (engineState == EngineState.STATE_RUNNING || engineState == EngineState.STATE_STOPPED) {
						final AIResult cResult = (AIResult)msg.obj;
						// A cloud result that is not final goes to the listener as a partial
						// result and is never stored or merged.
						if (cResult.isLast()) {
							cancelCloudWaitTimer();
							
							setCloudResult(cResult);
							
							// With a local result already stored, the merge proceeds; with
							// cloudPrefer, a cloud domain missing from cloudDomains skips waiting
							// for the local result.
							if (localResult != null) {
								postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
							} else if (cloudPrefer && isCloudDomainNotListed()) {
								// The local engine is cancelled so that its later result is not
								// merged into a finished session.
								cancelEngine(localEngine);
								postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
								Logger.info(logTag, "cloud prefer out.");
							} else {
								Logger.debug(logTag, "waiting for local result.");
							}

						} else {
							postCallbackMessage(CallbackMessage.MSG_RESULTS, cResult);
						} 
					} else {
						logInvalidState(msgCode);
					}
					break;

				case MSG_MERGE_RESULT:
					if (engineState == EngineState.STATE_RUNNING || engineState == EngineState.STATE_STOPPED) {
						// mergeResults reads the stored results, and resetResults clears them
						// right after, so each stored result is merged at most once.
						AIResult result = mergeResults();
						
						resetResults();
						
						// Only a final result reaches the listener and ends the session; a merged
						// result that is not final just moves the state to NEWED.
						if (result.isLast()) {
							postCallbackMessage(CallbackMessage.MSG_RESULTS, result);
							
							unregisterRecorder();
							
							clearPendingMessages();

							engineState = EngineState.STATE_NEWED;
							// Runs after the state change, using the result returned by
							// mergeResults.
							dispatchFinalResult(result);
						} else {
							engineState = EngineState.STATE_NEWED;
						}
					} else {
						logInvalidState(msgCode);
					}
					
					break;

				case MSG_CLOUD_FAILED:
					// Accepted in NEWED as well as RUNNING and STOPPED.
					if (engineState == EngineState.STATE_NEWED
							|| engineState == EngineState.STATE_RUNNING
					        || engineState == EngineState.STATE_STOPPED) {
						
						AIError failure = (AIError)msg.obj;
						// 70910: cloud wait timeout
						boolean timedOut = (failure.getErrId() == 70910);						
						// After a timeout the timer has already fired but the cloud engine is
						// still running, so the engine is cancelled; a failure passed on from
						// MSG_ERROR already cancelled the engine, so only the timer is cancelled.
						if(timedOut) {
						    Logger.debug(logTag, "before cancel");
						    
							cancelEngine(cloudEngine);
							Logger.debug(logTag, "after cancel");
						} else {
							cancelCloudWaitTimer();
						}
						cloudAborted = true;
						// Falls back to the stored local result only if its confidence meets the
						// threshold; with no local result the confidence reads 0, so the error
						// path runs. Example: confidence 0.5 against 0.6 reports the failure.
						if (localResult != null && getLocalConfidence() >= getLocalThreshold()) {
							Logger.debug(logTag, "return local result");
							postEngineMessage(EngineMessage.MSG_MERGE_RESULT, null);
						} else {						
							Logger.debug(logTag, "return error");
							
							// Both engines are cancelled and the session is reset before the
							// listener learns of the failure.
							cancelEngine(cloudEngine);
							cancelEngine(localEngine);							
							recordIdTypes.clear();
							
							unregisterRecorder();
							
							clearPendingMessages();
							engineState = EngineState.STATE_NEWED;
							
							postCallbackMessage(CallbackMessage.MSG_ERROR, failure);
							
						}
					} else {
						logInvalidState(msgCode);
					}
					
					break;
			
				default:// unknown, ignore
					break;
				}

				if (shouldLog(msgCode) && engineState != null) {
					Logger.debug(logTag, "Next:\t" + engineState.name());
				}
			}
		};
		
		// Every listener method is called on the main looper, or on a private thread under unit
		// testing.
		callbackHandler = new Handler(mainLooperOf()){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Turns the message's what back into its CallbackMessage.
				CallbackMessage callbackMsg = CallbackMessage.fromCode(msg.what);
				
				// After cancel() nothing reaches the listener until init or start sets the state
				// back to RUNNING.
				if (callbackState == EngineState.STATE_CANCELED) {
	                return;
				}
				
				switch (callbackMsg) {
				case MSG_INIT:
					if (listener != null) {
						// The init result code is delivered through onProgress.
						listener.onProgress((Integer)msg.obj);
					}
					break;
					
				case MSG_RMS_CHANGED:
					if (listener != null) {
						listener.onVolumeChanged((Float)msg.obj);
					}
					break;
				
				case MSG_READY_FOR_SPEECH:
					if (listener != null) {
						listener.onBegin();
					}
					break;
					
				case MSG_BUFFER_RECEIVED:
					byte[] buffer = (byte[])msg.obj;
					if (listener != null) {
						listener.onAudioData(buffer);
					}
					break;
					
				case MSG_BEGINNING_OF_SPEECH:
					if (listener != null) {
						// Beginning of speech becomes onReady, and MSG_READY_FOR_SPEECH becomes
						// onBegin, as the names stand.
						listener.onReady();
					}
					break;
					
				case MSG_END_OF_SPEECH:
					if (listener != null) {
						listener.onStop();
					}
					break;
					
				case MSG_RESULTS:
					if (listener != null) {
						listener.onResult((AIResult)msg.obj);
					}
					break;
					
				case MSG_RECORED_STOPPED:
					if (listener != null) {
						listener.onEnd();
					}
					break;
					
				case MSG_RECORED_RELEASED:
					// no listener callback for recorder release
					break;
					
				case MSG_ERROR:
					if (listener != null) {
						listener.onError((AIError)msg.obj);
					}
					break;
					
				case MSG_NOT_ONE_SHOT:
					if (listener != null) {
						// "Not one shot" is delivered through onRelease.
						listener.onRelease();
					}
					break;
					
				default:
					
					break;
				}
			}

		};
		// Posted last, after both handlers exist, since handling MSG_NEW ends in
		// postCallbackMessage.
		postEngineMessage(EngineMessage.MSG_NEW, null);
		
	}

	/**
	 * Returns the context's main looper; under unit testing it starts a new HandlerThread each
	 * call and uses that thread's looper instead.
	 */
	private Looper mainLooperOf(){
		Looper loop = context.getMainLooper();
		if (Util.isUnitTesting()) {
			HandlerThread mainLoopThread = new HandlerThread("handlerThread-SpeechEngine");
			mainLoopThread.start();
			loop = mainLoopThread.getLooper();
		}
		return loop;
	}
	
	/**
	 * @param listener 引擎监听回调
	 */
	public void setListener(EngineListener listener) {
		// Any later callback, including ones already queued on the main looper, goes to the new
		// listener.
		this.listener = listener;
	}
	
	/**
	 * 设置本地识别引擎和云端识别引擎的识别参数，然后启动引擎。
	 *
	 * @param local 本地引擎配置类，请参考 API文档
	 * @param cloud 云端引擎配置类，请参考 API文档
	 */
	public void start(RecognizerConfig local, RecognizerConfig cloud) {
		// The params are stored on the caller's thread before MSG_START is queued, so the worker
		// reads the new values.
		callbackState = EngineState.STATE_RUNNING;
		this.localParams = local;
		this.cloudParams = cloud;
		postEngineMessage(EngineMessage.MSG_START, null);
	}
	
	/**
	 * 发送音频数据
	 * <p>
	 * 仅在启动引擎{@link #start(RecognizerConfig, RecognizerConfig) start}之后、调用引擎停止{@link #stop() stop}之前有效。
	 * 
	 * @param buffer 音频数据
	 */
    public void feedAudio(byte[] buffer) {
        // engineHandler is non-null only after init, so audio fed before init is logged and
        // dropped.
        if (engineHandler != null) {
            // 0L takes the session-id slot, since MSG_RECORD_RECEIVE_DATA reads only the buffer.
            Object[] audioData = new Object[] { 0L, buffer};
            postEngineMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, audioData);
        } else {
            Logger.error(logTag,"must init engine before call feed!");
        }
    }
	
	/**
	 * Stops only a RUNNING session; stopping from any other state is logged as invalid on the
	 * worker.
	 */
	public void stop() {
		postEngineMessage(EngineMessage.MSG_STOP, null);
    }
	
	
	public void cancel() {
	    // Clears queued listener callbacks right away on the caller's thread, before the worker
	    // has processed the cancel.
	    if (callbackHandler != null){
	        callbackHandler.removeCallbacksAndMessages(null);
	    }
	    // From here on the main-looper handler drops every callback until init or start sets
	    // RUNNING again.
	    callbackState = EngineState.STATE_CANCELED;
	    // Called directly so the no-speech timer cannot fire while MSG_CANCEL is still queued.
	    cancelNoSpeechTimer();
        postEngineMessage(EngineMessage.MSG_CANCEL, null);
    }
	
	/**
	 * Called from MSG_RELEASE on the worker; nulls configs, params, listener, filters and engines
	 * so none outlive the release.
	 */
	public void releaseResources() {		
		if (context != null) {
			context =  null;
		}
		if (cloudConfig != null) {
			cloudConfig = null;
		}
		if (localConfig != null) {
			localConfig = null;
		}
		if (listener != null) {
			listener = null;
		}
		if (cloudParams != null) {
			cloudParams = null;
		}
		if (localParams != null) {
			localParams = null;
		}
		if (resultFilter != null) {
			resultFilter = null;
		}
		if (errorDetector != null) {
			errorDetector = null;
		}
		// A null map also makes run() return early, so callbacks that arrive after release are
		// ignored.
		if (recordIdTypes != null) {
			recordIdTypes.clear();
			recordIdTypes = null;
		}
		
		cloudEngine = null;
		localEngine = null;
	}
	
	/**
	 * Queued like the other commands, so it runs after anything already posted, such as a stop.
	 */
	public void release() {
		postEngineMessage(EngineMessage.MSG_RELEASE, null);
	}
	
	
	/**
	 * The network level is passed as a string to the worker, which sends it to the local engine.
	 */
	public void setNetwork(String netLevel) {
		if (engineHandler != null) {
			postEngineMessage(EngineMessage.MSG_SET_NETWORK, netLevel);
		} else {
			Logger.error(logTag,"must init engine before call opt!");
		}
	}
	
	public void setCloudEnabled(boolean enable) {
	    if (engineHandler != null) {
            postEngineMessage(EngineMessage.MSG_SET_CLOUD_ENABLE, enable);
        } else {
            Logger.error(logTag,"must init engine before call set cloud enable!");
        }
    }
	
	
	/**
	 * Dropped silently when workLooper is null, that is, before init.
	 */
	private void postEngineMessage(EngineMessage message, Object data) {
		if (workLooper != null) {
			Message msg = Message.obtain(engineHandler, message.getCode(), data);
			msg.sendToTarget();
		}
	}
	
	/**
	 * Delivered to the main-looper handler, where callbackState can still suppress it.
	 */
	private void postCallbackMessage(CallbackMessage message, Object data) {
		Message msg = Message.obtain(callbackHandler, message.getCode(), data);
		msg.sendToTarget();
	}
	
    /**
     * Recorder callback; the record id is checked against sessionId on the worker.
     */
    @Override
    public void onStart(long recordId) {        
        postEngineMessage(EngineMessage.MSG_RECORD_START, recordId);
    }

    @Override
    public void feedData(long sessionId, byte[] buffer, int len) {
        // Copies the first len bytes, so the queued message holds its own data whatever the
        // recorder does with its buffer afterwards.
        byte[] temByte = new byte[len];
        System.arraycopy(buffer, 0, temByte, 0, len);
        Object[] audioData = new Object[] { sessionId, temByte };
        postEngineMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, audioData);
    }

    @Override
    public void onStop(long sessionId) {  
        // Queued audio is removed first, so no more data is fed once the recorder has stopped.
        if(engineHandler!=null){
        	engineHandler.removeMessages(EngineMessage.MSG_RECORD_RECEIVE_DATA.getCode());
        }
        postEngineMessage(EngineMessage.MSG_RECORDER_STOPPED, sessionId);
    }

    @Override
    public void onFinish() {       
        // Wakes any thread waiting on engineHandler's monitor; the lock is needed because
        // notifyAll requires holding that monitor.
        synchronized (engineHandler) {
            engineHandler.notifyAll();
        }
        postEngineMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
        postCallbackMessage(CallbackMessage.MSG_RECORED_RELEASED, null);
    }

    @Override
    public String getSinkName() {
        // Fixed name under which this engine registers as an audio sink.
        return "mix";
    }

    @Override
    public void onError(AIError error) {
        postEngineMessage(EngineMessage.MSG_ERROR, error);
    }   

    @Override
    public void onRecordVadStart() {
        postEngineMessage(EngineMessage.MSG_VAD_START, null);
    }

    @Override
    public void onRecordVadEnd() {
    	// Queued audio is removed before VAD end is posted, so the stop happens without feeding
    	// the rest of the queue.
    	if(engineHandler != null) {
	    	engineHandler.removeMessages(EngineMessage.MSG_RECORD_RECEIVE_DATA.getCode());
    	}
        postEngineMessage(EngineMessage.MSG_VAD_END, null);
    }

    @Override
    public void onVolumeChanged(float volume) {
        postEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, volume);
    }
    
    /**
     * Sets the serial-number path list and, when no provision dir is set, prepares provisioning
     * from the app. Returns false after posting error 70913 when that preparation fails.
     */
    private boolean prepareEngineConfig(EngineConfig engineConfig) {
		// Always starts with the copy in the resource dir; a second path on external storage is
		// added after a comma when storage is mounted, for example dir/.serialNum,ext/.serialNum.
		String serialNumber = Util.getResourceDir(context) + File.separator + ".serialNum";
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			try {
				serialNumber += "," + Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + ".serialNum";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		engineConfig.setSerialNumber(serialNumber);

		// An empty provision dir means resources come from the app's assets and are copied,
		// instead of being read from that dir.
		if(engineConfig.getProvisionDir().equals("")){
			int errorCode = engineConfig.getProvisionHelper().prepareProvision(context);
			if (errorCode == -1) {
				postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70913, "证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
				return false;
			}
		}
		return true;
	}
    
    /**
     * 取消本地音频录入时的静音检测超时计时
     */
    void cancelNoSpeechTimer() {
		// Only the last scheduled task is cancelled; the field still points to it afterwards.
		if (noSpeechTimer != null) {
		    noSpeechTimer.cancel();
		}
	}
    
    /**
     * 设置结束等待云识别结果的超时阈值
     *
     * @param timeout 超时阈值，单位 毫秒
     */
    public void setCloudWaitTimeout(long timeout) {
        // Read by scheduleCloudWaitTimeout, so it applies to the next stop.
        this.cloudWaitTimeout = timeout;
    }
    
    /**
     * 设置结束使用本地结果置信度阈值，只有当前结果的置信度大于等于该阈值，才使用本地结果，并结束等待云端结果；
     * 否则等待云端结果。
     *
     * @param threshold 本地结果置信度阈值
     */
    public void setLocalThreshold(float threshold) {
		// Used only when the local result has no "thresh" of its own.
		this.localThreshold = threshold;
	}

    /**
     * 设置本地域和云端域匹配时，使用离线结果的置信度阈值；只有当本地域和云端域匹配时，并且离线结果的置信度大于等于该阈值，使用离线结果；否则使用云端结果。
     *
     * @param threshold 本地域和云端域匹配时，使用离线结果的置信度阈值；本地结果置信度阈值
     */
	public void setDomainMatchThreshold(float threshold) {
	    // Compared with the raw local confidence in mergeResults, with no per-result override.
	    this.domainMatchThreshold = threshold;
	}

	/**
	 * 设置结果融合的规则
	 *
	 * @param rule 结果融合规则
	 */
    public void setMergeRule(IMergeRule rule) {
		this.mergeRule = rule;
	}

    /**
	 * 设置本地为优先结果
	 *
	 * @param localPrefer 是否启用本地优先
	 */
	public void setLocalPrefer(boolean localPrefer) {
		this.localPrefer = localPrefer;
	}

	/**
	 * 设置云端为优先结果
	 *
	 * @param cloudPrefer 是否启用云端优先
	 */
	public void setCloudPrefer(boolean cloudPrefer) {
		this.cloudPrefer = cloudPrefer;
	}

	/**
	 * True when the current local domain equals any entry in localDomains; an empty list gives
	 * false.
	 */
	boolean isLocalDomain() {
		boolean found = false;
		for (String domain : localDomains) {
			if (TextUtils.equals(getLocalDomain(), domain)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * 设置本地优先的领域，用于本地优先模式的时候，如果离线结果的领域是存在于该列表中，且离线结果的置信度大于等于阈值时，就会使用离线结果
	 *
	 * @param domains 本地优先的领域数组
	 */
	public void setLocalDomains(String[] domains) {
		this.localDomains = domains;
	}

	/**
	 * 设置云端优先模式下需要等待本地结果的云端领域，用于云端优先模式的时候，如果云端结果的领域不在该列表中，就会直接使用云端结果
	 *
	 * @param domains 云端领域数组
	 */
	public void setCloudDomains(String[] domains) {
		this.cloudDomains = domains;
	}

	/**
	 * 映射云端和本地的领域。</p>
	 * 用于合并云端和本地的结果的时候，如果两个结果的领域经过映射后是一致的，那么就会在匹配度大于阈值的时候，使用本地结果，否则使用云端结果
	 *
	 * @param cloudDomain 云端的领域
	 * @param localDomain 本地的领域
	 */
	public void putDomainMapping(String cloudDomain, String localDomain) {
		this.domainMap.put(cloudDomain, localDomain);
	}

	/**
	 * 获取离线结果的领域
	 *
	 * @return 离线结果的领域
	 */
	String getLocalDomain() {
		// Reads sem.domain from the local result; it is null when there is no parser or no sem,
		// and org.json's optString gives "" when the key is missing.
		String localDomain = null;
		if (localParser != null) {
			JSONObject semResult = localParser.getSem();
			if (semResult != null) {
				localDomain = semResult.optString("domain");
			}
		}
		Logger.debug(logTag, "Local domain=" + localDomain);
		return localDomain;
	}

	/**
	 * 获取在线结果的领域
	 * @return 获取在线结果的领域
	 */
	String getCloudDomain() {
		// Reads semantics.request.domain from the cloud result, with the same null and "" cases as
		// getLocalDomain.
		String cloudDomain = null;
		if (cloudParser != null) {
			JSONObject semResult = cloudParser.getSemantics();
			if (semResult != null) {
				JSONObject requestResult = semResult.optJSONObject("request");
				if (requestResult != null) {
					cloudDomain = requestResult.optString("domain");
				}
			}
		}
		Logger.debug(logTag, "Cloud domain=" + cloudDomain);
		return cloudDomain;
	}
	
	/**
	 * A "thresh" in the local result overrides the configured value; for example sem
	 * {"thresh":0.8} gives 0.8, and no sem gives localThreshold (0.6 by default).
	 */
	float getLocalThreshold() {
		float res = localThreshold;
		if (localParser != null) {
			JSONObject semResult = localParser.getSem();
			if (semResult != null) {
			    res  = (float)semResult.optDouble("thresh", localThreshold);
	
			}
		}
		Logger.debug(logTag, "getLocalRealThresh : " + res);
		return res;
	}

	/**
	 * Gives 0 with no local result, so any threshold check above zero then fails.
	 */
	float getLocalConfidence() {
		float res = 0.0f;
		if (localParser != null) {
			res = (float)localParser.getConf();
		}
		return res;
	}
	
	/**
	 * Audio data and volume events arrive too often to log.
	 */
	static boolean shouldLog(EngineMessage msgCode) {
	    boolean isHighFreqEvent =//高频事件
                msgCode == EngineMessage.MSG_RECORD_RECEIVE_DATA 
                || msgCode == EngineMessage.MSG_VOLUME_CHANGED;
	    return (!isHighFreqEvent);
	}
	
	/**
	 * Creates the engines in array order, cloud then local, skipping any null config or engine.
	 * Asset, VAD and AEC preparation failures post MSG_ERROR and return -1 at once. Otherwise
	 * errorCode is overwritten for each engine created, so the value returned is that of the last
	 * engine created.
	 */
	private int prepareEngines(EngineConfig[] engineConfigs, AIEngine[] engines) {
		int errorCode = 0;
		for(int i = 0; i < 2; i ++){
	        EngineConfig engineConfig = engineConfigs[i];
	        AIEngine engine = engines[i];
			// Runs before the null check below, for every index.
			prepareEngineConfig(engineConfig);

			if (engineConfig != null && engine != null ) {
				// copy assets resources
				if (engineConfig.getProvisionDir().equals("")) {
					// Extra files and the lua file are copied from assets into the resource dir,
					// and the lua path points at the copy.
					String[] extraArgs = engineConfig.getExtraArgs();
					if (extraArgs != null && extraArgs.length > 0) {
						for (String extraFile : extraArgs) {
							Util.copyResource(context, extraFile);
						}
					}
					Util.copyResource(context, engineConfig.getLuaFile());
					engineConfig.setLuaPath(Util.getResourceDir(context) + File.separator + engineConfig.getLuaFile());
				} else {
					engineConfig.setLuaPath(engineConfig.getProvisionDir() + File.separator + engineConfig.getLuaFile());
				}

				// VAD resources are prepared only when the config has VAD active; a failure posts
				// 70912.
				if (engineConfig.isVadActive()) {
					if (engineConfig.getProvisionDir().equals("")) {
						int vadCopyRes = engineConfig.getVadEngine().prepareResource(context);
						if (vadCopyRes == -1) {
							Message.obtain(engineHandler, EngineMessage.MSG_ERROR.getCode(), new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
							return -1;
						}
					} else {
						engineConfig.getVadEngine().setResourcePath(engineConfig.getProvisionDir() + File.separator + engineConfig.getVadEngine().getResourceName());
					}
				}

				// The echo config is copied from assets when no provision dir is set, or taken
				// from the provision dir; a copy failure posts 70919.
				if (AIConstant.NEW_ECHO_ENABLE) {
				    if (engineConfig.getProvisionDir().equals("")) {
				        // copy echo.cfg
				        int aecCopyRes = engineConfig.copyEchoConfig(context);
				        if (aecCopyRes == -1) {
				            Message.obtain(engineHandler, EngineMessage.MSG_ERROR.getCode(), new AIError(70919, "AEC资源准备失败，请检查是否存放在assets目录下")).sendToTarget();
				            return -1;
				        } 
				    } else {
				        engineConfig.setEchoCfgFile(engineConfig.getProvisionDir() + File.separator + AIConstant.ECHO_CFG_FILE);
				    }
				}
				
				// The config's string form is what the engine is created from.
				String configStr = engineConfig.toString();
				Logger.info(logTag, "config" +configStr);

				// createEngine returns the engine handle; 0 means creation failed.
				long res = engine.createEngine(configStr, context);
				Logger.debug(logTag,"AIEngine create return " + res + "." );

				if (res == 0) {
					errorCode = -1;
				} else {
					errorCode = 0;
				}
			}
		}
		return errorCode;
	}

	/**
	 * Diagnostic only; the message is otherwise dropped.
	 */
	private void logInvalidState(EngineMessage msgCode) {
		if (engineState != null) {
			Logger.debug(logTag,"Invalid State：" + engineState.name() + " when MSG: "
					+ msgCode.name());
		}
	}
	
	
	/**
	 * Does nothing when params or engine is null, which happens for the cloud when it is disabled
	 * or no cloud params were given.
	 */
	private void startEngine(RecognizerConfig params, AIEngine engine) {
		String recordId;
		if (params==null||engine==null) {
			return;
		}
		
		// Device info is uploaded each time a recognition starts.
		UploadUtil.uploadDeviceInfo(context, params);			
		// Unless the VAD path is "native", enabled params get a channel count taken from the
		// current network quality.
		if (!params.getVadPath().equals("native")) {
	        if (params.isEnabled()) {
	        	params.setChannelCount(Util.getNetworkQuality(context));
            }
	    }
		
		String paramStr = params.toString();
		Logger.debug(logTag, "SpeechParams:\t" + paramStr);
		
		// The record id is stored under the lock run() reads, so a fast first callback finds it; a
		// null id posts error 70902 and stores nothing.
		synchronized (recordIdTypes) {
			if ((recordId = engine.startRecognition(paramStr, this)) == null) {
				postEngineMessage(EngineMessage.MSG_ERROR, 
						new AIError(70902, "无法启动引擎!"));
				return;
			} else {
				recordIdTypes.put(engine.getEngineHandle(), recordId); 
			}
		}
	}
	
	/**
	 * Sample rate, bits and timeout all come from the current local params.
	 */
	private AudioRecorder createAudioRecorder() {
		return AudioRecorderFactory.createRecorder(
				localParams.getSampleRate(), 
				localParams.getSampleBits(), 
				localParams.getTimeoutSec());
	}
	
	/**
	 * Does nothing when no recorder exists; otherwise the returned session id replaces sessionId,
	 * which retires all callbacks of earlier sessions.
	 */
	private void startRecorder() {
		if (audioRecorder != null) {
			sessionId = audioRecorder.start(this);
			// In offline mode release is called on the recorder right after start.
			if (localParams.isOfflineMode()) {
				audioRecorder.release();
			}
		}
	}
	
	/**
	 * The request id serves as the wav file path; with an empty id no writer is made, and closing
	 * and writing are skipped by the same test.
	 */
	private void createWavWriter() {
		if (!TextUtils.isEmpty(this.localParams.getRequestId())) {// 录音文件名
			wavWriter = WavFileWriter.createWavFileWriter(
					new File(localParams.getRequestId()), 
					audioRecorder
					);
		}
	}
	
	/**
	 * Null-tolerant, so callers can pass the cloud engine even when it was never created.
	 */
	static void cancelEngine(AIEngine engine) {
		if (engine != null) {
			engine.cancel();
		}
	}
	
	private void cancelCloudWaitTimer() {
		if(cloudWaitTimer != null){
			cloudWaitTimer.cancel();
		}
	}	
	
	/**
	 * The max-speech timer is tied to the recorder, so it is cancelled whenever the recorder is
	 * unregistered.
	 */
	private void unregisterRecorder() {
		if (maxSpeechTimer != null) {
		    maxSpeechTimer.cancel();
		}
		// stop is called only if the recorder is still recording for this sink.
		if (audioRecorder != null && audioRecorder.isRecording(this)) {
				Logger.debug(logTag, "detect recording , unRegister recorder!");
				audioRecorder.stop(this);			    
		}
	}
	
	/**
	 * Removes only pending internal events (priority -1) from the worker queue; public commands
	 * stay queued.
	 */
	private void clearPendingMessages() {
		for (EngineMessage msgToBeRemoved : EngineMessage.values()) {
			if (msgToBeRemoved.getPriority() == -1) {
				if (engineHandler.hasMessages(msgToBeRemoved.code)) {
					engineHandler.removeMessages(msgToBeRemoved.code);
					Logger.debug(logTag, "clear message: " + msgToBeRemoved.name());
				}
			}
		}
	}
	
	/**
	 * Null-tolerant like cancelEngine.
	 */
	static void stopEngine(AIEngine engine) {
		if (engine != null) {
			engine.stop();
		}
	}
	
	/**
	 * Any earlier wait task is cancelled so that only one timeout is pending.
	 */
	private void scheduleCloudWaitTimeout() {
		if(cloudWaitTimer != null){
			cloudWaitTimer.cancel();
		}
		cloudWaitTimer = new CloudWaitTimeoutTask();
		// A java.util-style timer throws IllegalStateException if it or the task is cancelled;
		// that case is only printed, and no timeout then fires.
		try {
		    AITimer.getInstance().schedule(cloudWaitTimer, cloudWaitTimeout);
		} catch(IllegalStateException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Uses the same request-id test as createWavWriter.
	 */
	private void closeWavWriter() {
		if (!TextUtils.isEmpty(this.localParams.getRequestId())) {// 录音文件名
			wavWriter.closeWav();
		}
    }

	/**
	 * delete is the final step for an engine; MSG_RELEASE then drops the reference.
	 */
	static void releaseEngine(AIEngine engine) {
		if (engine != null) {
			engine.delete();
		}
	}
	
	/**
	 * Clears both results and their parsers, so the domain, confidence and threshold getters fall
	 * back to their no-result values.
	 */
	private void resetResults() {
		localResult = null;	    
		localParser = null;		
		cloudResult = null;
		cloudParser = null;
	}
	
	/**
	 * With a pause timeout of 0 or less the task is created but never scheduled, so no no-speech
	 * error can occur.
	 */
	private void scheduleNoSpeechTimeout() {
		if(noSpeechTimer != null){
			noSpeechTimer.cancel();
		}

		noSpeechTimer = new NoSpeechTimeoutTask();
		try {
			if(localParams.getPauseTimeout() > 0){
			    AITimer.getInstance().schedule(noSpeechTimer, localParams.getPauseTimeout());
			}
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Audio goes through the echo path when the native layer is ready or the new echo mode is on,
	 * and through plain feed otherwise.
	 */
	static void feedEngine(AIEngine engine, byte[] buffer) {
		if (engine != null) {
		    boolean newEchoValid =  RecognizerConfig.isNativeReady() || AIConstant.NEW_ECHO_ENABLE;//新aec调用方式
		    if (newEchoValid) {
		        engine.echo(buffer, buffer.length);
		    } else {
		        engine.feed(buffer);
		    }
	    }
	}

	/**
	 * Writes in recorder mode only, and only when a request id was given.
	 */
	private void writeWavData(byte[] buffer) {
		// As with create and close, the wav file is written in recorder mode only.
		if (!localParams.isCacheEnabled() && !TextUtils.isEmpty(this.localParams.getRequestId())) {// 录音文件名
			wavWriter.writeWavData(buffer);
		}
    }

	/**
	 * A timeout of 0 or less leaves no max-speech timer; otherwise seconds are turned into
	 * milliseconds, for example 60 becomes 60000.
	 */
	private void scheduleMaxSpeechTimeout() {
		if(maxSpeechTimer != null){
			maxSpeechTimer.cancel();
		}
		if (localParams.getTimeoutSec() > 0) {
			maxSpeechTimer = new MaxSpeechTimeoutTask();
			try {
				AITimer.getInstance().schedule(maxSpeechTimer,  localParams.getTimeoutSec() * 1000);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * The parser is built from the result's JSON text so domain, confidence and threshold can be
	 * read from it.
	 */
	private void setLocalResult(AIResult result) {
		localResult = result;
		localParser = new JSONResultParser(localResult.getResultObject().toString());
	}
	
	/**
	 * Same as setLocalResult, for the final cloud result.
	 */
	private void setCloudResult(AIResult result) {
		cloudResult = result;
		cloudParser = new JSONResultParser(cloudResult.getResultObject().toString());
	}
	
	/**
	 * True when the cloud domain matches no entry of cloudDomains; an empty list gives true.
	 */
	private boolean isCloudDomainNotListed() {
		boolean notInList = true;
		for (String domain : cloudDomains) {
			if (TextUtils.equals(getCloudDomain(), domain)) {
				notInList = false;
			}
		}
		return notInList;
	}

	/**
	 * With both results present and no custom rule, the local result wins if it meets the
	 * threshold and is in a local domain. Otherwise, when domainMap maps the cloud domain to the
	 * local domain, the local result still wins if its domain is listed and its confidence reaches
	 * domainMatchThreshold; every other case picks the cloud result. With only one result, that
	 * result is returned.
	 */
	private AIResult mergeResults() {
		AIResult res = null;
		if (mergeRule != null) {
			res = mergeRule.mergeResult(localResult, cloudResult);
		} else if (this.cloudResult != null && this.localResult != null) {
			//1 check domain in local list
			if(getLocalConfidence() >= getLocalThreshold() && isLocalDomain()){
				// Example: confidence 0.7 against threshold 0.6 with "music" in localDomains
				// returns the local result.
				res = localResult;
			} else {
				//2 check is cloud domain mapping to local
				String cloudDomain = getCloudDomain();
				String localDomain = getLocalDomain();
				// Example: cloud "audio" mapped to local "music", local confidence 0.5, below 0.6
				// but at least 0.4, with "music" listed: the local result is returned.
				if (TextUtils.equals(domainMap.get(cloudDomain),localDomain)) {
					//3 local is strong-hold & not weaken
					if (isLocalDomain() && getLocalConfidence() >= domainMatchThreshold) {
						Logger.info(logTag,"cloud.domain=local.domain,local is strong & conf >= lth, return local.");
                        res = this.localResult;
                    } else {
                        Logger.info(logTag,"cloud.domain=local.domain,local is weak, return cloud.");
                        res = this.cloudResult;
                    }
				} else {
					// When the mapped cloud domain differs from the local domain, the cloud result
					// is used regardless of local confidence.
					Logger.info(logTag,"cloud.domain!=local.domain, return cloud.");
					res = this.cloudResult;
				}
			}
		} else if (this.cloudResult != null) {
			res = this.cloudResult;
		} else  if (this.localResult != null) {
			res = this.localResult;
		}
		return res;
	}
	
	/**
	 * Uploads the final merged result, choosing cloud or local config and params by the result's
	 * shape; a JSON parse failure is only printed.
	 */
	private void dispatchFinalResult(AIResult result) {
		try {
			JSONObject jsobj = new JSONObject(result.toString());
			if (jsobj.has("result")) {
				JSONObject resultObj = jsobj.getJSONObject("result");
				// A result object containing "input" is uploaded with the cloud config and params;
				// any other with the local ones.
				if(resultObj.has("input")){
					UploadUtil.uploadMixAsrResultJson(jsobj,cloudConfig, cloudParams);
				}else{
					UploadUtil.uploadMixAsrResultJson(jsobj,localConfig, localParams);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 等待云端结果超时任务
	 */
	final class CloudWaitTimeoutTask extends TimerTask {
		/**
		 * Runs on the timer thread and only posts error 70910, which MSG_CLOUD_FAILED handles on
		 * the worker.
		 */
		@Override
		public void run() {
		    postEngineMessage(EngineMessage.MSG_CLOUD_FAILED, new AIError(70910, "等待云端结果超时"));			
			Logger.warn(logTag, "wait cloud result timeout!");
		}
	}

	/**
	 * 无声音超时任务
	 */
	final class NoSpeechTimeoutTask extends TimerTask{
		/**
		 * Posts error 70904 when the pause timeout passes before VAD reports speech.
		 */
		@Override
		public void run() {
		    postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70904,"没有检测到语音"));
		    Logger.warn(logTag, "no speech timeout!");
		}		
	}
	
	/**
	 * Posts error 70905 when speech lasts longer than the local timeout in seconds.
	 */
	final class MaxSpeechTimeoutTask extends TimerTask {
        @Override
        public void run() {
            postEngineMessage(EngineMessage.MSG_ERROR, new AIError(70905,"音频时长超出阈值"));
            Logger.warn(logTag, "max speech timeout");
            
        }
	}

}
