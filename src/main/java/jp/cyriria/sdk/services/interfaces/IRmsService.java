package jp.cyriria.sdk.services.interfaces;

import jp.cyriria.socketio.rms.Callback;

/**
 * Each method returns a boolean reporting whether the request was accepted.
 */
public interface IRmsService {
    boolean registerEvent(String namespace, String eventName, Callback callback);

    boolean joinTo(String namespace);

    boolean leaveFrom(String namespace);
}
