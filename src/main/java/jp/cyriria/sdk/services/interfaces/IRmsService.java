/*
 * Declares binding a callback to an event on a named channel and joining or leaving channels; each
 * returns a boolean.
 */
package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.socketio.rms.Callback;

public interface IRmsService {
    boolean registerEvent(String channelName, String eventName, Callback callback);

    boolean joinTo(String channelName);

    boolean leaveFrom(String channelName);
}
