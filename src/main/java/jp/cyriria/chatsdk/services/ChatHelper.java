/*
 * Prepares chat traffic around a network layer. prepareToConnect loads the NG word list and the
 * message filters from two services and calls onPrepare once both have arrived. prepareToSend
 * screens a message for emoji and NG words, wraps it with a message id into Base64 and records it
 * in the chat log. filterMessages decodes incoming Base64 payloads and drops those from blocked
 * senders or blocked message ids. A background thread started by prepareToConnect uploads the chat
 * log at most every 30 seconds once a message has been recorded. prepareToConnect must have
 * completed before filterMessages or checkNgword run, because they read the loaded maps and list
 * without null checks.
 */
package jp.cyriria.chatsdk.services;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.cyriria.chatsdk.chatlog.ChatLogService;
import jp.cyriria.chatsdk.models.internal.ChatApplicationError;
import jp.cyriria.chatsdk.models.internal.ChatFilter;
import jp.cyriria.chatsdk.models.internal.NGword;
import jp.cyriria.chatsdk.models.internal.NGwordCheck;
import jp.cyriria.chatsdk.services.interfaces.IChatHelper;
import jp.cyriria.chatsdk.web.services.ChatFilterService;
import jp.cyriria.chatsdk.web.services.NGwordService;
import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;
import jp.cyriria.sdk.services.Platform;
import jp.cyriria.sdk.web.ListHttpResponseHandler;
import jp.cyriria.sdk.web.ModelHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "NewApi" })
@EBean(scope = EBean.Scope.Singleton)
public class ChatHelper implements IChatHelper {
	
	private static String TAG = "ChatService";

	@Bean(ChatLogService.class)
	ChatLogService logService;
	@Bean(ChatFilterService.class)
	ChatFilterService filterService;
	@Bean(NGwordService.class)
	NGwordService ngwordService;
	@Bean(Platform.class)
	Platform platform;
	
	// True from the start of prepareToConnect until onPrepare fires, so whichever load finishes
	// second calls onPrepare, and only once per call.
	boolean initializing;

	List<String> ngWords;
	// The params key whose text is screened; while it is null, checkNgword lets every message
	// through.
	String keyForNgword;
	
	// Maps each sender guid to its blocked message ids, stored as map keys.
	Map<String,Map<String,Boolean>> filteredMessages;
	// Sender guids whose messages are all dropped.
	Map<String,Boolean> filteredUsers;
	
	Thread thread = null;
	// Minimum gap between two log uploads in milliseconds: 30 * 1000, which is 30 seconds.
	private static long logInterval = 30 * 1000;
	// Earliest time in epoch milliseconds for the next upload; the log thread writes it and
	// prepareToConnect resets it, hence volatile.
	volatile long logTs;
	// Set when a message is saved to the log and never cleared, so uploads continue every interval
	// afterwards.
	volatile boolean logSend;
	
	@Override
	public void prepareToConnect(final prepareToConnectHandler handler) {
		this.initializing = true;
		final ChatHelper helper = this;
		// Resetting it lets the next loop pass upload at once if logSend is set.
		this.logTs = 0;

		this.ngwordService.get(new ModelHttpResponseHandler<NGword>(){
			@Override
			public void onFailure(SYError err) {
				handler.onFailure(err);
			}

			@Override
			public void onSuccess(NGword ngword){
				// If the filters are not loaded yet, onPrepare is left to the filter callback,
				// which checks ngWords in turn.
				ChatHelper.this.ngWords = ngword.ngWords;
				if (helper.filteredMessages != null && initializing) {
					handler.onPrepare();
					initializing = false;
				}
			}
		});
		this.filterService.get(new ListHttpResponseHandler<ChatFilter>() {
			@Override
			public void onFailure(SYError err) {
				handler.onFailure(err);
			}

			@Override
			public void onSuccess(ModelList<ChatFilter> filter) {
				// Both maps are built locally and then assigned whole, replacing the earlier
				// filters rather than merging with them.
				Map<String,Boolean> filteredUsers = new HashMap<String,Boolean>();
				Map<String,Map<String,Boolean>> filteredMessages = new HashMap<String,Map<String,Boolean>>();
				for (ChatFilter f : filter.getList()) {
					Log.w(TAG, f.type + " " + f.guid + " " + f.messageId);
					// For example, guid "A" with another type and message id "A_1" adds A -> {A_1}
					// to filteredMessages instead of blocking A.
					if ("guid".equals(f.type)) {
						filteredUsers.put(f.guid, true);
						continue;
					}
					if (!filteredMessages.containsKey(f.guid)) {
						filteredMessages.put(f.guid, new HashMap<String, Boolean>());
					}
					filteredMessages.get(f.guid).put(f.messageId, true);
				}
				helper.filteredMessages = filteredMessages;
				helper.filteredUsers = filteredUsers;
			
				if (helper.ngWords!= null && initializing) {
					handler.onPrepare();
					initializing = false;
				}
			}
		});
		// Handles a repeat call when both lists are already loaded from before: onPrepare fires at
		// once, while the two requests still refresh the lists.
		if(filteredMessages != null && ngWords != null && initializing){
			handler.onPrepare();
			initializing = false;
		}
		
		// One log thread per helper; it polls every second, never exits, and prints and ignores
		// any exception.
		if(thread == null){
			thread = new Thread(new Runnable() {
				public void run() {
					while(true){
						try{
							if(logSend && System.currentTimeMillis() > logTs){
								logTs = System.currentTimeMillis() + logInterval;
								Log.d(TAG, "sendChatLogs");
								logService.send();
							}
							Thread.sleep(1 * 1000);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public void prepareToSend(String channelId,String targetGuid,final JSONObject message,boolean isEmojiNg,final prepareToSendHandler handler) throws JSONException {
		// The message id is this guid plus the current time, e.g. guid "u1" at 5000 ms gives
		// "u1_5000".
		final String guid = this.platform.getGuid();
		this.checkNgword(message,isEmojiNg,new ngwordHandler() {
			@Override
			public void isOk() {
				Log.d("ChatHelper", "check NG ok");

				//FIXME guidやchannle_guidなど内部的なカラムをparamsに含めず、messageに含める形にする
				JSONObject obj = new JSONObject();
				try {
					obj.put("message_id",guid + "_" + String.valueOf(System.currentTimeMillis()));
					obj.put("params",message);
					// The Base64 is encoded before guid, channel_id or target are added, so the
					// sent payload carries only message_id and params, while the logged record
					// also has the routing fields.
					String base64 = Base64.encodeToString(obj.toString().getBytes(), Base64.DEFAULT);
					
					obj.put("guid", platform.getGuid());
					// channelId wins over targetGuid; with neither set nothing is logged, but the
					// payload is still handed on.
					if(channelId != null){
						obj.put("channel_id", channelId);
						logService.saveRecord("public", obj);
						logSend = true;
					}else if(targetGuid != null){
						obj.put("target", targetGuid);
						logService.saveRecord("private", obj);
						logSend = true;
					}
					
					Log.d("ChatHelper", "make base64:" + base64);
					
					handler.onPrepare(base64);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void isNg(SYError err) {
				Log.d("ChatHelper", err.toString());
				Log.d("ChatHelper", "check NG ng");
				handler.onFailure(err);
			}
		});
	}

	@Override
	public void filterMessages(String channelId, String messageJson, String[] senders, filterMessageHandler handler) throws JSONException {
		//filter messages, then push them
		JSONArray results = new JSONArray();
		JSONArray messages = new JSONArray(messageJson);
		// senders and the decoded array are paired by index; if the array is shorter, getString
		// throws from outside the try and the whole call fails.
		for(int i = 0; i < senders.length; i++){
			String sender = senders[i];
			String message = messages.getString(i);
			
			// filter message
			if(!filteredUsers.containsKey(sender)) {
				try {
					// Each entry is expected to be Base64 of the JSON built by prepareToSend;
					// undecodable or unparsable entries are skipped rather than failing the batch.
					String json = new String(Base64.decode(message.getBytes(), Base64.DEFAULT),"UTF-8");
					JSONObject obj = new JSONObject(json);
					if (obj.has("params")) {
						//check filteredmessages
						if (!obj.has("message_id") || !this.filteredMessages.containsKey(sender) 
								|| !this.filteredMessages.get(sender).containsKey(obj.getString("message_id"))) {
							// The output object takes guid and channel from the call's arguments,
							// not from fields inside the payload.
							JSONObject m = new JSONObject();
							m.put("guid", sender);
							m.put("channel_id", channelId);
							m.put("params",obj.getJSONObject("params"));
							results.put(m);
						}
					}
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}catch(JSONException e){
					e.printStackTrace();
				}catch(IllegalArgumentException e){
					// not Base64
					e.printStackTrace();
				}
			}
		}
		handler.onMessage(results);
	}

	// Until this is called, checkNgword screens nothing.
	public void setNgwordCheck(String key){
		this.keyForNgword = key;
	}

	// Calls exactly one of handler.isOk or handler.isNg, either directly or after an asynchronous
	// server check.
	protected void checkNgword(final JSONObject params,boolean isEmojiNg,final ngwordHandler handler) throws JSONException{
		if(this.keyForNgword != null && params.has(this.keyForNgword)){
			String src = params.getString(this.keyForNgword);
			
			if(isEmojiNg){
				//ngword emoji check
				ArrayList<String> emojis = new ArrayList<String>();
				// Any surrogate pair, meaning a code point above U+FFFF, counts as an emoji; the
				// loop stops at length - 1 so charAt(i + 1) stays in range.
				for(int i = 0;i < src.length() - 1;i++){
					char surrogate1 = src.charAt(i);
					char surrogate2 = src.charAt(i + 1);
					
					if(Character.isSurrogatePair(surrogate1, surrogate2)){
						int codepoint = Character.toCodePoint(surrogate1, surrogate2);
			
						Log.w("TAG","emoji detected: " + surrogate1 + "," + surrogate2 + " " + String.valueOf(Character.toChars(codepoint)));
						emojis.add(String.valueOf(Character.toChars(codepoint)));
					}
				}
				if(emojis.size() > 0){
					JSONObject obj = new JSONObject();
					obj.put("ng_words", emojis);
					// Uses code 30003, not the 30002 of ngwordDetectedError, though the message
					// text is the same.
					handler.isNg(new SYError(30003,ChatApplicationError.NGWORD_DETECTED_MSG,obj));
					return;
				}
			}
			//全角半角、大文字小文字を区別しない
			String target = Normalizer.normalize(src, Normalizer.Form.NFKC);
			target = target.toUpperCase();
			// Local matching is only a pre-filter: the first hit sends the original text to the
			// server, whose verdict decides; with no hit the message passes without any request.
			for(String w : this.ngWords){
				if(target.indexOf(w.toUpperCase()) != -1){
					//サーバーのチェック
					this.ngwordService.isNg(src, new ModelHttpResponseHandler<NGwordCheck>() {
						@Override
						public void onFailure(SYError error) {
							handler.isNg(error);
						}
						@Override
						public void onSuccess(NGwordCheck check) {
							if(!check.valid){
								handler.isNg(ChatApplicationError.ngwordDetectedError(check.ngWords));
							}else{
								handler.isOk();
							}
						}
					});
					return;
				}
			}
		}
		handler.isOk();
	}
	
	// Receives checkNgword's single verdict.
	protected interface ngwordHandler{
		public void isOk();
		public void isNg(SYError err);
	}
}
