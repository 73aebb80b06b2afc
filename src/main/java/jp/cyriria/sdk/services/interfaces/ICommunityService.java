/*
 * Declares opening a community view, whose closing is reported through OpenHandler, and closing it
 * directly.
 */
package jp.cyriria.sdk.services.interfaces;

public interface ICommunityService {
    void open(OpenHandler handler);

    void close();

    public interface OpenHandler {
        void onClose();
    }
}
