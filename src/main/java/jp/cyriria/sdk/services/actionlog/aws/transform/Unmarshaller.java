/*
 * Contract for reading an R source into a T result.
 */
package jp.cyriria.sdk.services.actionlog.aws.transform;

public interface Unmarshaller<T, R> {
    T unmarshall(R input) throws Exception;
}
