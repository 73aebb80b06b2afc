/*
 * Package-private byte array codec; decode also takes an explicit length.
 */
package jp.cyriria.sdk.services.actionlog.aws.util;

interface Codec {
    byte[] encode(byte[] data);

    byte[] decode(byte[] data, int length);
}
