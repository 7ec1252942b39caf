/*
 * Exposes image helpers to React Native JavaScript under the name XPJImageUtil. saveImage runs on
 * a worker from ThreadPoolUtil: it builds a Bitmap, either by downloading from a URL with
 * downloadBitmap or by decoding Base64 text, then writes it as a JPEG into the public DCIM/Camera
 * folder. It asks the media scanner to index the file and resolves the promise with the file's
 * absolute path. Any exception rejects the promise through reject. uploadError forwards a
 * JavaScript error string to the Pgyer crash service.
 */
package com.renrifen.daqingapp.common.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renrifen.daqingapp.common.util.ThreadPoolUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.pgyersdk.crash.PgyCrashManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtilModule extends ReactContextBaseJavaModule {

    public ImageUtilModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, so changing it breaks every JS caller.
        return "XPJImageUtil";
    }

    @ReactMethod
    public void saveImage(final String base64Content, final Promise promise){
        // Decoding, network and disk work run off the bridge thread, so the promise is settled
        // later from the worker thread.
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    Bitmap bitmap = null;
                    // Any input that contains "http" anywhere, not only as a prefix, is taken as a
                    // URL; all other input is decoded as Base64.
                    if(base64Content.indexOf("http") >= 0) {
                        bitmap=downloadBitmap(base64Content);
                    } else {
                    /* 解码然后保存 */
                        byte[] bytes = Base64.decode(base64Content, Base64.DEFAULT);
                        bitmap= BitmapFactory.decodeByteArray(bytes,0,bytes.length);
                    }
                    // getExternalStoragePublicDirectory is the shared DCIM root, so the image
                    // lands outside the app's private storage.
                    File path_parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);  //公共DCIM目录
                    File path = new File(path_parent,"Camera");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // The name comes from the bitmap's hashCode rather than its content, for
                    // example IMG_123456.jpg.
                    String filename = "IMG_"+bitmap.hashCode()+".jpg";
                    File filePath = new File(path,filename);
                    FileOutputStream fout = new FileOutputStream(filePath);
                    // JPEG quality 80 on a 0–100 scale trades size against fidelity.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);  //将图片压缩到流中
                    fout.close();
                    // Without this broadcast the new file may not show in gallery apps until the
                    // next media scan.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(filePath));
                    getReactApplicationContext().sendBroadcast(scanIntent);
                    Log.i("log","saveImage: "+filePath.getAbsolutePath());
                    promise.resolve(filePath.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure rejects the promise, including a failed download, or a null bitmap
                    // from a decode, which throws at the hashCode call.
                    reject(promise,e);
                }
            }
        });

    }


    /**
     ＊ 根据所提供的图片URL下载图片并解码
     ＊@param imageurl 需要下载的图片所在的URL
     ＊@return 解码后的Bitmap，解码失败时为null
     */
    public Bitmap downloadBitmap(String imageurl) throws Exception {
        URL url;
        HttpURLConnection connection=null;
        InputStream is;

        Bitmap bitmap = null;

        try{
            url=new URL(imageurl);
            connection=(HttpURLConnection)url.openConnection();
            // The 6000 ms limit applies to opening the connection.
            connection.setConnectTimeout(6000); //设置超时时间为6000毫秒
            connection.setDoInput(true);
            connection.setUseCaches(false); //不缓存本地
            is=connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, and saveImage
            // then fails at hashCode.
            bitmap= BitmapFactory.decodeStream(is);
            is.close();
        }catch(Exception e){
            // Errors are reported to the crash service, then thrown on to the caller.
            PgyCrashManager.reportCaughtException(getReactApplicationContext(), e);
            throw e;
        }

        return bitmap;
    }

    private void reject(Promise promise,Exception e){
        // The rejection carries no error code, only the exception message.
        promise.reject(null,e.getMessage());
    }

    @ReactMethod
    public void uploadError(String error,Promise promise){
        // The JavaScript string is wrapped in a new Exception so the crash service records it as a
        // caught error; the promise then resolves with the same string.
        PgyCrashManager.reportCaughtException(getReactApplicationContext(), new Exception(error));
        promise.resolve(error);
    }

}
