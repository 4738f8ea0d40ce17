/*
 * Lets an activity get an image from the camera or gallery and upload it to the server. The public
 * entry points (camera, picture, checkPermission, checkPermissionNoFocus) first check storage and
 * camera permission. If either is missing, they only start a permission request and return, so the
 * caller must invoke them again after the grant. Otherwise they open the camera, the gallery or an
 * action sheet. A gallery pick flows into setPath, which compresses the file and passes it to
 * submitImg. submitImg posts a signed multipart form and hands the server path back through
 * UpLoadImageParam. The singleton keeps shared state between calls: the last activity passed in,
 * the current dialog, and the last picked path.
 */
package com.nordetro.client.retrofit.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import cn.finalteam.rxgalleryfinal.RxGalleryFinal;
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi;
import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.nordetro.client.R;
import com.nordetro.client.base.BaseActivity;
import com.nordetro.client.base.MyApplication;
import com.nordetro.client.models.UploadModel;
import com.nordetro.client.retrofit.http.Api;
import com.nordetro.client.retrofit.http.ApiException;
import com.nordetro.client.retrofit.http.HttpUtil;
import com.nordetro.client.retrofit.http.ProgressSubscriber;
import com.nordetro.client.retrofit.model.HttpResult;
import com.nordetro.client.utils.Constant;
import com.nordetro.client.utils.ImageFactory;
import com.nordetro.client.utils.NetworkUtils;
import com.nordetro.client.utils.ToastUtils;
import com.yanzhenjie.alertdialog.AlertDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Shared by every screen through getInstance, so each field holds state from the most recent call,
 * not per-caller state.
 */
public class CommonApi {
    /**
     * Action sheet built by the dialog methods. It is kept in a field so the item click handler
     * can dismiss the same instance.
     */
    private ActionSheetDialog dialog;
    public static final int REQUEST_CODE_SELECT_VIDEO = 0x45D;
    public static final int UPLOAD_TYPE_WATER_IMAGE_CODE = 0x45E;
    /**
     * Request code for the system picker opened in showHeadDialogNoFocus; the caller's
     * onActivityResult must match on it.
     */
    public static final int LOCAL_SELECT_PHOTO = 0x45f;
    private String videoPath;
    /**
     * Overwritten by every gallery pick through picture or showHeadDialog before it is handed to
     * setPath.
     */
    private String localImagePath;
    /**
     * Set only by the five-argument setPath to the file that ImageFactory produced.
     */
    private File file;
    private String TAG = "flag";

    /**
     * Set at the start of every entry point and read later by mRationaleListener, so the rationale
     * dialog appears on whichever activity made the latest call.
     */
    private Activity activity;

    /**
     * Volatile so that the double-checked lock in getInstance never exposes a partly constructed
     * instance to another thread.
     */
    private static volatile CommonApi instance = null;

    /**
     * The first check skips the lock once the instance exists, and the second check stops two
     * threads that both saw null from each creating an instance.
     */
    public static CommonApi getInstance() {
        if (instance == null) {
            synchronized (CommonApi.class) {
                if (instance == null) {
                    instance = new CommonApi();
                }
            }
        }
        return instance;
    }

    private CommonApi() {
    }

    /**
     * 调起拍照功能
     *
     * @param activity
     */
    public void camera(Activity activity) {
        // Stored before the permission check because the rationale dialog may need it during the
        // request that follows.
        this.activity = activity;
        // Both WRITE_EXTERNAL_STORAGE and CAMERA are required; lacking either one triggers the
        // request branch.
        if (!AndPermission.hasPermission(activity, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            // Every entry point uses request code 100 and the same listeners, so the permission
            // callbacks cannot tell which action started them.
            AndPermission.with(activity).requestCode(100)
                    .permission(Permission.CAMERA, Permission.STORAGE)
                    .rationale(mRationaleListener).callback(permissionListener)
                    .start();
        } else {
            // Nothing in this class receives the photo taken here, so no upload follows from this
            // path.
            RxGalleryFinalApi.openZKCamera(activity);
        }
    }


    /**
     * 从相册选择图片并上传
     */
    public void picture(final Activity context, final String pathName, final UpLoadImageParam imageUrl) {
        this.activity = context;
        if (!AndPermission.hasPermission(context, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            // 申请相机和存储权限
            AndPermission.with(context).requestCode(100)
                    .permission(Permission.CAMERA, Permission.STORAGE)
                    .rationale(mRationaleListener).callback(permissionListener)
                    .start();
        } else {
            // Opens the gallery for images with cropping disabled and Glide as the loader; the
            // picked result arrives asynchronously in onEvent.
            RxGalleryFinal
                    .with(context)
                    .image()
                    .crop(false)
                    .imageLoader(ImageLoaderType.GLIDE)
                    .subscribe(new RxBusResultDisposable<ImageMultipleResultEvent>() {

                        @Override
                        protected void onEvent(ImageMultipleResultEvent event) throws Exception {
                            // Only the first entry of the result list is used, and any further
                            // selections are ignored.
                            localImagePath = event.getResult().get(0).getOriginalPath();
                            // Uses the four-argument setPath, so the image goes through Luban
                            // compression before upload.
                            setPath(context, pathName, localImagePath, imageUrl);
                        }
                    })
                    .openGallery();
        }
    }

    /**
     * 权限检测，通过后弹出选择框
     * 在选择的dialog中有相机和 本地相册两个选项
     *
     * @param activity
     */
    public void checkPermission(final Activity activity, final String pathName, final UpLoadImageParam imageUrl) {
        this.activity = activity;
        if (!AndPermission.hasPermission(activity, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            // 申请相机和存储权限
            AndPermission.with(activity).requestCode(100)
                    .permission(Permission.CAMERA, Permission.STORAGE)
                    .rationale(mRationaleListener).callback(permissionListener)
                    .start();
        } else {
            // Permission is already held here, so the camera or gallery choice can be shown right
            // away.
            showHeadDialog(activity, pathName, imageUrl);
        }
    }

    /**
     * 选择的dialog
     * 在选择的dialog中有相机和 本地相册两个选项
     *
     * @param context
     */
    private void showHeadDialog(final Activity context, final String pathName, final UpLoadImageParam imageUrl) {
        // The click switch below maps position 0 to the camera and position 1 to the gallery, so
        // the order of Constant.picItems must match that mapping.
        dialog = new ActionSheetDialog(context, Constant.picItems, null);
        dialog.layoutAnimation(null);
        dialog.isTitleShow(false);
        // Item text and the cancel text share one color resource.
        dialog.itemTextColor(context.getResources().getColor(R.color.blue_4589E6));
        dialog.cancelText(context.getResources().getColor(R.color.blue_4589E6));
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // As in camera, the photo taken here is not uploaded by this class.
                        RxGalleryFinalApi.openZKCamera(context);
                        break;
                    case 1:
                        RxGalleryFinal
                                .with(context)
                                .image()
                                .crop(false)
                                .imageLoader(ImageLoaderType.GLIDE)
                                .subscribe(new RxBusResultDisposable<ImageMultipleResultEvent>() {

                                    @Override
                                    protected void onEvent(ImageMultipleResultEvent event) throws Exception {
                                        // Writes the shared field and then passes the same value
                                        // on, which mirrors the flow in picture.
                                        localImagePath = event.getResult().get(0).getOriginalPath();
                                        setPath(context, pathName, localImagePath, imageUrl);
                                    }
                                })
                                .openGallery();
                        break;
                }
                // Runs after every click, including positions other than 0 and 1, so the sheet
                // always closes.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 权限检测，通过后弹出选择框
     * 在选择的dialog中有相机和 本地相册两个选项
     *
     * @param activity
     */
    public void checkPermissionNoFocus(final Activity activity, final String pathName, final String upType, final String subPath, final String subName, final UpLoadImageParam
            imageUrl) {
        // Same permission gate as checkPermission, but it leads to a sheet whose gallery result
        // returns through onActivityResult instead of a callback.
        this.activity = activity;
        if (!AndPermission.hasPermission(activity, Manifest.permission
                .WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            // 申请相机和存储权限
            AndPermission.with(activity).requestCode(100)
                    .permission(Permission.CAMERA, Permission.STORAGE)
                    .rationale(mRationaleListener).callback(permissionListener)
                    .start();
        } else {
            showHeadDialogNoFocus(activity, pathName, upType, subPath, subName, imageUrl);
        }
    }

    /**
     * 选择的dialog
     * 在选择的dialog中有相机和 本地相册两个选项，相册结果通过onActivityResult返回
     *
     * @param context
     */
    private void showHeadDialogNoFocus(final Activity context, final String pathName, final String upType, final String subPath, final String subName, final
    UpLoadImageParam imageUrl) {
        dialog = new ActionSheetDialog(context, Constant.picItems, null);
        dialog.layoutAnimation(null);
        dialog.isTitleShow(false);
        dialog.itemTextColor(context.getResources().getColor(R.color.blue_4589E6));
        dialog.cancelText(context.getResources().getColor(R.color.blue_4589E6));
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // upType must be non-null because equals is called on it. Any value other
                        // than "image" makes position 0 simply close the sheet.
                        if (upType.equals("image")) {
                            RxGalleryFinalApi.openZKCamera(context);
                        }
                        break;
                    case 1:
                        //选择图片
                        {
                            // Starts the system picker instead of RxGalleryFinal. The picked image
                            // goes to the calling activity's onActivityResult under
                            // LOCAL_SELECT_PHOTO, and that code must start the upload itself, for
                            // example through setPath.
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            context.startActivityForResult(intent, LOCAL_SELECT_PHOTO);
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Wraps the single path in a list for Luban, compresses it asynchronously into the directory
     * from getPath, and uploads the result with cancel set to true. The localImagePath parameter
     * shadows the field of the same name.
     */
    public void setPath(final Activity context, final String pathName, final String localImagePath, final
    UpLoadImageParam imageUrl) {
        Log.d(TAG, "setPath: localImagePath" + localImagePath);
        List<File> files = new ArrayList<>();
        File file = new File(localImagePath);
        files.add(file);

        Luban.with(context)
                .load(files)
                .ignoreBy(100)
                .setTargetDir(getPath())
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        Log.d(TAG, "setPath: onStart");
                    }

                    @Override
                    public void onSuccess(File file) {
                        Log.d(TAG, "setPath: onSuccess");
                        submitImg(context, file, pathName, localImagePath, imageUrl, true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "setPath: onError" + e);
                        ToastUtils.getInstance().toastShow("上传图片失败，请重试...");
                    }
                }).launch();
    }

    /**
     * Returns "<external storage>/Luban/image/". mkdirs creates any missing folders, and the same
     * path is returned whether or not it created anything.
     */
    private String getPath() {
        String path = Environment.getExternalStorageDirectory() + "/Luban/image/";
        File file = new File(path);
        if (file.mkdirs()) {
            return path;
        }
        return path;
    }

    /**
     * Synchronous alternative to Luban: it decodes and compresses on the calling thread, keeps the
     * result in the file field, and forwards isCompress as submitImg's cancel argument.
     * BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null goes
     * straight to ImageFactory.compressImage.
     */
    public void setPath(final Activity context, final String pathName, final String localImagePath, final
    UpLoadImageParam imageUrl, boolean isCompress) {
        Bitmap bm = BitmapFactory.decodeFile(localImagePath);
        file = ImageFactory.compressImage(bm);
        submitImg(context, file, pathName, localImagePath, imageUrl, isCompress);
    }

    /**
     * 上传图片
     *
     * @param path
     * @param file
     * @param localImagePath
     */
    public void submitImg(final Context context, final File file, final String path, final String localImagePath, final UpLoadImageParam imageUrl, boolean cancel) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("other_path", path);

        // The part is always labelled image/png, whatever format the file actually has.
        builder.addFormDataPart("upload", file.getName(), RequestBody.create(MediaType.parse("image/png"), file));
        // formSign appends request_time, sign, os_type and, when present, token and version_number
        // to this builder. It must run before build, because the built body can no longer change.
        MultipartBody body = MapUtils.formSign(builder)
                .build();

        Observable<HttpResult<List<UploadModel>>> observable = Api.getDefault().upload(body);

        // The subscription is registered under the key "upload" and tied to the activity's
        // lifecycleSubject with DESTROY as the event passed in.
        HttpUtil.getInstance().toSubscribe(observable, new ProgressSubscriber<List<UploadModel>>(context) {
            @Override
            protected void _onNext(List<UploadModel> list) {
                // An empty list from the server means the callback is never invoked, and the
                // caller gets no result.
                if (list.size() > 0) {
                    imageUrl.resultImageUrl(localImagePath, list.get(0).getPath());
                }
            }

            @Override
            public void onError(Throwable e) {
                // The progress dialog is closed first so that it does not cover the error message
                // shown next.
                dismissProgressDialog();
                Log.e("测试上传", String.valueOf(e.getMessage()));
                // Connectivity is checked before the error type, so while offline the user only
                // sees the network toast, even for an ApiException.
                if (!NetworkUtils.getInstance().isNetworkAvailable(MyApplication.getInstances())) {
                    ToastUtils.getInstance().toastShow("请检查网络");
                } else {
                    // An ApiException has its message shown in a warning dialog. Any other error
                    // becomes a generic retry toast.
                    if (e instanceof ApiException) {
                        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("操作失败")
                                .setContentText(e.getMessage())
                                .setConfirmText("返回")
                                .setTiming(2000)
                                .show();
                    } else {
                        ToastUtils.getInstance().toastShow("上传图片失败，请重试...");
                    }
                }
            }
        }, "upload", ActivityLifeCycleEvent.DESTROY, ((BaseActivity) context).lifecycleSubject, false, false, true);
    }

    /**
     * Receives the original local path together with the server path from the first UploadModel
     * returned.
     */
    public interface UpLoadImageParam {
        void resultImageUrl(String localPath, String imagePath);
    }

    public interface UpLoadVideoParam {
        void resultVideoUrl(String localPath, String videoPath);
    }

    /**
     * 选择视频的回馈
     */
    public interface ISelectVideoPath {
        void resultVideoPath(String videoPath);
    }

    /**
     * Shows the explanation dialog on the activity field, so it depends on an entry point having
     * set that field beforehand.
     */
    protected RationaleListener mRationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
            // 设置提示窗口
            AlertDialog.newBuilder(activity)
                    .setTitle("温馨提示")
                    .setMessage("请授予应用访问权限,便于系统功能正常使用")
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Continues the pending system permission request. cancel, in the
                            // negative button, abandons it instead.
                            rationale.resume();
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 用户否定继续
                            dialog.cancel();
                            rationale.cancel();
                        }
                    }).show();
        }
    };

    /**
     * Both callbacks are empty, so after the user grants or denies permission, nothing further
     * happens until an entry point is called again.
     */
    protected PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        }
    };
}
