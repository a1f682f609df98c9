/*
 * Checks where the recording service saves its files. With external storage mounted,
 * getsaveDirectory returns the ScreenRecord folder under it with a trailing slash, creates that
 * folder and shows the path in a toast. With storage unmounted it returns null. Each test builds
 * its own service through Robolectric.
 */
package com.alterex.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private final RecordService service = Robolectric.buildService(RecordService.class).create().get();

    @Test
    public void saveDirectoryIsCreatedUnderExternalStorageAndShown() {
        // The storage state must be set before the call, since it decides between a path and null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String expected = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ScreenRecord/";
        assertEquals(expected, service.getsaveDirectory());
        assertTrue(new File(expected).isDirectory());
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveDirectoryIsNullWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(service.getsaveDirectory());
    }
}
