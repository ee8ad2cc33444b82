/*
 * Stand-in for Flutter's MessageCodec (io.flutter.plugin.common): turns channel messages into bytes.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);
}
