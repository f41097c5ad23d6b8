/*
 * Updates the app from an APK in one of two ways. downloadAndInstall fetches the file on a
 * background thread into the cache directory and hands it to the system installer on the main
 * thread. installApk maps a prefixed path to a local file and installs it directly. The download
 * streams to a .part file, then checks the HTTP status, an overall time limit, a non-empty body
 * and the two-byte zip signature before moving the file into place. Both paths end in
 * launchInstaller, which resolves with the file size once the install intent has started.
 */
package com.tordevan.cyci;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级安装插件：
 * - downloadAndInstall(url)：下载 → 拉起系统安装器
 * - installApk(path)：跳过下载直接安装本地 apk
 * 下载流式落盘、带连接/读取超时与总时长限制；安装阶段由 {@link FileProvider} 把文件暴露给系统安装器。
 */
@CapacitorPlugin(name = "UpdateInstall")
public class UpdateInstallPlugin extends Plugin {

    /**
     * A connection has to be established within 15 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Each individual read may block for up to 30 s before it throws.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Limit of 3 minutes for the whole transfer, checked after each chunk, so a stalled read can
     * still run up to READ_TIMEOUT_MS past it.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 180_000L;
    /**
     * Fixed file name, so each download replaces the previous APK in the cache directory.
     */
    private static final String APK_NAME = "yijihua-update.apk";

    // ==========================================================
    // 下载 + 安装
    // ==========================================================

    @PluginMethod
    public void downloadAndInstall(final PluginCall call) {
        final String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url required");
            return;
        }
        // Network I/O runs on a new thread; both outcomes are posted back to the main looper
        // before the call is settled or an activity is started.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File apk = download(url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() { launchInstaller(call, apk); }
                    });
                } catch (Throwable t) {
                    // Any failure is wrapped with its message; a 404, for example, rejects as
                    // "download_failed: http 404".
                    rejectOnMain(call, "download_failed: " + errText(t));
                }
            }
        }).start();
    }

    // ==========================================================
    // 文件模式：跳过下载，直接安装本地 apk
    // ==========================================================

    @PluginMethod
    public void installApk(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("path required");
            return;
        }
        // resolveApk returns null for a path without a recognised prefix, and that is reported as
        // not found, the same as a missing file.
        File apk = resolveApk(path);
        if (apk == null || !apk.exists()) {
            call.reject("apk not found: " + path);
            return;
        }
        launchInstaller(call, apk);
    }

    // ==========================================================
    // 下载
    // ==========================================================

    private File download(String downloadUrl) throws Exception {
        File cacheDir = getContext().getCacheDir();
        // Writing to a .part file first keeps a half-finished download from ever sitting under the
        // final name.
        File tmp = new File(cacheDir, APK_NAME + ".part");
        File target = new File(cacheDir, APK_NAME);

        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from http to https returns its 3xx status and is rejected below.
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Only 2xx counts as success; a 304 or 500, for example, throws "http 304" or "http
            // 500".
            if (code < 200 || code >= 300) {
                throw new Exception("http " + code);
            }
            in = conn.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16 * 1024];
            int n;
            long total = 0;
            long started = System.currentTimeMillis();
            // read returns -1 at end of stream, which ends the loop; each chunk is at most 16 KiB.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (System.currentTimeMillis() - started > DOWNLOAD_TIMEOUT_MS) {
                    throw new Exception("timeout");
                }
            }
            // Streams are closed and nulled here so closeQuietly in finally skips them; after an
            // exception, finally closes whatever is still open.
            out.flush();
            out.close();
            out = null;
            in.close();
            in = null;
            if (total <= 0) throw new Exception("empty body");
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) conn.disconnect();
        }

        // 校验：开头 2 字节必须是 "PK"（zip 文件头）
        try {
            // The .part file is deleted before a validation error propagates, so a rejected
            // download isn't left in the cache.
            if (!looksLikeZip(tmp)) {
                throw new Exception("not an apk");
            }
        } catch (Exception e) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw e;
        }

        // The old APK is removed first because File.renameTo can fail when the target already
        // exists.
        if (target.exists() && !target.delete()) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new Exception("cannot replace old apk");
        }
        if (!tmp.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new Exception("rename failed");
        }
        return target;
    }

    private boolean looksLikeZip(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[2];
            int n = in.read(b);
            if (n != 2) return false;
            // A file shorter than 2 bytes fails the check; otherwise both leading bytes have to
            // match "PK".
            return b[0] == 0x50 && b[1] == 0x4B;
        } finally {
            closeQuietly(in);
        }
    }

    // ==========================================================
    // 安装
    // ==========================================================

    private void launchInstaller(PluginCall call, File apk) {
        // Guards both entry points; downloadAndInstall reaches this point without an existence
        // check of its own.
        if (!apk.exists()) {
            call.reject("apk not found");
            return;
        }
        try {
            // The FileProvider URI with a read grant lets the installer read a file in this app's
            // private storage; a path outside the provider's configured roots throws and rejects
            // as launch_installer_failed.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apk
            );
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject out = new JSObject();
            // size is the APK length in bytes; the call resolves when the installer opens, before
            // the user finishes installing.
            out.put("size", apk.length());
            call.resolve(out);
        } catch (Throwable t) {
            call.reject("launch_installer_failed: " + errText(t));
        }
    }

    // ==========================================================
    // 工具
    // ==========================================================

    private File resolveApk(String path) {
        // Example: "CACHE/a.apk" maps to cacheDir/a.apk, "EXTERNAL/x/b.apk" to the external files
        // dir plus x/b.apk, "/sdcard/c.apk" is used as is, and "c.apk" yields null.
        if (path.startsWith("CACHE/")) {
            return new File(getContext().getCacheDir(), path.substring("CACHE/".length()));
        }
        if (path.startsWith("EXTERNAL/")) {
            return new File(getContext().getExternalFilesDir(null), path.substring("EXTERNAL/".length()));
        }
        if (path.startsWith("/")) {
            return new File(path);
        }
        return null;
    }

    /**
     * Failures are settled on the main thread, the same as the success path.
     */
    private void rejectOnMain(final PluginCall call, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { call.reject(msg); }
        });
    }

    /**
     * Falls back to "unknown" when the throwable or its message is null.
     */
    private static String errText(Throwable t) {
        return t != null && t.getMessage() != null ? t.getMessage() : "unknown";
    }

    /**
     * Close errors are swallowed so cleanup never replaces the exception already being thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }
}
