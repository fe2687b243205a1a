/*
 * Drives licence activation through a native engine held in a process-wide singleton. init fills
 * an EngineConfig with the keys, turns cloud use off, sets serial-number, provision and Lua paths,
 * creates the engine from the config's string form and stores a JSON payload holding the
 * activation key. isAuthed and doAuth send that payload through AIEngine.aiengine_opt with option
 * 10 or 11 and read the reply back from the same buffer. doAuth also reports the outcome to the
 * registered AIAuthListener. The config setters must run before init, and destroy releases the
 * engine and drops the singleton.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;

import com.quavador.AIEngine;
import com.quavador.EngineConfig;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIAuthListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AIAuthEngine {
    public static final String TAG = "AIAuthEngine";
    /**
     * Shared by all callers; created by the first getInstance call and reset to null by destroy,
     * so the next call builds a fresh object.
     */
    private static AIAuthEngine instance = null;
    /**
     * Null until init runs and again after destroy; isAuthed and doAuth treat null as not
     * initialised and return false at once.
     */
    private AIEngine engine = null;
    private EngineConfig authConfig;
    /**
     * Built by init right after the engine is created, holding the activation key that both
     * isAuthed and doAuth send.
     */
    private JSONObject activationPayload;

    private AIAuthListener authListener ;

    private AIAuthEngine(Context context){
        authConfig = new EngineConfig(context,false,false);
    }

    /**
     * The context is used only on the first call; later calls return the existing object and
     * ignore their argument.
     */
    public static AIAuthEngine getInstance(Context context){
        if (instance == null){
            instance = new AIAuthEngine(context);
        }
        return instance;
    }

    public boolean isAuthed(){
        if (engine == null) {
            Logger.error(TAG, "Pls init engine first!");
            return false;
        }
        boolean result = false;

        // The native call reads the payload from this buffer and writes its reply into it, so the
        // payload must fit in 1024 bytes; a longer one makes System.arraycopy throw
        // IndexOutOfBoundsException.
        byte[] optBuffer = new byte[1024];

        byte[] payloadTmp = activationPayload.toString().getBytes();
        System.arraycopy(payloadTmp, 0, optBuffer, 0, payloadTmp.length);
        Logger.debug(TAG, "Input:" + activationPayload.toString());

        int ret = AIEngine.aiengine_opt(engine.getEngineHandle(), 10, optBuffer, optBuffer.length);
        if (ret == -1) {
            Logger.error(TAG, "opt: 10 not support!");
            return false;
        }
        // The whole 1024-byte buffer is decoded, including any unused bytes after the reply.
        String resultTmp = new String(optBuffer);
        Logger.debug(TAG, resultTmp);

        try {
            JSONObject jsonObject = new JSONObject(resultTmp);
            // Only the presence of a success key counts, not its value; a reply without it, or one
            // that fails to parse, leaves result false.
            if (jsonObject.has("success")){
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setOnAuthListener(AIAuthListener listener) {
        this.authListener = listener;
    }

    /**
     * Whenever a listener is set, each return path first reports to it exactly once: onAuthSuccess
     * when the reply has a success key, otherwise onAuthFailed with a message.
     */
    public boolean doAuth(){
        String message = null;
        boolean result = false;
        if (engine == null) {
            message = "Please init engine first!";
            Logger.error(TAG,message);
            if (authListener!=null) {
                authListener.onAuthFailed(message);
            }
            return false;
        }
        // Same shared in-and-out buffer as isAuthed, here with option 11, so the same 1024-byte
        // limit on the payload applies.
        byte[] optBuffer = new byte[1024];

        byte[] payloadTmp = activationPayload.toString().getBytes();
        System.arraycopy(payloadTmp, 0, optBuffer, 0, payloadTmp.length);
        int ret = AIEngine.aiengine_opt(engine.getEngineHandle(), 11, optBuffer, optBuffer.length);
        if (ret == -1) {
            message = "opt: 11 not support!";
            Logger.error(TAG,message);
            if (authListener!=null) {
                authListener.onAuthFailed(message);
            }
            return false;
        }
        String resultTmp = new String(optBuffer);
        Logger.debug(TAG, resultTmp);

        try {
            JSONObject jsonObject = new JSONObject(resultTmp);
            if (jsonObject.has("success")) {
                result = true;
            } else {
                // Without a success key the whole reply becomes the failure message handed to the
                // listener.
                message = jsonObject.toString();
                Logger.warn(TAG,message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
            message = "授权失败";
        }
        if (result){
            if (authListener != null) {
                authListener.onAuthSuccess();
            }
        }else {
            if (authListener != null) {
                authListener.onAuthFailed(message);
            }
        }
        return result;
    }

    /**
     * 传递key初始化对象
     *
     * @param appKey            云端注册appKey
     * @param appSecret         云端注册appSecret
     * @param activationKey     licence文件的activationKey字段
     * @throws FileNotFoundException 证书文件准备失败时抛出
     */
    public void init(String appKey,String appSecret,String activationKey) throws FileNotFoundException {

        // Keys go into authConfig before the engine is created at the end of init, since the
        // engine is built from authConfig.toString().
        authConfig.setAppKey(appKey);
        authConfig.setSecretKey(appSecret);
        // 关闭云端功能
        authConfig.disableCloud();

        // serialNumber支持多个路径，以逗号分隔
        String serialNumberPath = Util.getResourceDir(authConfig.getContext()) + File.separator + ".serialNum";
        // Example: with storage mounted the value becomes "<resource dir>/.serialNum,<external
        // storage>/.serialNum"; if the canonical path lookup throws, only the first path is kept.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                serialNumberPath = serialNumberPath + "," + Environment.getExternalStorageDirectory().getCanonicalPath()
                        + File.separator + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        authConfig.setSerialNumber(serialNumberPath);

        // With no provision dir set, the provision file is prepared by the helper, and a -1 result
        // stops init before any engine exists.
        if (authConfig.getProvisionDir().equals("")) {
            if (authConfig.getProvisionHelper().prepareProvision(authConfig.getContext()) == -1) {
                throw new FileNotFoundException("70913证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
            }
        }

        // With no provision dir, the Lua file is copied into the app resource dir and used from
        // there; otherwise it is expected under the provision dir.
        if (authConfig.getProvisionDir().equals("")) {
            Util.copyResource(authConfig.getContext(), authConfig.getLuaFile());
            authConfig.setLuaPath(Util.getResourceDir(authConfig.getContext()) + File.separator + authConfig.getLuaFile());
        } else {
            authConfig.setLuaPath(authConfig.getProvisionDir() + File.separator + authConfig.getLuaFile());
        }

        Logger.debug(TAG,authConfig.toString());

        // The engine is created last so it receives every setting written above.
        engine = new AIEngine();
        engine.createEngine(authConfig.toString(), authConfig.getContext());
        activationPayload = new JSONObject();
        try {
            activationPayload.put("activationKey", activationKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 设置partnerKey
     */
    public void setDBable(String partnerkey) {
        authConfig.setPartnerKey(partnerkey);
    }

    /**
     * 设置外部资源存储路径
     *
     * @param resStoragePath 打包到assets下的资源文件在sd卡上的存放目录
     */
    public void setResStoragePath(String resStoragePath) {
        // init reads the provision dir, so this only takes effect when called before init.
        authConfig.setProvisionDir(resStoragePath);
    }

    /**
     * After destroy this object has a null authConfig, so callers must fetch a new one through
     * getInstance rather than calling init on it again.
     */
    public void destroy(){
        if (engine != null) {
            engine.delete();
            engine = null;
        }

        authListener = null;
        authConfig = null;
        instance = null;
    }
}
