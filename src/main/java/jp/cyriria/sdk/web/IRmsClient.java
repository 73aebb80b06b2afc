package jp.cyriria.sdk.web;

/**
 * RMSクライアントで共通的な実装を定義したインターフェース.
 */
public interface IRmsClient {

    /**
     * Initializes the RMS client.
     * @param serverUrl RMSサーバURL
     * @param applicationId アプリケーションキー
     * @param providerId プロバイダID
     * @param guid ユーザID
     * @return 初期化完了した場合、trueを、すでに初期化してた場合、falseを返す
     */
    boolean init(String serverUrl, String applicationId, String providerId, String guid);

    /**
     * Established a connection to the RMS server.
     * @return 接続開始した場合、trueを、すでに接続済みの場合、falseを返す
     */
    boolean connect();

    /**
     * Terminates the connection to the RMS server.
     * @return 切断完了した場合、trueを、接続未の場合、falseを返す
     */
    boolean disconnect();

    /**
     * Joins a RMS channel.
     * @param channel 接続先のチャンネルID
     * @return 参加要求した場合、trueを、すでに参加済みの場合、falseを返す
     */
    boolean join(String channel);

    /**
     * Leave a joined channel.
     * @param channel 退出先のチャンネルID
     * @return 退出要求した場合、trueを、参加未の場合、falseを返す
     */
    boolean leave(String channel);

    /**
     * Listens a event in a joined channel.
     * @param channel チャンネルID
     * @param event EventID
     * @param listener Eventリスナー
     * @return リスナー登録した場合、trueを、すでに登録済みの場合、falseを返す
     */
    boolean listen(String channel, String event, IRmsEventListener listener);

    /**
     * Indicates whether the RMS client is initialized.
     * @return 初期済みの場合、trueを、初期化未の場合、falseを返す
     */
    boolean isInitialized();

    /**
     * Indicates whether the connection to the RMS server is established.
     * @return 接続済みの場合、trueを、接続未の場合にfalseを返す
     */
    boolean isConnected();

    /**
     * Indicates whether the channel is joined.
     * @param channel チャンネルID
     * @return すでに参加済みの場合、trueを、参加未の場合、falseを返す
     */
    boolean hasJoined(String channel);

    /**
     * Indicates whether the channel listened.
     * @param channel チャンネルID
     * @param event EventID
     * @return すでに設定済みの場合、trueを、設定未の場合、falseを返す
     */
    boolean isListening(String channel, String event);
}
