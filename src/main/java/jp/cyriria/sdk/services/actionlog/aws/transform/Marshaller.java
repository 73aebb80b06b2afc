/*
 * Contract for converting an R input into a T output.
 */
package jp.cyriria.sdk.services.actionlog.aws.transform;

public interface Marshaller<T, R> {
    T marshall(R input) throws Exception;
}
