/*
 * Implementations receive an EventBus instance through setEventBus, the only method declared.
 */
package jp.cyriria.sdk.services.interfaces;

import de.greenrobot.event.EventBus;

/**
 * <h1>SDK拡張用のService共通インタフェース</h1>
 * <p>
 * このインタフェースはサービスに対して、EventBusの注入を実装します。
 * </p>
 */
public interface IService {
    void setEventBus(EventBus eventBus);
}
