/*
 * Runs the custom photo import end to end: LaunchCustomPhotoImport starts an image picker, the
 * test returns a content URI served by its own Gallery provider, and the game writes scaled JPEGs
 * into the pack10000 folder and reports "CustomPhotoCompleted uid width height" to the native
 * half. Gallery serves a real JPEG made with ImageIO, through a file path in its DATA column or,
 * when cloud is set, only through openFile. The sizes checked show the long side scaled to 2048,
 * or 1024 for the sd variant, up or down, with thumbnails at half or a quarter of that.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PhotoTest extends AppTestCase {

    /** The gallery's provider: a picked image's path in its DATA column, none for a cloud one. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; tests set these before a pick.
         */
        static File image;
        static boolean cloud;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            // A null path leaves the picked image without a local file, so the game has to read
            // its bytes through openFile.
            cursor.addRow(new Object[]{cloud ? null : image.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private File packDir;

    @Before
    public void gameFolders() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Gallery.cloud = false;
        // The game makes its pack folders; the picker only writes into this one.
        packDir = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "packs/pack10000");
        // mkdirs must return true, so the folder starts new and empty, which the cancelled-pick
        // test relies on.
        assertTrue(packDir.mkdirs());
    }

    private Intent pick(long uid, boolean sd) {
        GravityPuzzle.LaunchCustomPhotoImport(uid, sd);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("image/*", picker.getType());
        return picker;
    }

    private void pickImage(long uid, boolean sd, int width, int height) throws Exception {
        Gallery.image = new File(activity.getCacheDir(), "picked.jpg");
        // A blank RGB image of the requested size is enough, since only the output dimensions are
        // checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", Gallery.image);
        shadowOf(activity).receiveResult(pick(uid, sd), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
    }

    private static void assertSize(File file, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(file);
        // Compares "WxH" strings so a failure shows both dimensions at once.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void landscapePhotoIsScaledToItsLongSide() throws Exception {
        // 3000x1500 with its long side scaled to 2048 gives 2048x1024; the thumbnail is half of
        // that, 1024x512.
        pickImage(77, false, 3000, 1500);
        awaitNative("CustomPhotoCompleted 77 2048 1024");
        assertSize(new File(packDir, "77.jpg"), 2048, 1024);
        assertSize(new File(packDir, "77-thumb.jpg"), 1024, 512);
    }

    @Test
    public void sdPortraitPhotoIsScaledToTheSdSizes() throws Exception {
        // For sd, 1500x3000 with its long side scaled to 1024 gives 512x1024, and the sd thumbnail
        // is a quarter of the full size, 128x256.
        pickImage(78, true, 1500, 3000);
        awaitNative("CustomPhotoCompleted 78 512 1024");
        assertSize(new File(packDir, "78-sd.jpg"), 512, 1024);
        assertSize(new File(packDir, "78-thumb-sd.jpg"), 128, 256);
    }

    @Test
    public void cloudPhotoIsReadThroughItsProvider() throws Exception {
        Gallery.cloud = true;
        // 600x300 still comes out 2048x1024, so a small image is scaled up.
        pickImage(80, false, 600, 300);
        awaitNative("CustomPhotoCompleted 80 2048 1024");
        assertSize(new File(packDir, "80-thumb.jpg"), 1024, 512);
    }

    @Test
    public void cancelledPickWritesAndSendsNothing() {
        shadowOf(activity).receiveResult(pick(79, false), Activity.RESULT_CANCELED, null);
        settleFor(100);
        // A cancelled pick must leave the pack folder empty and send no completion line.
        assertEquals(0, packDir.list().length);
        assertFalse(nativeLines().stream().anyMatch(l -> l.startsWith("CustomPhotoCompleted")));
    }
}
