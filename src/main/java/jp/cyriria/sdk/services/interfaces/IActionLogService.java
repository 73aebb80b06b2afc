/*
 * Declares the same six action-log operations as IActionLogCoreService, with identical signatures.
 */
package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

public interface IActionLogService {
    void startSession();

    void endSession();

    void logEvent(String event, HashMap<String, String> parameters);

    void logBoot();

    void logTap(String src, String dst);

    void setUserId(String userId);
}
