/*
 * Tests the UpdateInstall plugin against a local HTTP server and against files written by the
 * test. downloadAndInstall and installApk must answer with the file size and start the package
 * installer on a FileProvider content uri. Bad downloads, missing files and missing options must
 * reject with the expected messages.
 */
package com.tordevan.cyci;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class UpdateInstallPluginTest extends AppTestCase {

    /**
     * Seven bytes beginning with the zip signature PK\3\4. The HTML page lacks it and is rejected
     * as not an apk, and every successful answer reports size 7.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 'a', 'p', 'k'};
    private HttpServer server;

    @After
    public void stopServer() {
        // Only serve sets server, so tests that never call it skip this, and stop(0) does not wait
        // for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves /app.apk, /page.html (not a zip) and 404 for the rest on 127.0.0.1. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, and the returned base url reads the actual port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /app.apk gets the apk bytes. /missing.apk gets the HTML with status 404, and
            // every other path gets the HTML with 200.
            byte[] body = path.equals("/app.apk") ? APK : "<html></html>".getBytes();
            exchange.sendResponseHeaders(path.equals("/missing.apk") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void assertInstallerStartedFor(String contentUri) {
        // getNextStartedActivity removes the intent it returns, so each call checks one new
        // installer start.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals(Uri.parse(contentUri), installer.getData());
    }

    private static File write(File dir, String name) throws Exception {
        File apk = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(APK);
        }
        return apk;
    }

    @Test
    public void downloadAndInstallOpensTheInstaller() throws Exception {
        JSONObject answer = call("UpdateInstall", "downloadAndInstall", "{\"url\":\"" + serve() + "/app.apk\"}");

        assertEquals(APK.length, answer.getJSONObject("data").getInt("size"));
        assertInstallerStartedFor("content://com.tordevan.cyci.fileprovider/cache/yijihua-update.apk");
    }

    @Test
    public void installApkOpensTheInstallerForEachKindOfPath() throws Exception {
        // One file per kind of path: the CACHE/ and EXTERNAL/ prefixes map to the cache and
        // external files dirs. The absolute path inside the cache dir must still map to the cache/
        // root.
        write(activity.getCacheDir(), "a.apk");
        write(activity.getExternalFilesDir(null), "b.apk");
        String absolute = write(activity.getCacheDir(), "c.apk").getAbsolutePath();
        String[][] cases = {
            {"CACHE/a.apk", "cache/a.apk"}, {"EXTERNAL/b.apk", "external/b.apk"}, {absolute, "cache/c.apk"}};
        for (String[] c : cases) {
            JSONObject answer = call("UpdateInstall", "installApk", "{\"path\":\"" + c[0] + "\"}");
            assertEquals(APK.length, answer.getJSONObject("data").getInt("size"));
            assertInstallerStartedFor("content://com.tordevan.cyci.fileprovider/" + c[1]);
        }
    }

    @Test
    public void failedDownloadsAndMissingFilesAreRejected() throws Exception {
        String base = serve();
        assertEquals("download_failed: http 404",
                rejection(call("UpdateInstall", "downloadAndInstall", "{\"url\":\"" + base + "/missing.apk\"}")));
        assertEquals("download_failed: not an apk",
                rejection(call("UpdateInstall", "downloadAndInstall", "{\"url\":\"" + base + "/page.html\"}")));
        assertEquals("url required", rejection(call("UpdateInstall", "downloadAndInstall", "{}")));
        // The rejection echoes the path as given.
        assertEquals("apk not found: CACHE/none.apk",
                rejection(call("UpdateInstall", "installApk", "{\"path\":\"CACHE/none.apk\"}")));
        assertEquals("path required", rejection(call("UpdateInstall", "installApk", "{}")));
    }
}
