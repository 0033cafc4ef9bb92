/*
 * Hosts the Flutter UI; once the engine is configured, it puts the cloudLog and remote
 * method-channel handlers on the engine's Dart messenger, so calls from Flutter reach native code.
 */
package com.torvavel.forecast

import app.bridge.CloudLogPlugin
import app.bridge.RemoteConfigPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CloudLogPlugin().register(flutterEngine.dartExecutor)
        RemoteConfigPlugin.instance.register(flutterEngine.dartExecutor)
    }
}
