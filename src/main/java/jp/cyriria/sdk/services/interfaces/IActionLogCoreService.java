/*
 * Declares the action-log operations: session start and end, named events with string parameters,
 * boot and tap records, and setting the user id.
 */
package jp.cyriria.sdk.services.interfaces;

import java.util.HashMap;

public interface IActionLogCoreService {
    void startSession();

    void endSession();

    void logEvent(String event, HashMap<String, String> parameters);

    void logBoot();

    void logTap(String src, String dst);

    void setUserId(String userId);
}
