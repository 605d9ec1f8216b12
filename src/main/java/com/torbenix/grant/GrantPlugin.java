/*
 * Connects Unity script calls to the permission helpers on Unity's current activity. Initialize
 * stores the name of the game object that will receive replies and starts GrantManager.
 * GetPermissionState checks one permission. CheckPermission parses a JSON request and hands it to
 * GrantDelegate along with its callbackid. onAsyncCallResponse writes that id back into the
 * response and sends it to the stored object's onCheckPermissionResult. Initialize must run before
 * any response arrives, or the reply goes to an empty object name.
 */
package com.torbenix.grant;

import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GrantPlugin {

    /**
     * Empty until Initialize runs; every reply from onAsyncCallResponse is addressed to this name.
     */
    private static String gameObjectName = "";

    public static void Initialize(String name){
        gameObjectName = name;
        GrantManager.initGrantManager(UnityPlayer.currentActivity);
    }

    public static int GetPermissionState(String permission){
        // Receives checkSelfPermission's result: 0 for granted, -1 for denied.
        int state = 0;
        try{
            state = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,permission);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        Log.d("Unity", String.format("HasPermission : %s ? result: %d", permission, state));
        return state;
    }


    /**
     * 提交权限请求
     * @param jsonParams JSON 参数，可包含 "callbackid"
     */
    public static void CheckPermission(String jsonParams) {
        JSONObject params = null;
        try{
            params = new JSONObject(jsonParams);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Malformed JSON ends the call here, so no request is made and no reply is ever sent.
        if(params == null){
            return;
        }

        // Stays -1 when the key is absent or its value cannot be read as an int.
        int callbackid = -1;
        if(params.has("callbackid")){
            try{
                callbackid = params.getInt("callbackid");
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // callbackid需要服务的返回中原样返回
        GrantDelegate.checkPermission(UnityPlayer.currentActivity,callbackid,params, true);
    }

    /**
     * 相应函数接口
     * @param callbackid 申请权限的流水id
     */
    public static void onAsyncCallResponse(int callbackid, JSONObject jsonResp, String errorMsg) {
        try{
            // Overwrites any callbackid already in jsonResp, so Unity can match the reply to its
            // request.
            jsonResp.put("callbackid",callbackid);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String result = jsonResp.toString();
        Log.d("Grant", String.format("AsyncCallResponse: CID: %d JSON: %s", callbackid, result));
        UnityPlayer.UnitySendMessage(gameObjectName, "onCheckPermissionResult", result);
    }
}
