// Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding, which no registry here
// serves). No Dart side and no codec: it keeps each channel's handler by name, so that a caller
// playing the Dart side can invoke a method and get its result, or listen to an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** A call on a channel that has no handler is not implemented, as for Flutter. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
