package jp.cyriria.sdk.web;

/**
 * A interface for RMS event listener.
 */
public interface IRmsEventListener {

    /**
     * RMSイベントを受信時のコールバックを実装.
     * @param params コールバック時に渡されるパラメータ
     */
    void handle(Object... params);
}
