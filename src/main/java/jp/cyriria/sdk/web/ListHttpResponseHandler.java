/*
 * Callback pair receiving either a ModelList of results or an SYError.
 */
package jp.cyriria.sdk.web;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;

public interface ListHttpResponseHandler<T> {
    void onSuccess(ModelList<T> list);
    void onFailure(SYError error);
}
