package com.ralbenor.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Base for activities that build their views in onCreate. Recreate on language change. */
public class BaseActivity extends Activity {
    private String lang;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));   // apply the chosen app language
    }

    @Override protected void onCreate(Bundle b) {
        lang = Store.lang(this);
        super.onCreate(b);
    }

    @Override protected void onResume() {
        super.onResume();
        // Views are built once in onCreate, so a language change has to rebuild the screen.
        if (lang != null && !lang.equals(Store.lang(this))) recreate();
    }
}
