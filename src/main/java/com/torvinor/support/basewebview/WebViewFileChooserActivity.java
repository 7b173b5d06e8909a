package com.torvinor.support.basewebview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.torvinor.support.base.BaseLifeCyleActivity;
import com.torvinor.support.base.utils.WindowUtils;
import com.torvinor.support.basewebview.h5log.WebviewH5Log;
import com.torvinor.support.basewebview.h5log.WebviewType;
import com.landaRen.support.utils.LogUtils;
import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.language.MultiLangManager;
import com.landaren.combo.support.ToastUtils;
import com.landaren.combo.views.PermissionTipsLayout;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;
import com.landaren.platform.utilities.permissions.GotoSettingUIParam;
import com.landaren.platform.utilities.permissions.IRequestPermissionResultCallback;
import com.landaren.platform.utilities.permissions.IRequestPermissionV2ResultCallback;
import com.landaren.platform.utilities.permissions.PermissionV2ShowInfo;
import com.landaren.platform.utilities.permissions.RequestPermissionParam;
import com.landaren.platform.utilities.permissions.TipsUIParam;
import com.landaren.platform.utilities.permissions.XPermissionUtils;
import com.landaren.platform.utilities.permissions.XPermissionV2Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity holds no picked data of its own; it only starts system activities and forwards
 * their results, so it finishes as soon as any outcome has been passed to chromeClient.
 */
public class WebViewFileChooserActivity extends BaseLifeCyleActivity {

    // 相机Activity调用
    public static final int CAMERA_ACTIVITY_REQUEST_CODE = 101;
    // 系统相册Activity调用，用于图片、视频选择功能，
    // {@link WebChromeClient#onShowFileChooser(WebView, ValueCallback, WebChromeClient.FileChooserParams)}
    public static final int DOCUMENT_ACTIVITY_REQUEST_CODE = 102;
    // 选择图片、视频的弹窗
    public static final int FILE_CHOOSER_RESULT_CODE = 100;
    // 申请相册权限
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 200;
    // 申请相机权限
    public static final int CAMERA_REQUEST_CODE = 201;
    public static RuntimeDirector m__m;
    /**
     * The wrapper that carries the chrome client across the launch intent and saved state;
     * onSaveInstanceState writes it back under the same "chromeClient" key that onCreate and
     * onRestoreInstanceState read.
     */
    public ObjectWrapperForBinder binder;
    /**
     * Set once in onCreate from binder.getData(); most later methods dereference it without a null
     * check, so they need onCreate to have got past the early finish.
     */
    public WebViewChromeClient chromeClient;

    /**
     * Set by hasPermission; true only means the manifest declares CAMERA, not that the user has
     * granted it.
     */
    public boolean hasCameraPermission = false;
    /**
     * Set by hasPermission; true when the manifest declares every permission returned by
     * compatWriteExternalStorage, which includes the case where that list is empty.
     */
    public boolean hasSDCardPermission = false;
    /**
     * Both request params are built in initParams and used only by the XPermissionUtils flow that
     * runs when the config reports isOversea.
     */
    public RequestPermissionParam requestPhotosPermissionParam;
    public RequestPermissionParam requestCarmraPermissionParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, new Object[]{savedInstanceState});
            return;
        }
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowUtils.INSTANCE.onWindowCreate(window);

        // Get the chrome client by binder
        IBinder iBinder = getIntent().getExtras().getBinder("chromeClient");
        if (iBinder instanceof ObjectWrapperForBinder) {
            binder = (ObjectWrapperForBinder) iBinder;
        }

        // Get the chrome client from last saved instance state
        if (binder == null && savedInstanceState != null) {
            iBinder = savedInstanceState.getBinder("chromeClient");
            if (iBinder instanceof ObjectWrapperForBinder) {
                binder = (ObjectWrapperForBinder) iBinder;
            }
        }

        // If there is no chrome client, just finish
        if (binder == null) {
            // With no client there is nobody to report to, so the activity closes without calling
            // receivedFileValue.
            finish();
            return;
        }

        chromeClient = (WebViewChromeClient) binder.getData();
        // The chooser view is always built but only shown in two of the branches at the end of
        // onCreate.
        FileChooserView view = new FileChooserView(this);
        // The three buttons map to the same entry points that the automatic branches below use:
        // onCameraSelected, onDocumentSelected and cancelFileChosen.
        view.setFileChooserClickListener(new FileChooserView.FileChooserClickListener() {
            public static RuntimeDirector m__m;

            @Override
            public void onCameraClick() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    runtimeDirector.invocationDispatch(0, this, new Object[0]);
                    return;
                }
                onCameraSelected();
            }

            @Override
            public void onPhotosClick() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                    runtimeDirector.invocationDispatch(1, this, new Object[0]);
                    return;
                }
                onDocumentSelected();
            }

            @Override
            public void onCancelClick() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                    runtimeDirector.invocationDispatch(2, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }
        });

        hideSystemUI();
        // setSystemUiVisibility replaces the whole flag set, so this leaves only the two layout
        // flags; onWindowFocusChanged reapplies the full immersive set from hideSystemUI once the
        // window gains focus.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Lets the content extend into the display cutout area along the short edges, matching the
        // full-screen layout flags.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        // Order matters: hasPermission must fill both flags before the branch below, and
        // initParams must run before any path that can reach XPermissionUtils.requestPermission.
        // Both need chromeClient, because compatWriteExternalStorage reads its accept types.
        hasPermission();
        initParams();

        // Example: if the manifest declares both, the chooser view is shown unless the accept
        // types are video-only, such as ["video/mp4"], which go straight to the picker. Only
        // CAMERA declared opens the camera flow, only storage declared opens the picker flow, and
        // neither shows the view.
        if (hasSDCardPermission && hasCameraPermission) {
            if (directToDocumentDueToVideo()) {
                onDocumentSelected();
            } else {
                setContentView(view);
            }
        } else if (hasCameraPermission) {
            onCameraSelected();
        } else if (hasSDCardPermission) {
            onDocumentSelected();
        } else {
            setContentView(view);
        }
    }

    private void initParams() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, new Object[0]);
            return;
        }
        // The shared button labels are looked up once and reused by both the camera and the photos
        // parameter sets.
        String confirmStr = Tools.getString("tips_button_confirm");
        String cancelStr = Tools.getString("file_upload_setting_cancel");
        String settingConfirmStr = Tools.getString("file_upload_setting_confirm");


        GotoSettingUIParam gotoSettingCarmraParam = new GotoSettingUIParam(
            Tools.getString("file_upload_setting_camera_title"),
            Tools.getString("file_upload_setting_camera_tip"),
            cancelStr,
            settingConfirmStr
        );

        TipsUIParam tipsCameraParam = new TipsUIParam(Tools.getString("tips_request_camera_permission"), confirmStr);

        // Granting CAMERA leads straight to toCameraApp; any failure reports no file and closes
        // the activity.
        requestCarmraPermissionParam = new RequestPermissionParam(
            CAMERA_REQUEST_CODE,
            Manifest.permission.CAMERA,
            new IRequestPermissionResultCallback() {
                public static RuntimeDirector m__m;

                @Override
                public void onSuccess() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, new Object[0]);
                        return;
                    }
                    toCameraApp();
                }

                @Override
                public void onFailure() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, new Object[0]);
                        return;
                    }
                    cancelFileChosen();
                }
            },
            tipsCameraParam,
            gotoSettingCarmraParam
        );


        GotoSettingUIParam gotoSettingPhotosParam = new GotoSettingUIParam(
            Tools.getString("file_upload_setting_photos_title"),
            Tools.getString("file_upload_setting_photos_tip"),
            cancelStr,
            settingConfirmStr
        );

        TipsUIParam tipsPhotosParam = new TipsUIParam(Tools.getString("tips_request_photos_permission"), confirmStr);

        // The photos request is keyed on WRITE_EXTERNAL_STORAGE, with the version-dependent list
        // from compatWriteExternalStorage passed as an extra argument. That list is computed here,
        // from the accept types present when onCreate runs.
        requestPhotosPermissionParam = new RequestPermissionParam(
            WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new IRequestPermissionResultCallback() {
                public static RuntimeDirector m__m;

                @Override
                public void onSuccess() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                        runtimeDirector.invocationDispatch(0, this, new Object[0]);
                        return;
                    }
                    toDocument();
                }

                @Override
                public void onFailure() {
                    RuntimeDirector runtimeDirector = m__m;
                    if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                        runtimeDirector.invocationDispatch(1, this, new Object[0]);
                        return;
                    }
                    cancelFileChosen();
                }
            },
            tipsPhotosParam,
            gotoSettingPhotosParam,
            compatWriteExternalStorage()
        );
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            runtimeDirector.invocationDispatch(2, this, new Object[]{requestCode, permissions, grantResults});
            return;
        }
        // Results for both request codes are handed to XPermissionUtils, which is where the
        // callbacks registered in initParams are driven from.
        XPermissionUtils.INSTANCE.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Sends a null value with both flags false so the web side learns that nothing was chosen,
     * then closes the activity.
     */
    private void cancelFileChosen() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            runtimeDirector.invocationDispatch(3, this, new Object[0]);
            return;
        }
        if (chromeClient != null) {
            chromeClient.receivedFileValue(null, false, false);
        }
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, new Object[]{requestCode, resultCode, intent});
            return;
        }

        LogUtils.d("File Chooser activity result: " + resultCode);
        // Forwarded before the request-code filter so the permission utility also sees results for
        // codes this class does not own; those codes return without finishing the activity.
        XPermissionUtils.INSTANCE.onActivityResult(this, requestCode, resultCode, intent);
        if (requestCode != CAMERA_ACTIVITY_REQUEST_CODE && requestCode != DOCUMENT_ACTIVITY_REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            LogUtils.d("File chooser got a file. : " + intent);
            // The third argument is computed exactly as in onDocumentSelected: true only on API
            // 33+ when the accept types contain an image or video entry, which is when
            // ACTION_PICK_IMAGES was used. For the camera path the photo is written to the URI
            // stored with setCameraPhotoUri, so the intent may carry no data.
            chromeClient.receivedFileValue(
                intent,
                true,
                (Build.VERSION.SDK_INT >= 33) && (!isNotSupportSystemPictureSelector())
            );

        } else {
            LogUtils.d("File chooser failed to get a file. Result code: " + resultCode);
            // A cancelled or failed system activity is reported the same way as cancelFileChosen.
            chromeClient.receivedFileValue(null, false, false);
        }
        finish();
        return;
    }

    private void onCameraSelected() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            runtimeDirector.invocationDispatch(5, this, new Object[0]);
            return;
        }
        // The isOversea flag selects XPermissionUtils with the params from initParams; otherwise
        // the XPermissionV2Utils flow in requestCameraPermissionForCn is used.
        if (ConfigCenter.INSTANCE.currentConfig().isOversea()) {
            XPermissionUtils.INSTANCE.requestPermission(this, requestCarmraPermissionParam);
        } else {
            requestCameraPermissionForCn();
        }
    }

    private void toCameraApp() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, new Object[0]);
            return;
        }
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null result means no installed app handles ACTION_IMAGE_CAPTURE, which leads to the
        // toast-and-report branch below.
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            LogUtils.d("Found an activity for taking photo. Try to get image.");
            // Create the File where the photo should go
            File photoFile = null;
            Uri photoUri = null;
            // On API 29 only, the client supplies a content URI directly; on every other level it
            // creates a file that is then turned into a FileProvider URI.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                photoUri = chromeClient.createImageUri();
            } else {
                try {
                    photoFile = chromeClient.createImageFile();
                    LogUtils.d("photoFile: " + photoFile.getAbsolutePath());
                } catch (IOException e) {
                    LogUtils.e("Error while creating image file. Exception: ", e);
                }
            }
            if (photoFile != null) {
                // The authority is the package name plus a fixed suffix, and it has to match a
                // FileProvider declared in the manifest or getUriForFile throws.
                photoUri = FileProvider.getUriForFile(this, getPackageName() + ".miHoYo.sdk.webview.fileprovider", photoFile);
            }
            if (photoUri != null) {
                // The URI is handed to the client first, because the capture result may not return
                // it and the client needs it to locate the photo.
                chromeClient.setCameraPhotoUri(photoUri);
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePhotoIntent, CAMERA_ACTIVITY_REQUEST_CODE);
            } else {
                LogUtils.w("No image target for the camera.");
                cancelFileChosen();
            }

        } else {
            LogUtils.w("couldn't find camera!");
            ToastUtils.show(MultiLangManager.INSTANCE.getString("combo_device_not_support_open_camera"));
            Map<String, Object> param = new HashMap<>();
            WebviewH5Log.INSTANCE.h5Report(
                "webview_js_call_combo_show_file_choose_open_camera_failed",
                WebviewType.WEBVIEW_TYPE_ACTIVITY.getWebviewType(),
                param,
                WebviewType.WEBVIEW_TYPE_ACTIVITY
            );
            // No result is sent here; finish leads to onDestroy, which reports null to
            // chromeClient.
            finish();
        }
    }

    private void onDocumentSelected() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            runtimeDirector.invocationDispatch(7, this, new Object[0]);
            return;
        }
        if ((Build.VERSION.SDK_INT >= 33) && (!isNotSupportSystemPictureSelector())) {
            Intent pickImgIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            // Asks for the largest selection the system picker allows, consistent with
            // EXTRA_ALLOW_MULTIPLE below.
            pickImgIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
            WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
            if (
                params != null &&
                params.getAcceptTypes() != null &&
                params.getAcceptTypes().length >= 1 &&
                !params.getAcceptTypes()[0].equals("")) {
                // The MIME list given to the photo picker has audio entries removed by
                // filterMimeType; the same filtered array feeds the API 33 adjustment.
                pickImgIntent.putExtra(Intent.EXTRA_MIME_TYPES, filterMimeType(params.getAcceptTypes()));
                compatiblePhotoPicker(pickImgIntent, filterMimeType(params.getAcceptTypes()));
            }
            pickImgIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pickImgIntent, DOCUMENT_ACTIVITY_REQUEST_CODE);
        } else if (ConfigCenter.INSTANCE.currentConfig().isOversea()) {
            XPermissionUtils.INSTANCE.requestPermission(this, requestPhotosPermissionParam);
        } else {
            requestPhotosPermissionForCn();
        }
    }

    private void compatiblePhotoPicker(Intent intent, String[] acceptTypes) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, new Object[]{intent, acceptTypes});
            return;
        }
        /**
         * 安卓13上，若只有一个image/*或video/*类型，同时将其设置为intent的type
         */
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                // 仅处理单一类型
                if (acceptTypes.length == 1) {
                    if (TextUtils.equals(acceptTypes[0], "image/*") || TextUtils.equals(acceptTypes[0], "video/*")) {
                        intent.setTypeAndNormalize(acceptTypes[0]);
                    }
                }
            }
        } catch (Throwable t) {
            LogUtils.d("CompatiblePhotoPicker Error.");
        }
    }


    private void toDocument() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            runtimeDirector.invocationDispatch(9, this, new Object[0]);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
            if ( params != null &&
                params.getAcceptTypes() != null &&
                params.getAcceptTypes().length >= 1 &&
                !params.getAcceptTypes()[0].equals("")) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, params.getAcceptTypes());
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, DOCUMENT_ACTIVITY_REQUEST_CODE);
        } catch (Exception e) {
            LogUtils.w("couldn't find album!");
            ToastUtils.show(MultiLangManager.INSTANCE.getString("combo_device_not_support_open_album"));
            Map<String, Object> param = new HashMap<>();
            param.put("exception", e.getMessage());
            param.put("exception_stack", Arrays.toString(e.getStackTrace()));
            WebviewH5Log.INSTANCE.h5Report(
                "webview_js_call_combo_show_file_choose_open_album_failed",
                WebviewType.WEBVIEW_TYPE_ACTIVITY.getWebviewType(),
                param,
                WebviewType.WEBVIEW_TYPE_ACTIVITY
            );
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(10, this, new Object[]{hasFocus});
            return;
        }

        super.onWindowFocusChanged(hasFocus);
        // Focus returns after system dialogs and after the camera or picker activities, and the
        // immersive flags are reapplied each time, including after onCreate narrowed them.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            runtimeDirector.invocationDispatch(11, this, new Object[0]);
            return;
        }

        getWindow().getDecorView().setSystemUiVisibility(
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        // Bars hide again automatically after the user swipes them in
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(12)) {
            runtimeDirector.invocationDispatch(12, this, new Object[]{outState});
            return;
        }
        super.onSaveInstanceState(outState);
        // Without a binder there is nothing to restore, and onCreate would finish anyway.
        if (binder == null) {
            return;
        }
        outState.putBinder("chromeClient", binder);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            runtimeDirector.invocationDispatch(13, this, new Object[]{savedInstanceState});
            return;
        }
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so it refreshes only the binder field; chromeClient still comes
        // from the value onCreate read.
        IBinder iBinder = savedInstanceState.getBinder("chromeClient");
        if (iBinder instanceof ObjectWrapperForBinder) {
            binder = (ObjectWrapperForBinder) iBinder;
        }
    }

    @Override
    public void onBackPressed() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(14)) {
            runtimeDirector.invocationDispatch(14, this, new Object[0]);
            return;
        }
        // Back always means no file was chosen.
        cancelFileChosen();
    }

    @Override
    public void onBackInvoked() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(15)) {
            runtimeDirector.invocationDispatch(15, this, new Object[0]);
            return;
        }
        // Handles the newer back-invocation path the same way as onBackPressed.
        cancelFileChosen();
    }

    @Override
    public void onDestroy() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(16)) {
            runtimeDirector.invocationDispatch(16, this, new Object[0]);
            return;
        }
        // Sends null whenever chromeClient is set, including after onActivityResult or
        // cancelFileChosen has already reported. The null check covers the early finish in
        // onCreate, where no client exists.
        if (chromeClient != null) {
            chromeClient.receivedFileValue(null, false, false);
        }
        super.onDestroy();
    }

    /**
     * Checks the permissions declared in the app's own manifest, not runtime grants; the results
     * steer the branch at the end of onCreate.
     */
    public void hasPermission() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(17)) {
            runtimeDirector.invocationDispatch(17, this, new Object[0]);
            return;
        }
        try {
            hasCameraPermission = false;
            hasSDCardPermission = false;
            // GET_PERMISSIONS fills requestedPermissions; it is null when the manifest declares
            // none, leaving both flags false.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                if (Arrays.asList(packageInfo.requestedPermissions).contains(Manifest.permission.CAMERA)) {
                    hasCameraPermission = true;
                }

                hasSDCardPermission = true;
                List<String> perms = compatWriteExternalStorage();
                if (!perms.isEmpty()) {
                    for (String perm : perms) {
                        if (!Arrays.asList(packageInfo.requestedPermissions).contains(perm)) {
                           hasSDCardPermission = false;
                           break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception leaves whatever was set before the failure, starting from the false
            // values assigned at the top.
            LogUtils.w("hasPermission check error:" + e.getMessage());
        }
    }

    /**
     * 选择类型中有video且没有image时返回true，直接打开文件选择
     */
    private boolean directToDocumentDueToVideo() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(18)) {
            return (boolean) runtimeDirector.invocationDispatch(18, this, new Object[0]);
        }

        boolean hasVideoChoose = false;

        WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
        if (
            params != null &&
            params.getAcceptTypes() != null &&
            params.getAcceptTypes().length >= 1 &&
            !params.getAcceptTypes()[0].equals("")) {
            for (String item : params.getAcceptTypes()) {
                if (item.startsWith("image")) {
                    return false;
                }
                if (item.startsWith("video")) {
                    hasVideoChoose = true;
                }
            }
        }

        return hasVideoChoose;
    }

    /***
     * Manifest.permission.READ_MEDIA_IMAGES Application will be able to read image files from external storage.
     * Manifest.permission.READ_MEDIA_VIDEO Application will be able to read video files from external storage.
     * Manifest.permission.READ_MEDIA_AUDIO Application will be able to read audio files from external storage.
     * 适配安卓13，因为安卓13写入公有目录不用申请权限，但读改成了按照音频、图片、视频进行区分的授权模式
     * */
    private List<String> compatWriteExternalStorage() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(19)) {
            return (List<String>) runtimeDirector.invocationDispatch(19, this, new Object[0]);
        }
        // The list feeds both hasPermission and the photos requests, so a change to either helper
        // alters whether the picker opens directly and what is requested.
        if (ConfigCenter.INSTANCE.currentConfig().isOversea()) {
            return compatWriteExternalStorageOS();
        }
        return compatWriteExternalStorageCN();
    }

    private List<String> compatWriteExternalStorageCN() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(20)) {
            return (List<String>) runtimeDirector.invocationDispatch(20, this, new Object[0]);
        }

        List<String> permissionResult = new ArrayList();

        // Both the device level and the app's targetSdkVersion must be 33 or higher; otherwise the
        // legacy WRITE_EXTERNAL_STORAGE is returned alone.
        if ((Build.VERSION.SDK_INT >= 33) && (getApplicationInfo().targetSdkVersion >= 33)) {
            WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
            if (
                    params != null &&
                    params.getAcceptTypes() != null &&
                    params.getAcceptTypes().length >= 1 &&
                    !params.getAcceptTypes()[0].equals("")
            ) {
                // Each accept type maps by prefix, and duplicates are kept:
                // ["image/png","image/jpeg"] yields READ_MEDIA_IMAGES twice, while types such as
                // application/pdf add nothing.
                for (String item : params.getAcceptTypes()) {
                    if (item.startsWith("image")) {
                        permissionResult.add(Manifest.permission.READ_MEDIA_IMAGES);
                    } else if (item.startsWith("video")) {
                        permissionResult.add(Manifest.permission.READ_MEDIA_VIDEO);
                    } else if (item.startsWith("audio")) {
                        permissionResult.add(Manifest.permission.READ_MEDIA_AUDIO);
                    }
                }
            }
            if (permissionResult.isEmpty()) {
                // When no type maps to a media permission, for example ["application/pdf"] or no
                // accept types, READ_MEDIA_IMAGES is requested by default.
                permissionResult.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            permissionResult.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissionResult;
    }


    /**
     * 海外版在安卓13及以上仅为音频申请读取权限
     */
    private List<String> compatWriteExternalStorageOS() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(21)) {
            return (List<String>) runtimeDirector.invocationDispatch(21, this, new Object[0]);
        }

        List<String> ret = new ArrayList();

        if ((Build.VERSION.SDK_INT >= 33) && (getApplicationInfo().targetSdkVersion >= 33)) {
            WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
            if (
                    params != null &&
                    params.getAcceptTypes() != null &&
                    params.getAcceptTypes().length >= 1 &&
                    !params.getAcceptTypes()[0].equals("")
            ) {
                for (String item : params.getAcceptTypes()) {
                    if (item.startsWith("audio")) {
                        ret.add(Manifest.permission.READ_MEDIA_AUDIO);
                    }
                }
            }

        } else {
            ret.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return ret;
    }



    /**
     * 当前选择的类型是否不支持系统相册，true：使用Document文件选择
     */
    private boolean isNotSupportSystemPictureSelector() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(22)) {
            return (boolean) runtimeDirector.invocationDispatch(22, this, new Object[0]);
        }
        WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
        if (
            params != null &&
            params.getAcceptTypes() != null &&
            params.getAcceptTypes().length >= 1 &&
            !params.getAcceptTypes()[0].equals("")) {
            for (String item : params.getAcceptTypes()) {
                if (item.startsWith("image")) {
                    return false;
                }
                if (item.startsWith("video")) {
                    return false;
                }
            }
        }
        return true;
    }

    private String[] filterMimeType(String[] mimeTypes) {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(23)) {
            return (String[]) runtimeDirector.invocationDispatch(23, this, new Object[]{mimeTypes});
        }

        List<String> mimeTypeList = new ArrayList<>();
        WebChromeClient.FileChooserParams params = chromeClient.getFileChooserParams();
        if (mimeTypes != null) {
            for (String mimeType : mimeTypes) {
                // image,video,audio
                if (!mimeType.startsWith("audio")) {
                    mimeTypeList.add(mimeType);
                }
            }
        }

        return mimeTypeList.isEmpty() ? mimeTypes : mimeTypeList.toArray(new String[0]);
    }

    private void requestCameraPermissionForCn() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(24)) {
            runtimeDirector.invocationDispatch(24, this, new Object[0]);
            return;
        }

        String cancelStr = Tools.getString("permission_go_setting_cancel");
        String settingConfirmStr = Tools.getString("permission_go_setting_confirm");
        // The request and reject texts come from description keys that XPermissionV2Utils derives
        // from the permission name, then resolved through Tools.getString.
        String requestText = Tools.getString(XPermissionV2Utils.INSTANCE.getPermissionRequestDescriptionKey(Manifest.permission.CAMERA));
        String rejectText = Tools.getString(XPermissionV2Utils.INSTANCE.getPermissionRejectDescriptionKey(Manifest.permission.CAMERA));
        PermissionV2ShowInfo uiParams = new PermissionV2ShowInfo(false,requestText, "", rejectText, cancelStr, settingConfirmStr, PermissionTipsLayout::new);
        // A true return from checkOrRequestPermission leads straight to toCameraApp; otherwise the
        // outcome arrives later through this callback, where only onPermissionGranted opens the
        // camera and every other outcome cancels.
        if (XPermissionV2Utils.INSTANCE.checkOrRequestPermission(this, Manifest.permission.CAMERA,uiParams, new IRequestPermissionV2ResultCallback() {
            public static RuntimeDirector m__m;

            @Override
            public void onPermissionGranted() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                    runtimeDirector.invocationDispatch(2, this, new Object[0]);
                    return;
                }
                toCameraApp();
            }

            @Override
            public void onPermissionDenied() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                    runtimeDirector.invocationDispatch(1, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }

            @Override
            public void onPermissionRejectRequest() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    runtimeDirector.invocationDispatch(0, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }

            @Override
            public void onFailure() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
                    runtimeDirector.invocationDispatch(3, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }
        })) {
            toCameraApp();
        }
    }

    private void requestPhotosPermissionForCn() {
        RuntimeDirector runtimeDirector = m__m;
        if (runtimeDirector != null && runtimeDirector.isRedirect(25)) {
            runtimeDirector.invocationDispatch(25, this, new Object[0]);
            return;
        }

        String cancelStr = Tools.getString("permission_go_setting_cancel");
        String settingConfirmStr = Tools.getString("permission_go_setting_confirm");

        // The list is recomputed here, so it reflects the current accept types.
        List<String> perms = compatWriteExternalStorageCN();
        String requestKey = "";
        String rejectKey = "";
        // One permission uses the single-permission description keys; two or more use the
        // multi-permission keys. Example: [READ_MEDIA_IMAGES] takes the single path, while
        // [READ_MEDIA_IMAGES, READ_MEDIA_VIDEO] takes the multi path, and so does a duplicated
        // entry such as [READ_MEDIA_IMAGES, READ_MEDIA_IMAGES], since only the size is checked.
        if (perms.size() == 1) {
            requestKey = XPermissionV2Utils.INSTANCE.getPermissionRequestDescriptionKey(perms.get(0));
            rejectKey = XPermissionV2Utils.INSTANCE.getPermissionRejectDescriptionKey(perms.get(0));
        } else {
            requestKey = XPermissionV2Utils.INSTANCE.getMultiPermissionRequestDescriptionKey(perms.toArray(new String[0]));
            rejectKey = XPermissionV2Utils.INSTANCE.getMultiPermissionRejectDescriptionKey(perms.toArray(new String[0]));
        }
        String requestText = Tools.getString(requestKey);
        String rejectText = Tools.getString(rejectKey);
        PermissionV2ShowInfo uiParams = new PermissionV2ShowInfo(false,requestText, "", rejectText, cancelStr, settingConfirmStr, PermissionTipsLayout::new);
        if (XPermissionV2Utils.INSTANCE.checkOrRequestPermissions(this ,uiParams, perms.toArray(new String[0]), new IRequestPermissionV2ResultCallback() {
            public static RuntimeDirector m__m;

            @Override
            public void onPermissionGranted() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
                    runtimeDirector.invocationDispatch(2, this, new Object[0]);
                    return;
                }
                toDocument();
            }

            @Override
            public void onPermissionDenied() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                    runtimeDirector.invocationDispatch(1, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }

            @Override
            public void onPermissionRejectRequest() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                    runtimeDirector.invocationDispatch(0, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }

            @Override
            public void onFailure() {
                RuntimeDirector runtimeDirector = m__m;
                if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
                    runtimeDirector.invocationDispatch(3, this, new Object[0]);
                    return;
                }
                cancelFileChosen();
            }
        })) {
            toDocument();
        }
    }
}
