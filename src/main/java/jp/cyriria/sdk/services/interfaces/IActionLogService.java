package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

/**
 * Declares the same operations as IActionLogCoreService; keep both signatures in step.
 */
public interface IActionLogService {
    void startSession();

    void endSession();

    void logEvent(String event, HashMap<String, String> parameters);

    void logBoot();

    void logTap(String componentId, String componentGroupId);

    void setUserId(String userId);
}
