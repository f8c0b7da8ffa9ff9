/*
 * Checks that SendFeedback starts a chooser around a send intent whose subject ends with the
 * version and store tag, "(v1.0 G)" here, and whose attachment holds the given file's bytes.
 */
package com.calririx.magneticjigsaw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FeedbackTest extends AppTestCase {

    @Test
    public void feedbackMailCarriesVersionStoreAndTheFile() throws Exception {
        File info = new File(activity.getFilesDir(), "info.txt");
        byte[] bytes = "level=12\nmoves=340\n".getBytes(StandardCharsets.UTF_8);
        Files.write(info.toPath(), bytes);

        GravityPuzzle.SendFeedback(info.getAbsolutePath());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(v1.0 G)"));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached file must lie under the external cache directory rather than at its path in
        // the files directory, and its bytes must match what was written, so the attachment is a
        // copy.
        assertTrue(stream.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(new File(stream.getPath()).toPath()));
    }
}
