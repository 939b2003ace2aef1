/*
 * Hosts the on-screen control editor. It binds views, some of them looked up by name and so
 * possibly absent, then wires the toolbar buttons and a drawer menu to a modifiable ControlLayout
 * and loads the default profile into it. Each action that adds controls, loads a profile or
 * changes the configuration queues scheduleEditorLayoutRefresh, which re-positions the controls
 * once the layout has a real size. Exit goes through ControlLayout.askToExit, with this activity
 * as its EditorExitable.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.IOException;

import net.telvira.pojavlaunch.customcontrols.ControlData;
import net.telvira.pojavlaunch.customcontrols.ControlDrawerData;
import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;
import net.telvira.pojavlaunch.customcontrols.EditorExitable;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public class CustomControlsActivity extends BaseActivity implements EditorExitable {
    /**
     * Height in dp given to the optional toolbar view; dpToPx turns it into pixels, so 64 dp at
     * density 2.75 gives 176 px.
     */
    private static final int PHOENIX_RESERVED_TOP_DP = 64;
    private static final String TAG = "PhoenixControlEditor";

    private View mExitButton;
    private View mHintView;
    private View mLoadButton;
    private View mPullDrawerButton;
    private View mSaveButton;
    private View mToolbarView;

    private ControlLayout mControlLayout;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerNavigationView;
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_controls);

        // bindViews must run first because every later step reads the fields it fills, and the
        // layout is made modifiable before the default profile is loaded into it.
        bindViews();
        configureRealPhoenixWorkspace();
        configureToolbar();
        configureDrawer();
        configureControlLayout();
        loadDefaultControlProfile();
    }

    private void bindViews() {
        mControlLayout = findViewById(R.id.customctrl_controllayout);
        mDrawerLayout = findViewById(R.id.customctrl_drawerlayout);
        mDrawerNavigationView = findViewById(R.id.customctrl_navigation_view);
        mPullDrawerButton = findViewById(R.id.drawer_button);
        mLoadButton = findViewById(R.id.customctrl_load_button);
        mSaveButton = findViewById(R.id.customctrl_save_button);
        mExitButton = findViewById(R.id.customctrl_exit_button);
        mTitleView = findViewById(R.id.customctrl_title);

        // getIdentifier returns 0 when no view has that name, so the toolbar and hint stay null
        // and each later use checks for that.
        int toolbarId = getResources().getIdentifier("customctrl_toolbar", "id", getPackageName());
        if (toolbarId != 0) mToolbarView = findViewById(toolbarId);

        int hintId = getResources().getIdentifier("customctrl_hint", "id", getPackageName());
        if (hintId != 0) mHintView = findViewById(hintId);
    }

    private void configureRealPhoenixWorkspace() {
        if (mHintView != null) mHintView.setVisibility(View.GONE);

        if (mToolbarView != null) {
            ViewGroup.LayoutParams params = mToolbarView.getLayoutParams();
            if (params != null) {
                params.height = dpToPx(PHOENIX_RESERVED_TOP_DP);
                mToolbarView.setLayoutParams(params);
            }
        }

        if (mControlLayout != null) {
            // With clipping turned off, controls that reach past the layout's bounds or padding
            // are still drawn.
            mControlLayout.setClipChildren(false);
            mControlLayout.setClipToPadding(false);
        }
    }

    private void configureToolbar() {
        if (mPullDrawerButton != null) {
            mPullDrawerButton.setOnClickListener(v -> openNavigationDrawer());
        }

        if (mLoadButton != null) {
            mLoadButton.setOnClickListener(v -> openLoadDialog());
        }

        if (mSaveButton != null) {
            mSaveButton.setOnClickListener(v -> openSaveDialog());
        }

        if (mExitButton != null) {
            mExitButton.setOnClickListener(v -> requestEditorExit());
        }

        // This runs before the default profile is loaded, so loadDefaultControlProfile sets the
        // title again once a file name is known.
        updateProfileTitle();
    }

    private void configureDrawer() {
        if (mDrawerLayout == null || mDrawerNavigationView == null) return;

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerNavigationView.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.menu_customcontrol_customactivity)));

        // The clicked position selects the action in handleNavigationAction, and the drawer closes
        // after that action starts.
        mDrawerNavigationView.setOnItemClickListener((parent, view, position, id) -> {
            handleNavigationAction(position);
            closeNavigationDrawer();
        });
    }

    private void configureControlLayout() {
        if (mControlLayout == null) return;
        mControlLayout.setModifiable(true);
    }

    private void loadDefaultControlProfile() {
        if (mControlLayout == null) return;

        try {
            // A failed load reports the IOException through Tools.showError without updating the
            // title or queuing a refresh.
            mControlLayout.loadLayout(LauncherPreferences.PREF_DEFAULTCTRL_PATH);
            updateProfileTitle();
            scheduleEditorLayoutRefresh();
        } catch (IOException e) {
            Tools.showError(this, e);
        }
    }

    private void scheduleEditorLayoutRefresh() {
        if (mControlLayout == null) return;

        // Re-positions controls only once the layout has a non-zero size. The same runnable is
        // posted three times, so a run that meets an unmeasured layout is followed by later
        // attempts.
        Runnable refresh = () -> {
            if (mControlLayout == null) return;

            int areaWidth = mControlLayout.getWidth();
            int areaHeight = mControlLayout.getHeight();

            // Before the first layout pass, width and height are 0, so this run only logs and
            // relies on a later post.
            if (areaWidth <= 0 || areaHeight <= 0) {
                Log.w(TAG, "ControlLayout todavía no medido: " + areaWidth + "x" + areaHeight);
                return;
            }

            mControlLayout.refreshControlButtonPositions();
            mControlLayout.requestLayout();
            mControlLayout.invalidate();

            Log.i(TAG, "Editor actualizado con área real: " + areaWidth + "x" + areaHeight +
                    " childCount=" + mControlLayout.getChildCount());
        };

        // Posted at once and again after 120 and 320 ms; if the size is known early, the refresh
        // runs up to three times.
        mControlLayout.post(refresh);
        mControlLayout.postDelayed(refresh, 120);
        mControlLayout.postDelayed(refresh, 320);
    }

    /**
     * position is the index into R.array.menu_customcontrol_customactivity, so reordering that
     * array changes which case runs. Indexes outside 0 to 6 do nothing.
     */
    private void handleNavigationAction(int position) {
        if (mControlLayout == null) return;

        switch (position) {
            // Cases 0 to 2 add a new element, then queue a refresh so it is placed against the
            // measured area.
            case 0:
                mControlLayout.addControlButton(new ControlData("New"));
                scheduleEditorLayoutRefresh();
                break;
            case 1:
                mControlLayout.addDrawer(new ControlDrawerData());
                scheduleEditorLayoutRefresh();
                break;
            case 2:
                mControlLayout.addJoystickButton(new ControlJoystickData());
                scheduleEditorLayoutRefresh();
                break;
            case 3:
                openLoadDialog();
                break;
            case 4:
                openSaveDialog();
                break;
            case 5:
                mControlLayout.openSetDefaultDialog();
                break;
            case 6:
                shareCurrentProfile();
                break;
            default:
                break;
        }
    }

    private void openNavigationDrawer() {
        if (mDrawerLayout != null && mDrawerNavigationView != null) {
            mDrawerLayout.openDrawer(mDrawerNavigationView);
        }
    }

    private void closeNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    private void openLoadDialog() {
        if (mControlLayout == null) return;

        // The title and layout are refreshed once the picked file is loaded.
        mControlLayout.openLoadDialog(() -> {
            updateProfileTitle();
            scheduleEditorLayoutRefresh();
        });
    }

    private void openSaveDialog() {
        if (mControlLayout == null) return;

        // The refresh is posted to the layout's queue, so it runs after the save dialog has been
        // opened.
        scheduleEditorLayoutRefresh();
        mControlLayout.openSaveDialog(this);
    }

    private void requestEditorExit() {
        // Without a control layout there is nothing to confirm, so the editor exits at once.
        // Otherwise askToExit receives this activity as its EditorExitable.
        if (mControlLayout == null) {
            exitEditor();
            return;
        }

        mControlLayout.askToExit(this);
    }

    private void shareCurrentProfile() {
        if (mControlLayout == null) return;

        try {
            // A null or blank file name falls back to PhoenixControls, so saving and the chooser
            // title always have a name.
            String profileName = mControlLayout.mLayoutFileName;
            if (profileName == null || profileName.trim().isEmpty()) {
                profileName = "PhoenixControls";
            }

            // The path returned by saveToDirectory becomes the document id under the app's storage
            // provider authority. The read-grant flag lets the chosen app open that URI.
            String profilePath = mControlLayout.saveToDirectory(profileName);
            Uri uri = DocumentsContract.buildDocumentUri(
                    getString(R.string.storageProviderAuthorities),
                    profilePath);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/json");

            startActivity(Intent.createChooser(intent, profileName));
        } catch (Exception e) {
            Tools.showError(this, e);
        }
    }

    private void updateProfileTitle() {
        if (mTitleView == null) return;

        String profileName = mControlLayout != null ? mControlLayout.mLayoutFileName : null;
        // Applies the same blank-name rule as sharing, but shows a default-profile label instead.
        if (profileName == null || profileName.trim().isEmpty()) {
            profileName = "Perfil predeterminado";
        }

        mTitleView.setText("Controles · " + profileName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scheduleEditorLayoutRefresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // requestLayout runs now, while the queued refresh re-positions controls once the new size
        // has been measured.
        if (mControlLayout != null) {
            mControlLayout.requestLayout();
            scheduleEditorLayoutRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open navigation drawer; only when the drawer is closed does it
        // start the exit flow.
        if (mDrawerLayout != null
                && mDrawerNavigationView != null
                && mDrawerLayout.isDrawerOpen(mDrawerNavigationView)) {
            mDrawerLayout.closeDrawer(mDrawerNavigationView);
            return;
        }

        requestEditorExit();
    }

    @Override
    public void exitEditor() {
        // Calls the base class back handling directly, because calling onBackPressed here would
        // re-enter this class's override and ask to exit again.
        super.onBackPressed();
    }

    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
