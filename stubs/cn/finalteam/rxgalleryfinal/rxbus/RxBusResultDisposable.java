// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal), which Maven Central does not serve: only the members this app calls.
package cn.finalteam.rxgalleryfinal.rxbus;

import android.util.Log;

/** Receives the gallery's result on the main thread. */
public abstract class RxBusResultDisposable<T> {

    protected abstract void onEvent(T t) throws Exception;

    /** Hands a result to onEvent; what onEvent throws is logged. */
    public final void onNext(T t) {
        try {
            onEvent(t);
        } catch (Exception e) {
            Log.e("RxGalleryFinal", "onEvent failed", e);
        }
    }
}
