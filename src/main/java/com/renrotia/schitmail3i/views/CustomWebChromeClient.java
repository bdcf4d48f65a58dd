/*
 * Answers a page's file input by offering gallery apps plus a camera capture into a new MediaStore
 * entry, then hands the chosen image back to the page. onShowFileChooser keeps the page's callback
 * and then either requests the camera permission or opens the chooser straight away.
 * filePathCallback_ and cameraUri_ carry the state from there to cleanUpOnBackFromFileChooser,
 * which picks the image, drops an unused camera entry and answers through callOnReceiveValue.
 */
package com.renrotia.schitmail3i.views;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Answers the page's file input with a picture from the camera or the gallery. The answer comes
 * back through the host activity: the camera permission under request code 1 and the chooser
 * under request code 2.
 */
public class CustomWebChromeClient extends WebChromeClient {
    private AppCompatActivity activity_;

    /**
     * The page's pending callback; set back to null after each answer.
     */
    private ValueCallback<Uri[]> filePathCallback_;
    /**
     * Entry made for a camera picture; it is non-null only from openCameraGalleryChooser until the
     * next cleanUpOnBackFromFileChooser.
     */
    private Uri cameraUri_;

    public CustomWebChromeClient(AppCompatActivity activity) {
        activity_ = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // 前回の選択が終わっていなければ空で返す
        callOnReceiveValue(null);
        filePathCallback_ = filePathCallback;

        // カメラの権限が無い場合は確認する
        if (ActivityCompat.checkSelfPermission(activity_, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Here the stored callback is left unanswered; it is answered later through
            // cleanUpOnBackFromFileChooser or a later call to callOnReceiveValue.
            ActivityCompat.requestPermissions(activity_, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            openCameraGalleryChooser(activity_);
        }

        // Returning true tells WebView that the callback will be answered later, with a list of
        // URIs or with null.
        return true;
    }

    /**
     * カメラとギャラリーの選択画面を開く
     */
    public void openCameraGalleryChooser(Activity activity) {
        // 撮影した写真の保存先
        cameraUri_ = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes its picture into cameraUri_ rather than returning it
        // in data, which is why the result falls back to cameraUri_ when data holds no URI.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri_);

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        Intent chooser = Intent.createChooser(galleryIntent, "画像を選択");
        // EXTRA_INITIAL_INTENTS lists the camera as an extra choice beside the apps that match the
        // gallery intent.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooser, 2);
    }

    /**
     * 選択画面から戻ったときに、選ばれた画像をページに渡す
     */
    public void cleanUpOnBackFromFileChooser(Activity activity, int resultCode, Intent data) {
        Uri[] result = null;
        // Any other code, such as RESULT_CANCELED, leaves result null, and the page gets null as a
        // cancelled choice.
        if (resultCode == Activity.RESULT_OK) {
            // ギャラリーはdataに、カメラは保存先に画像がある
            result = new Uri[]{data != null && data.getData() != null ? data.getData() : cameraUri_};
        }
        // 使わなかった保存先は削除する
        if (cameraUri_ != null && (result == null || result[0] != cameraUri_)) {
            // The test is by reference: a gallery pick returns a URI in data, result[0] is then a
            // different object from cameraUri_, and the empty camera entry is removed.
            activity.getContentResolver().delete(cameraUri_, null, null);
        }
        // Cleared before answering, so a later chooser never deletes or returns this entry.
        cameraUri_ = null;
        callOnReceiveValue(result);
    }

    /**
     * ページへ一度だけ返す
     */
    public void callOnReceiveValue(Uri[] value) {
        // A second call after the page has been answered does nothing.
        if (filePathCallback_ == null) {
            return;
        }
        filePathCallback_.onReceiveValue(value);
        filePathCallback_ = null;
    }
}
