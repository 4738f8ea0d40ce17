// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal), which Maven Central does not serve: only the members this app calls.
package cn.finalteam.rxgalleryfinal;

import android.content.Context;
import android.content.Intent;

import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.ui.activity.MediaActivity;

/**
 * Picks one image through the system picker: openGallery starts MediaActivity, which hands the
 * picked image, copied to a file, to the subscriber. This stand-in neither crops nor draws
 * thumbnails itself, so crop(true) is refused and the image loader is only recorded.
 */
public class RxGalleryFinal {
    private static RxBusResultDisposable<ImageMultipleResultEvent> pending;

    private final Context context;
    private boolean image;
    private ImageLoaderType imageLoaderType;
    private RxBusResultDisposable<ImageMultipleResultEvent> subscriber;

    private RxGalleryFinal(Context context) {
        this.context = context;
    }

    public static RxGalleryFinal with(Context context) {
        return new RxGalleryFinal(context);
    }

    public RxGalleryFinal image() {
        image = true;
        return this;
    }

    public RxGalleryFinal crop(boolean crop) {
        if (crop) throw new UnsupportedOperationException("cropping is not offered by this stand-in");
        return this;
    }

    public RxGalleryFinal imageLoader(ImageLoaderType type) {
        imageLoaderType = type;
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultDisposable<ImageMultipleResultEvent> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    public void openGallery() {
        if (!image) throw new IllegalStateException("only image() picking is offered");
        pending = subscriber;
        Intent intent = new Intent(context, MediaActivity.class);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** For MediaActivity: the subscriber of the last openGallery, given out once. */
    public static RxBusResultDisposable<ImageMultipleResultEvent> takeSubscriber() {
        RxBusResultDisposable<ImageMultipleResultEvent> s = pending;
        pending = null;
        return s;
    }
}
