/*
 * Unit of work that Service.callInThread runs once on its worker thread.
 */
package jp.cyriria.sdk.unity.services;

public interface ServiceCommand {
    public void execute();
}
