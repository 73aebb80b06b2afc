/*
 * Opens and closes the community view for Unity through CommunityService_. Both calls pass a
 * ServiceCommand to callInThread. Only open reports back, to the "CommunityHandler" GameObject.
 */
package jp.cyriria.sdk.unity.services;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdk.services.CommunityService_;
import jp.cyriria.sdk.services.interfaces.ICommunityService;

import org.json.JSONObject;

public class CommunityService extends Service {
    private final static String HANDLER = "CommunityHandler";
	/**
	 * Despite its name, the "DidOpen" message is sent from onClose, so Unity hears it when the
	 * view is closed, not when it appears. The payload is always "{}".
	 */
	public static void open(){
	    callInThread(new ServiceCommand() {         
	        @Override
	        public void execute() {
	            Activity activity = UnityPlayer.currentActivity;  
	            CommunityService_ service = CommunityService_.getInstance_(activity);
	            service.open(new ICommunityService.OpenHandler() {
                    @Override
                    public void onClose() {
                        JSONObject dataJSONObj = new JSONObject();
                        UnityPlayer.UnitySendMessage(HANDLER, "DidOpen",dataJSONObj.toString());
                    }
	            });
	        }
	    }); 
	}
	/**
	 * No handler is passed, so closing sends no message to Unity. It is unclear from this code
	 * whether the onClose registered by open will then send "DidOpen".
	 */
	public static void close(){
        callInThread(new ServiceCommand() {         
            @Override
            public void execute() {
                Activity activity = UnityPlayer.currentActivity;  
                CommunityService_ service = CommunityService_.getInstance_(activity);
                service.close();
            }
        }); 
	}
}
