// Stand-in for Flutter's engine and Dart side, which can't be had here: not Flutter's code.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each channel's handler by name and lets a caller play the Dart side: invoke a method, or
 * listen to and cancel an event stream. No codec: values are handed over as they are, copied when
 * a reply is given.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Dart side: calls a method on a channel; a channel with no handler answers not implemented. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart side: subscribes to an event channel; returns false when nothing serves it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
        return handler != null;
    }

    /** Dart side: ends a subscription. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** The answer to one method call, as the Dart side receives it. */
    public static final class Reply implements MethodChannel.Result {
        public boolean replied;
        public Object value;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            replied = true;
            // A codec encodes the value when the reply is sent, so later changes to it don't reach Dart.
            value = result instanceof Map ? new HashMap<>((Map<?, ?>) result) : result;
        }

        @Override
        public void notImplemented() {
            replied = true;
            notImplemented = true;
        }
    }
}
