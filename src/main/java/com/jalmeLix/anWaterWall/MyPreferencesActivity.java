/*
 * Shows the wallpaper settings from R.xml.prefs and lets the "image" entry open a picker over
 * internal-storage images. The click starts the picker with SELECT_IMAGE. onActivityResult shows
 * the picked URI path as the entry's summary and commits it under "image", where the engine's
 * listener on the same file sees it.
 */
package com.jalmeLix.anWaterWall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

public class MyPreferencesActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final int SELECT_IMAGE = 1;
    Preference mImagePref;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            // Naming the file first makes every inflated preference store its value where
            // WaterWallService reads it.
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
                    // Returning true marks the click as handled, so the preference runs no default
                    // action of its own.
                    startActivityForResult(i, SELECT_IMAGE);  
                    return true;
                }
            });
    }


    @Override
    protected void onDestroy() {
            getPreferenceManager().getSharedPreferences()
                            .unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
    }
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode,
            final Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // A null intent, as when the picker returns no data, leaves the stored image unchanged.
        if(i != null) {
            final Uri u = i.getData();

            switch(requestCode) {
            case SELECT_IMAGE:
                    mImagePref.setSummary(u.getPath());
                    SharedPreferences preference=getSharedPreferences(WaterWallService.PREFERENCES, MODE_PRIVATE);
                	SharedPreferences.Editor edit = preference.edit();
                	edit.putString("image", u.getPath());
                	edit.commit();
                break;
            }
        }
}
}
