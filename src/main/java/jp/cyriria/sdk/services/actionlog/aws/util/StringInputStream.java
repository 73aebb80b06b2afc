/*
 * Byte stream over a string's UTF-8 bytes that keeps the source string so getString can return it
 * later.
 */
package jp.cyriria.sdk.services.actionlog.aws.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringInputStream extends ByteArrayInputStream {
    private static final String DEFAULT_ENCODING = "UTF-8";
    private final String string;
    private static final Charset UTF8 = Charset.forName(DEFAULT_ENCODING);

    public StringInputStream(String value) throws UnsupportedEncodingException {
        // Encoding through the Charset overload cannot throw UnsupportedEncodingException,
        // although the constructor declares it.
        super(value.getBytes(UTF8));
        this.string = value;
    }

    public String getString() {
        return this.string;
    }
}
