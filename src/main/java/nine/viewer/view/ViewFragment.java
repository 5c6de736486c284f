/*
 * Hosts the remote screen surface and its input widgets, handing itself to each child view so they
 * can reach one another through its package-visible fields. On resume it locks the activity drawer
 * according to the pointer mode and resends clipboard text when connected; on pause it saves the
 * screen tab's preferences. onConnected starts the screen and reloads modifier keys for the remote
 * OS, and onBackpress closes the slide panel or tab before leaving back to the caller. immListener
 * reacts to soft-keyboard show and hide results.
 */
package nine.viewer.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import nine.material.Device;
import nine.viewer.R;
import nine.viewer.activity.MainActivity;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.ClipboardService;
import nine.viewer.manager.VncFragment;
import nine.viewer.settings.AppPref;

public class ViewFragment extends Fragment {

    /**
     * Package-private so the child views can use them, for example main.slideLayout and
     * main.softKey in ToolbarView.
     */
    ScreenSurface screen;
    ImageButton btnDrawerLeft;
    SlideLayout slideLayout;
    ScreenTabView screenTab;
    ToolbarView toolbar;
    CompKeyView compKey;
    FlipKeyView flipKey;
    SoftKeyView softKey;

    /**
     * The no-argument Handler binds to the looper of the thread creating the fragment, so results
     * are delivered there. When the keyboard appears, the quick bar shows and a collapsed panel
     * expands. If the panel is already expanded, extra height is added instead.
     */
    ResultReceiver immListener = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == InputMethodManager.RESULT_SHOWN) {
                flipKey.showQbar();
                if (slideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
                    slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                else if (slideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                    softKey.showExtraHeight();

            } else if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                // A show request that finds the keyboard already open closes it, so the same
                // request acts as a toggle.
                softKey.hideKeyboard();

            } else if (resultCode == InputMethodManager.RESULT_HIDDEN) {

                // Once the keyboard closes, the fullscreen setting is reapplied.
                Device.Fullscreen(getActivity(), AppPref.Fullscreen);
            }

        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up the child views. Listeners and fragment links are set in
        // onActivityCreated, once an activity exists.
        View myView = inflater.inflate(R.layout.view_main, container, false);

        screen = (ScreenSurface) myView.findViewById(R.id.screenSurface);
        slideLayout = (SlideLayout) myView.findViewById(R.id.llInput);
        btnDrawerLeft = (ImageButton) myView.findViewById(R.id.btnDrawerLeft);
        screenTab = (ScreenTabView) myView.findViewById(R.id.screenTabView);
        toolbar = (ToolbarView) myView.findViewById(R.id.toolbarView);
        flipKey = (FlipKeyView) myView.findViewById(R.id.flipKeyView);
        softKey = (SoftKeyView) myView.findViewById(R.id.softKeyView);
        compKey = (CompKeyView) myView.findViewById(R.id.compKeyView);

        return myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        KeyManager.GetInstance().setModifierListener(modChangeListener);

        btnDrawerLeft.setOnClickListener(btnClickListener);

        // Until these links are set, the child views ignore or pass on input, as ToolbarView does
        // with clicks and touches.
        slideLayout.setMainFragment(this);
        screenTab.setMainFragment(this);
        toolbar.setMainFragment(this);
        flipKey.setMainFragment(this);
        compKey.setMainFragment(this);
        softKey.setMainFragment(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        lockDrawer();
        if (VncFragment.IsConnected()) {
            ClipboardService.SendText(getActivity(),false);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the tab state whenever the fragment leaves the foreground.
        screenTab.savePref();
    }

    public void lockDrawer() {
        // Returns early when detached or before views exist. The cast assumes the host activity is
        // MainActivity.
        if (getActivity() == null || slideLayout == null)return;
        // lock the drawer in the touch (pan) and draw (drag) pointer modes
        boolean lock = slideLayout.getPointerMode() == SlideLayout.POINTERMODE_TOUCH || slideLayout.getPointerMode() == SlideLayout.POINTERMODE_DRAW;
        ((MainActivity) getActivity()).lockDrawer(lock);
    }

    /**
     * The screen starts only when isConnected is true, but the drawer lock, modifier reload, focus
     * and clipboard steps run either way. Modifier values and names are set for the remote OS
     * before compKey and flipKey redraw from them.
     */
    public void onConnected(boolean isConnected) {
        if (screen != null && isConnected) screen.start();
        lockDrawer();
        ModPref.SetModifierValue(getActivity(), VncFragment.GetOS());
        ModPref.SetModifierName(getActivity(), VncFragment.GetOS());
        compKey.setModifierKeys();
        flipKey.setModifierKeys();

        softKey.requestFocus();
        ClipboardService.SendText(getActivity(),false);

    }

    public void onDisconnected() {

    }

    /**
     * @return true if the back press was handled
     */
    public boolean onBackpress() {

        // Held modifiers are released on every back press, even one this method does not handle.
        KeyManager.GetInstance().ForceReleaseModifiers();

        // An expanded panel is closed first, then a visible tab. Only when neither applies does
        // false let the caller handle back.
        if (slideLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slideLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }

        if (screenTab.getVisibility() == View.VISIBLE) {
            screenTab.toggle();
            return true;
        }
        return false;
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnDrawerLeft:
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).openDrawerMenu();
                    break;

            }

        }
    };

    /**
     * Keeps both key views in step with modifier state whenever KeyManager reports a change.
     */
    private KeyManager.ModifierListener modChangeListener = new KeyManager.ModifierListener() {
        @Override
        public void OnModifierChange() {
            compKey.setModifierKeys();
            flipKey.setModifierKeys();
        }

    };


}
