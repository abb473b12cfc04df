/*
 * Shows a static about screen: it sets the action bar title, inflates the about_us_activity layout
 * and does nothing else.
 */
package com.tortelix.referearn.main;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.tortelix.referearn.R;
import com.share.baselibrary.BaseAppCompactActivity;

public class AboutUsActivity extends BaseAppCompactActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nbSetUpActionBar("About us");
        setContentView(R.layout.about_us_activity);
    }
}
