package jp.cyriria.sdk.services.actionlog.aws.transform;

import com.amazonaws.transform.JsonUnmarshallerContext;

/**
 * Json Unmarshaller for AWS Services that do not return content in the response.
 */
public class VoidJsonUnmarshaller<T> implements Unmarshaller<T, JsonUnmarshallerContext> {

    /**
     * Always returns null, since there is no response body to read; the context is not touched.
     */
    @Override
    public T unmarshall(JsonUnmarshallerContext context) throws Exception {
        return null;
    }
}
