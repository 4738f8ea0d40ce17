// Stand-in for Luban (top.zibin:Luban), which Maven Central does not serve: only the members this app calls.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
