/*
 * Single entry point for server calls. toSubscribe sets the subscriber's dialog flag and unwraps
 * each envelope. It runs the request on the io thread, delivers the answer on the main thread and
 * cancels when the screen's lifecycle stream reaches the given event.
 */
package com.nordetro.client.retrofit.http;

import com.nordetro.client.retrofit.model.HttpResult;
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent;
import com.orhanobut.hawk.Hawk;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class HttpUtil {
    private static final HttpUtil instance = new HttpUtil();

    public static HttpUtil getInstance() {
        return instance;
    }

    /**
     * Unwraps the envelope (a failing code becomes an ApiException, a success's message is kept
     * under Hawk "msg"), requests on the io thread, answers on the main thread and stops when the
     * screen reaches the given lifecycle event. The cache arguments (cacheKey, isSave,
     * forceRefresh) ask for no caching from any caller, so none is kept. The types are raw: some
     * callers read the data as another list type than the service declares.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void toSubscribe(Observable observable, ProgressSubscriber subscriber,
                                String cacheKey, final ActivityLifeCycleEvent event,
                                PublishSubject<ActivityLifeCycleEvent> lifecycleSubject,
                                boolean isSave, boolean forceRefresh, boolean showDialog) {
        // Set before subscribe, because the subscriber's onStart reads this flag during subscribe.
        subscriber.setShowDialog(showDialog);
        // Only the named event counts: a request bound to DESTROY keeps running through PAUSE and
        // STOP.
        Observable<ActivityLifeCycleEvent> stop = lifecycleSubject.filter(new Func1<ActivityLifeCycleEvent, Boolean>() {
            @Override
            public Boolean call(ActivityLifeCycleEvent e) {
                return e == event;
            }
        });
        ((Observable<HttpResult<Object>>) observable).map(new Func1<HttpResult<Object>, Object>() {
            @Override
            public Object call(HttpResult<Object> result) {
                // Any code but 200 becomes an ApiException, so onError gets the server's code and
                // message and _onNext is never called.
                if (result.getCode() != HttpResult.SUCCESS) {
                    throw new ApiException(result.getCode(), result.getMessage());
                }
                // Each success overwrites "msg", so it holds only the message of the latest
                // successful request.
                Hawk.put("msg", result.getMessage());
                return result.getData();
            }
        })
                .takeUntil(stop)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
