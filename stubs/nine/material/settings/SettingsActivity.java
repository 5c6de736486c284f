/*
 * Stand-in for the maker's own helper library nine.material (no registry serves it): the settings
 * screen, written from what the app's callers use. It hosts MainPrefFragment in R.id.container.
 */
package nine.material.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.settings.MainPrefFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.Resource.IsDarkTheme(this) ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Relaunched after a theme change: the caller still learns that settings changed
        if (getIntent().getBooleanExtra("restart", false))
            setResult(Activity.RESULT_OK);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new MainPrefFragment())
                    .commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
