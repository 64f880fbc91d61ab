/*
 * Presents the wallpaper settings from R.xml.prefs under a web page strip one eighth of the screen
 * high, with all values kept in the WaterWallService.PREFERENCES file. Clicking the "image" entry
 * opens a picker over internal-storage images. onActivityResult stores the picked URI path under
 * "image" and then turns "defaultimg" off. The engine's listener on the same file reacts to each
 * of these commits.
 */
package com.jalmeLix.anWaterWall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

public class WaterPreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int SELECT_IMAGE = 1;
    Preference mImagePref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WindowManager windowManager = this.getWindowManager();
            
            Display display = windowManager.getDefaultDisplay();

              // 屏幕高度的八分之一（像素）

            int viewHeight = display.getHeight()/8;
        	WebView wv = new WebView(this);
        	// addContentView adds the web view alongside the content set up so far rather than
        	// replacing it.
        	addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,viewHeight));
        	wv.getSettings().setJavaScriptEnabled(true);    
            // 不保存表单数据和密码
            wv.getSettings().setSaveFormData(false);    
            wv.getSettings().setSavePassword(false);
            wv.getSettings().setSupportZoom(true);    
            wv.loadUrl("https://app.example/mobile/meinv.html");   
            // This must come before addPreferencesFromResource, so the inflated preferences read
            // and write the engine's file.
            getPreferenceManager().setSharedPreferencesName(WaterWallService.PREFERENCES);

            addPreferencesFromResource(R.xml.prefs);
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            
            mImagePref=findPreference("image");
            mImagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    startActivityForResult(i, SELECT_IMAGE);  
                    return true;
                }
            });
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
    }
        @Override
    protected final void onActivityResult(final int requestCode, final int resultCode,
            final Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Nothing is stored when the picker returns no intent.
        if(i != null) {
            final Uri u = i.getData();

            switch(requestCode) {
            case SELECT_IMAGE:
                    SharedPreferences preference=getSharedPreferences(WaterWallService.PREFERENCES, MODE_PRIVATE);
                	SharedPreferences.Editor edit = preference.edit();
                	// The path is committed before "defaultimg" is cleared, so the engine's
                	// listener sees the "image" key and loads the picture at once. Clearing the
                	// flag afterwards makes the next engine start with the picked image instead of
                	// a built-in one.
                	edit.putString("image", u.getPath());
                	edit.commit();
                	edit.putBoolean("defaultimg", false);
                	edit.commit();
                break;
            }
        }
    }
}
