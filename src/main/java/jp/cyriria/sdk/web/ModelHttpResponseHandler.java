/*
 * Callback pair receiving either one parsed model object or an SYError.
 */
package jp.cyriria.sdk.web;

import jp.cyriria.sdk.models.SYError;

/**
 * 独自実装したModelクラス対応のResponseHandler.
 *
 * @param <T>ModelClass
 */
public interface ModelHttpResponseHandler<T> {
    void onSuccess(T object);
    void onFailure(SYError error);
}
