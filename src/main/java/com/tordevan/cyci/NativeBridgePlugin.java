/*
 * Gives the web layer two image operations, and both take base64 data. saveImage decodes the data
 * into a bitmap, writes it as a PNG into the shared image collection and returns the new content
 * URI. shareImage writes the raw bytes to a cache file and opens the system share chooser through
 * a FileProvider URI. Failures reject with the exception message, and neither method keeps state
 * between calls.
 */
package com.tordevan.cyci;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 原生能力旁路插件：暴露给前端一套图片操作接口。
 */
@CapacitorPlugin(name = "NativeBridge")
public class NativeBridgePlugin extends Plugin {

    /** 保存图片到相册 */
    @PluginMethod
    public void saveImage(PluginCall call) {
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 required");
            return;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into a rejection carrying its message.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not a supported image, which is
            // reported as "decode failed".
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                call.reject("decode failed");
                return;
            }
            String uriStr = insertImageToGallery(bitmap);
            JSObject out = new JSObject();
            out.put("uri", uriStr == null ? "" : uriStr);
            call.resolve(out);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** 通过系统分享面板分享图片 */
    @PluginMethod
    public void shareImage(PluginCall call) {
        String base64 = call.getString("base64");
        String text = call.getString("text");
        if (base64 == null || base64.isEmpty()) {
            call.reject("base64 required");
            return;
        }
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // 写入缓存目录
            File f = new File(getContext().getCacheDir(), "yijihua_share.png");
            // The fixed file name means each share overwrites the previous cache file.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            // The authority is the package name plus ".fileprovider" and has to match a provider
            // declared in the manifest; a file outside its configured paths makes getUriForFile
            // throw IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null && !text.isEmpty()) {
                share.putExtra(Intent.EXTRA_TEXT, text);
            }
            // The read grant lets the chosen target app open the content URI; NEW_TASK allows
            // starting from a context that may not be an activity.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(Intent.createChooser(share, "分享到"));
            // Resolves as soon as the chooser is launched, not when sharing completes.
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    private String insertImageToGallery(Bitmap bitmap) throws Exception {
        String displayName = "会员卡.png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // On Android 10 (API 29) and above, the row goes under Pictures/易计划 and is marked pending,
        // so other apps don't see it until writing finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/易计划");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri collection = MediaStore.Images.Media.getContentUri("external");
        Uri item = getContext().getContentResolver().insert(collection, values);
        // insert returns null when the provider refuses the row.
        if (item == null) throw new Exception("insert failed");
        try (OutputStream os = getContext().getContentResolver().openOutputStream(item)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            // A failed write deletes the half-created row before rethrowing, so no empty entry
            // stays in the gallery.
            getContext().getContentResolver().delete(item, null, null);
            throw e;
        }
        // Clearing IS_PENDING publishes the finished image to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContext().getContentResolver().update(item, values, null, null);
        }
        return item.toString();
    }
}
