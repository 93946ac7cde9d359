// Stand-in for Flutter's FlutterFragmentActivity (on AndroidX's ComponentActivity). The Flutter
// engine is not run; its messenger takes the Dart UI's calls. It keeps the lifecycle (d) in step
// with the activity, the result registry (l) with its key counter (k), and hands activity results
// to the registry.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.concurrent.atomic.AtomicInteger;

public class FlutterFragmentActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry d = new LifecycleRegistry(this);
    public final AtomicInteger k = new AtomicInteger();
    public final b.l_2 l = new b.l_2(this);
    /** The engine's messenger. */
    public final A.f_2 messenger = new A.f_2();

    /** Registers the app's channels; called from onCreate, before the activity is started. */
    public void configureFlutterEngine(A.f_2 messenger) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(messenger);
        d.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        d.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        d.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        d.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        d.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        d.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call runs whether or not the registry takes the result; AndroidX's
        // ComponentActivity calls super only when dispatchResult returns false.
        super.onActivityResult(requestCode, resultCode, data);
        l.dispatchResult(requestCode, resultCode, data);
    }

    @Override
    public Lifecycle getLifecycle() {
        return d;
    }
}
