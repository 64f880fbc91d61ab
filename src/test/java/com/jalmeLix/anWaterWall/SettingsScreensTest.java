/*
 * Drives each settings screen through Robolectric in the same order: start it, check it edits the
 * shared preferences file and has its four keys, tap the image row to launch the picker, then
 * answer with a cancelled result and a successful one. The cancel must leave the file empty, and
 * the success must store the picked URI's path under "image". Each test then checks what is
 * particular to its own screen.
 */
package com.jalmeLix.anWaterWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two settings screens as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The same file the screens write; the empty-file check in pick() needs it to start each test
     * with no entries.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(WaterWallService.PREFERENCES, Context.MODE_PRIVATE);

    /** Opens the screen, taps "image", answers the picker with no Intent, then with a picture. */
    private <T extends PreferenceActivity> T pick(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        assertEquals(WaterWallService.PREFERENCES, activity.getPreferenceManager().getSharedPreferencesName());
        for (String key : new String[] {"wavesize", "wavetime", "imgstyle", "backimage"})
            assertNotNull(key, activity.findPreference(key));
        // Position 4 is the fifth row of the list; the view argument may be null here.
        activity.getListView().performItemClick(null, 4, 0); // "image"
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, picker.getData());
        // A cancelled result with no Intent must store nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getAll().isEmpty());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/internal/images/media/5")));
        assertEquals("/internal/images/media/5", prefs.getString("image", null));
        return activity;
    }

    @Test
    public void myPreferencesActivityStoresThePickedPicture() {
        MyPreferencesActivity activity = pick(MyPreferencesActivity.class);
        // The image preference's summary shows the stored path.
        assertEquals("/internal/images/media/5", activity.findPreference("image").getSummary());
    }

    @Test
    public void waterPreferencesActivityShowsItsPageAndStoresThePickedPicture() {
        WaterPreferencesActivity activity = pick(WaterPreferencesActivity.class);
        // The default of true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean("defaultimg", true));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is taken as the WebView, and its height must be an
        // eighth of the display height.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() / 8,
                web.getLayoutParams().height);
        assertEquals("https://app.example/mobile/meinv.html", shadowOf(web).getLastLoadedUrl());
    }
}
