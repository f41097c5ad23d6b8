/*
 * Sends PNGs built from a small bitmap to the NativeBridge plugin and checks the results outside
 * the bridge. The tests cover saveImage's MediaStore insert and saved pixels, shareImage's cache
 * file and chooser intent, and the rejection messages for bad or missing input.
 */
package com.tordevan.cyci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Native graphics mode gives real PNG encoding and decoding, so the saved picture can be compared
 * pixel by pixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeBridgePluginTest extends AppTestCase {

    /**
     * A 4x3 red bitmap with one blue pixel at (1, 2), so a decode that loses or moves pixels fails
     * sameAs. A fresh one is made for each comparison.
     */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(1, 2, Color.BLUE);
        return bitmap;
    }

    /**
     * NO_WRAP keeps line breaks out of the base64, which is pasted straight into a JSON string
     * literal.
     */
    private static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void saveImageInsertsThePictureIntoTheGallery() throws Exception {
        JSONObject answer = call("NativeBridge", "saveImage", "{\"base64\":\"" + png(picture()) + "\"}");

        Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
        assertTrue(uri.toString().startsWith("content://media/external/images/media/"));
        // The shadow content resolver records inserts, and the first one holds the gallery entry's
        // name and type.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("会员卡.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // Reading back through the returned uri checks the stored pixels, not just the metadata.
        try (InputStream saved = activity.getContentResolver().openInputStream(uri)) {
            assertTrue(picture().sameAs(BitmapFactory.decodeStream(saved)));
        }
    }

    @Test
    public void shareImageOpensTheChooserWithTheCachedFile() throws Exception {
        String base64 = png(picture());
        JSONObject answer = call("NativeBridge", "shareImage", "{\"base64\":\"" + base64 + "\",\"text\":\"我的会员卡\"}");

        assertNull(rejection(answer));
        File cached = new File(activity.getCacheDir(), "yijihua_share.png");
        // Re-encoding the cached file must give back the sent string, so the file holds exactly
        // the decoded bytes.
        assertEquals(base64, Base64.encodeToString(Files.readAllBytes(cached.toPath()), Base64.NO_WRAP));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, which carries the FileProvider uri for
        // the cached file and the caption.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(Uri.parse("content://com.tordevan.cyci.fileprovider/cache/yijihua_share.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("我的会员卡", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void badOrMissingImagesAreRejected() throws Exception {
        // Valid base64 whose bytes are not an image rejects with decode failed. A missing base64
        // field rejects both methods with base64 required.
        String notAnImage = Base64.encodeToString("not a picture".getBytes(), Base64.NO_WRAP);
        assertEquals("decode failed", rejection(call("NativeBridge", "saveImage", "{\"base64\":\"" + notAnImage + "\"}")));
        assertEquals("base64 required", rejection(call("NativeBridge", "saveImage", "{}")));
        assertEquals("base64 required", rejection(call("NativeBridge", "shareImage", "{}")));
    }
}
