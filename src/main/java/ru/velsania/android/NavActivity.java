package ru.velsania.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.domru.videomonitoring.R;

/**
 * Base of the top screens (camera list, settings list, saved logins). It sets the content from
 * getLayoutResourceID() and wires the navigation buttons that the layout holds.
 */
public abstract class NavActivity extends Activity {

    protected abstract int getLayoutResourceID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceID());

        bindNavButton(R.id.nav_settings, SettingsListActivity.class);
        bindNavButton(R.id.nav_logins, LoginSettingsActivity.class);
    }

    private void bindNavButton(int id, final Class<? extends Activity> screen) {
        View button = findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(NavActivity.this, screen));
                }
            });
        }
    }
}
