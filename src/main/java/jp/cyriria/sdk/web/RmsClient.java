/*
 * Holds a Socket.IO connection to a channel server and routes its named events to registered
 * listeners. The calls go in order: init stores the server URL and ids and creates the maps, then
 * connect opens the socket with the guid as a uid header. After that, join and leave emit requests
 * for a channel, and listen registers a listener for an event on a joined channel. A channel
 * counts as joined only after the server's join_done event reaches joinCompleted, and connected
 * turns true only in onConnect. Event ids join application id, provider id, channel and event with
 * dots, and reset clears the connection state on disconnect.
 */
package jp.cyriria.sdk.web;

import android.util.Log;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean(scope = EBean.Scope.Singleton)
public class RmsClient implements IRmsClient {

    private static String Tag = "RmsClient";

    protected SocketIO socket;

    protected String serverUrl;

    protected String applicationId;

    protected String providerId;

    protected String guid;

    /**
     * Maps each full event id built by getEventId to its listener; incoming event names are looked
     * up here directly.
     */
    protected ConcurrentHashMap<String, IRmsEventListener> listeners;

    /**
     * Maps each joined channel to the event ids registered on it; a present key means joined, and
     * the list lets leaveCompleted drop those listeners.
     */
    protected ConcurrentHashMap<String, List<String>> mappingChannelsToEvents;

    protected boolean initialized;

    protected boolean connected;

    /**
     * Initializes the RMS client.
     *
     * @param serverUrl     RMSサーバURL
     * @param applicationId アプリケーションキー
     * @param providerId    プロバイダID
     * @param guid          ユーザID
     * @return 初期化完了した場合、trueを、すでに初期化してた場合、falseを返す
     */
    public boolean init(String serverUrl, String applicationId, String providerId, String guid) {

        boolean ret = false;
        // Only the first call has effect; a later init, even with different values, keeps the old
        // ids and returns false, and reset never clears initialized.
        if (!this.initialized) {

            Log.d(Tag, "Initialization.");

            this.serverUrl = serverUrl;
            this.applicationId = applicationId;
            this.providerId = providerId;
            this.guid = guid;

            this.initialized = true;
            this.connected = false;

            // The maps exist only from here on, so hasJoined, isListening and reset need init to
            // have run first.
            this.listeners = new ConcurrentHashMap<String, IRmsEventListener>();
            this.mappingChannelsToEvents = new ConcurrentHashMap<String, List<String>>();

            ret = true;
        } else {
            Log.w(Tag, "Already initialized.");
        }
        return ret;
    }

    /**
     * Established a connection to the RMS server.
     *
     * @return 接続開始した場合、trueを、すでに接続済みの場合、falseを返す
     */
    public boolean connect() {

        boolean ret = false;
        if (this.initialized) {

            // connected turns true only in onConnect, so until the server answers this check still
            // passes.
            if (!this.connected) {
                try {
                    Log.d(Tag, "Try to establish a connection...");
                    this.socket = new SocketIO(this.serverUrl);
                    this.socket.addHeader("uid", this.guid);
                    // The callback from createIOCallback drives all later state: the connected
                    // flag, confirmed joins and leaves, and event dispatch.
                    this.socket.connect(createIOCallback());

                    // true means the attempt started, not that the connection is up.
                    ret = true;
                } catch (MalformedURLException e) {
                    // Raised when serverUrl is not a valid URL; the method then returns false.
                    Log.e(Tag, e.getMessage());
                }
            } else {
                Log.w(Tag, "Connection already established.");
            }
        } else {
            Log.w(Tag, "Not initialized.");
        }
        return ret;
    }

    /**
     * Terminates the connection to the RMS server.
     *
     * @return 切断完了した場合、trueを、接続未の場合、falseを返す
     */
    public boolean disconnect() {

        boolean ret = false;
        if (this.connected) {
            Log.d(Tag, "Try to terminate the connection...");
            // State is cleared here directly as well as in onDisconnect, so it is already empty
            // when this method returns.
            this.socket.disconnect();
            this.reset();
            ret = true;
        } else {
            Log.w(Tag, "Connection not established.");
        }
        return ret;
    }

    /**
     * Joins a RMS channel.
     *
     * @param channel 接続先のチャンネルID
     * @return 参加要求した場合、trueを、すでに参加済みの場合、falseを返す
     */
    public boolean join(String channel) {

        boolean ret = false;
        if (this.connected) {
            // hasJoined only reflects channels confirmed by join_done, so true here means the
            // request was emitted, not that the channel is joined yet.
            if (!hasJoined(channel)) {
                Log.d(Tag, "Join channel " + channel);
                this.socket.emit("join", this.getChannel(channel));
                ret = true;
            } else {
                Log.w(Tag, "Already joined channel " + channel);
            }
        } else {
            Log.w(Tag, "Connection not established");
        }
        return ret;
    }

    /**
     * Leave a joined channel.
     *
     * @param channel 退出先のチャンネルID
     * @return 退出要求した場合、trueを、参加未の場合、falseを返す
     */
    public boolean leave(String channel) {

        boolean ret = false;
        if (this.connected) {
            // Listeners are not touched here; leaveCompleted removes the channel's listeners once
            // leave_done arrives.
            if (hasJoined(channel)) {
                Log.d(Tag, "Leave channel " + channel);
                this.socket.emit("leave", this.getChannel(channel));
                ret = true;
            } else {
                Log.w(Tag, "Can not leave not joined channel " + channel);
            }
        } else {
            Log.w(Tag, "Connection not established");
        }
        return ret;
    }

    /**
     * Listens a event in a joined channel.
     *
     * @param channel  チャンネルID
     * @param event    EventID
     * @param listener Eventリスナー
     * @return リスナー登録した場合、trueを、すでに登録済みの場合、falseを返す
     */
    public boolean listen(String channel, String event, IRmsEventListener listener) {

        boolean ret = false;
        if (this.connected) {
            if (hasJoined(channel)) {
                if (!this.isListening(channel, event)) {
                    Log.d(Tag, "Listen event " + event + " on channel " + channel);
                    // eventIds is the list joinCompleted created for this channel. The listener is
                    // stored under the full id and the id is recorded in that list so leaving can
                    // remove it: app A, provider P, channel c and event e give "A.P.c.e".
                    List<String> eventIds = this.mappingChannelsToEvents.get(channel);
                    String eventId = this.getEventId(channel, event);
                    this.listeners.put(eventId, listener);
                    eventIds.add(eventId);
                    ret = true;
                } else {
                    Log.w(Tag, "Already listening the event");
                }
            } else {
                Log.w(Tag, "Channel not joined");
            }
        } else {
            Log.w(Tag, "Connection not established");
        }
        return ret;
    }

    /**
     * Indicates whether the RMS client is initialized.
     *
     * @return 初期済みの場合、trueを、初期化未の場合、falseを返す
     */
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Indicates whether the connection to the RMS server is established.
     *
     * @return 接続済みの場合、trueを、接続未の場合にfalseを返す
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Indicates whether the channel is joined.
     *
     * @param channel チャンネルID
     * @return すでに参加済みの場合、trueを、参加未の場合、falseを返す
     */
    public boolean hasJoined(String channel) {
        return this.mappingChannelsToEvents.containsKey(channel);
    }

    /**
     * Indicates whether the channel listened.
     *
     * @param channel チャンネルID
     * @param event   EventID
     * @return すでに設定済みの場合、trueを、設定未の場合、falseを返す
     */
    public boolean isListening(String channel, String event) {
        String eventId = this.getEventId(channel, event);
        return this.listeners.containsKey(eventId);
    }

    /**
     * 送受信時のコールバックを生成する.
     *
     * @return コールバック
     */
    protected IOCallback createIOCallback() {

        // Socket.IO event names other than join_done and leave_done are looked up as full event
        // ids, so they reach a listener only when they match the app.provider.channel.event form
        // from getEventId.
        IOCallback callback = new IOCallback() {
            @Override
            public void onMessage(JSONObject json, IOAcknowledge ack) {
                try {
                    Log.d(Tag, "Server said:" + json.toString(2));
                } catch (JSONException e) {
                    Log.d(Tag, e.getMessage());
                }
            }

            @Override
            public void onMessage(String data, IOAcknowledge ack) {
                Log.d(Tag, "Server said: " + data);
            }

            @Override
            public void onError(SocketIOException socketIOException) {
                Log.e(Tag, socketIOException.getMessage());
            }

            @Override
            public void onDisconnect() {
                Log.d(Tag, "Connection terminated.");
                // A server-side disconnect clears the flag, listeners and joined channels just as
                // disconnect does.
                reset();
            }

            @Override
            public void onConnect() {
                Log.d(Tag, "Connection established.");
                // The only place connected becomes true.
                connected = true;
            }

            @Override
            public void on(String eventId, IOAcknowledge ack, Object... args) {

                if ("join_done".equals(eventId)) {
                    Log.d(Tag, "Joined channel");
                    joinCompleted(args);
                    Log.d(Tag, "Joined done channel");
                } else if ("leave_done".equals(eventId)) {
                    Log.d(Tag, "Leaved channel");
                    leaveCompleted(args);
                } else {
                    IRmsEventListener listener = listeners.get(eventId);
                    if (listener != null) {
                        Log.d(Tag, "Listener found for " + eventId);
                        // The event's arguments are passed to the listener unchanged.
                        listener.handle(args);
                    } else {
                        Log.w(Tag, "No listener found for " + eventId);
                    }
                }
            }
        };

        return callback;
    }

    /**
     * チャンネル参加の完了を処理する.
     */
    protected void joinCompleted(Object... args) {
        try {
            // The first argument must be a JSON object whose "room" string ends with the channel
            // after its last dot, so "A.P.c" yields "c"; any cast, lookup or index failure is only
            // logged.
            JSONObject room = (JSONObject) args[0];
            // Pattern.quote is needed because split takes a regex, where a bare dot would match
            // any character.
            String[] tmp = room.getString("room").split(Pattern.quote("."));
            String channel = tmp[tmp.length - 1];
            // A new empty list marks the channel joined; a repeated join_done replaces it and
            // forgets the recorded ids, though their listeners stay registered.
            this.mappingChannelsToEvents.put(channel, new CopyOnWriteArrayList<String>());
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }
    }

    /**
     * チャンネル退出の完了を処理する.
     */
    protected void leaveCompleted(Object... args) {
        try {
            JSONObject room = (JSONObject) args[0];
            Log.d(Tag, room.getString("room"));
            String[] tmp = room.getString("room").split(Pattern.quote("."));
            String channel = tmp[tmp.length - 1];
            // Each listener recorded for the channel is removed before the channel key, so
            // isListening turns false for its events; an unknown channel gives null here and the
            // resulting exception is only logged.
            List<String> eventIds = this.mappingChannelsToEvents.get(channel);
            if (eventIds.size() > 0) {
                for (String evtId : eventIds) {
                    this.listeners.remove(evtId);
                }
            }
            this.mappingChannelsToEvents.remove(channel);
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }
    }

    /**
     * チャンネル指定用のJSONを生成する.
     *
     * @param channel チャンネルkey
     * @return チャンネル指定用のJSON
     */
    protected JSONObject getChannel(String channel) {
        // Payload sent with both join and leave, identifying the application, provider and
        // channel.
        JSONObject object = new JSONObject();
        try {
            object.put("app_id", this.applicationId);
            object.put("provider_id", this.providerId);
            object.put("channel", channel);
        } catch (JSONException e) {
            Log.w(Tag, e.getMessage());
        }
        return object;
    }

    /**
     * イベントIDを取得する.
     *
     * @param channel チャンネルKEY
     * @param event   イベントKEY
     * @return イベントID
     */
    protected String getEventId(String channel, String event) {
        return this.applicationId + "." + this.providerId + "." + channel + "." + event;
    }

    /**
     * 情報をリセットする.
     */
    protected void reset() {
        // initialized and the stored ids survive, so connect can be called again without a new
        // init.
        connected = false;
        this.listeners.clear();
        this.mappingChannelsToEvents.clear();
    }


}
