// Stand-in for RxGalleryFinal (cn.finalteam.rxgalleryfinal), which Maven Central does not serve: only the members this app calls.
package cn.finalteam.rxgalleryfinal.bean;

/** One picked image: the path of its file on this device. */
public class MediaBean {
    private final String originalPath;

    public MediaBean(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
