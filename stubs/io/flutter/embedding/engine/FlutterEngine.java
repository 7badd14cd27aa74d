// Stand-in for Flutter's FlutterEngine (Flutter's Android embedding, which no registry here
// serves): no renderer and no Dart VM, only the executor whose messenger carries the channels.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
