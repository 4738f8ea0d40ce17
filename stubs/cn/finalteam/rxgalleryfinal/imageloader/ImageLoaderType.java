// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal), which Maven Central does not serve: only the members this app calls.
package cn.finalteam.rxgalleryfinal.imageloader;

/** Which image loader the gallery would draw thumbnails with (the system picker draws its own). */
public enum ImageLoaderType {
    /**
     * Only GLIDE exists here; the library offers other loaders too.
     */
    GLIDE
}
