/*
 * Builds a collapsible toolbar whose buttons drive the owning ViewFragment: collapsing the bar,
 * picking a pointer mode from a popup menu, showing or hiding keyboards, opening the hotkey
 * drawer, toggling the screen tab and sending a right click. Each constructor inflates and wires
 * the layout through init, which runs again after a configuration change. Pointer mode and
 * local-cursor visibility are kept in default shared preferences under "touchmode" and
 * "showcursor", and the chosen mode is pushed to the fragment's slide layout. Button clicks are
 * ignored and touches fall back to default handling until setMainFragment supplies the fragment.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.activity.MainActivity;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.InputManager;
import nine.viewer.settings.AppPref;

public class ToolbarView extends FrameLayout {
    private ViewFragment main;
    private View barMenu;
    private ImageButton btnExpand, btnCollapse, btnPointer, btnKeyDesktop, btnRightClick,
            btnHotkey, btnKeyBoard, btnJumpTab;
    private PopupMenu pointerMenu;

    public ToolbarView(Context context) {
        super(context);
        init(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * The layout is inflated without attaching and added explicitly at the end. The expand button
     * starts hidden, so the bar always starts expanded. setTheme and setPointerMenu must run after
     * the lookups because both use the button fields.
     */
    private void init(Context context) {
        View myView = LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, false);

        btnExpand = (ImageButton) myView.findViewById(R.id.btnExpand);
        btnExpand.setOnClickListener(clicklistener);
        btnExpand.setVisibility(View.GONE);

        barMenu = myView.findViewById(R.id.barMenu);

        btnCollapse = (ImageButton) myView.findViewById(R.id.btnCollapse);
        btnCollapse.setOnClickListener(clicklistener);

        btnPointer = (ImageButton) myView.findViewById(R.id.btnPointer);
        btnPointer.setOnClickListener(clicklistener);

        btnKeyDesktop = (ImageButton) myView.findViewById(R.id.btnKeyDesktop);
        btnKeyDesktop.setOnClickListener(clicklistener);

        btnRightClick = (ImageButton) myView.findViewById(R.id.btnRightClick);
        btnRightClick.setOnClickListener(clicklistener);

        btnKeyBoard = (ImageButton) myView.findViewById(R.id.btnKeyBoard);
        btnKeyBoard.setOnClickListener(clicklistener);

        btnHotkey = (ImageButton) myView.findViewById(R.id.btnHotkey);
        btnHotkey.setOnClickListener(clicklistener);

        btnJumpTab = (ImageButton) myView.findViewById(R.id.btnJumpTab);
        btnJumpTab.setOnClickListener(clicklistener);

        addView(myView);

        setTheme();
        setPointerMenu();
    }

    /**
     * With TranslucentUI the bar gets the DarkDividers background. Icons get DarkIcon only when
     * the UI is neither translucent nor dark-themed, and LightIcon otherwise. btnExpand is not
     * tinted here.
     */
    private void setTheme() {
        if (AppPref.TranslucentUI) {
            int color = Utils.Resource.GetColor(getContext(),R.color.DarkDividers);
            barMenu.setBackgroundColor(color);
        }

        boolean isdarkUI = Utils.Resource.IsDarkTheme(getContext());
        int iconRes =!AppPref.TranslucentUI && !isdarkUI? R.color.DarkIcon:R.color.LightIcon;
        int iconColor = Utils.Resource.GetColor(getContext(), iconRes);

        btnPointer.setColorFilter(iconColor);
        btnJumpTab.setColorFilter(iconColor);
        btnRightClick.setColorFilter(iconColor);
        btnKeyBoard.setColorFilter(iconColor);
        btnKeyDesktop.setColorFilter(iconColor);
        btnHotkey.setColorFilter(iconColor);
        btnCollapse.setColorFilter(iconColor);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Drops the previously inflated layout so init does not stack a second copy. The rebuild
        // also resets the bar to expanded and recreates the pointer menu from stored preferences.
        removeAllViewsInLayout();
        init(getContext());
    }

    public void setMainFragment(ViewFragment main) {
        this.main = main;
    }

    /**
     * Skipped in the layout editor. The menu is anchored to btnPointer and its group is made
     * exclusive-checkable. The local-cursor item mirrors "showcursor" and applies it to the
     * cursor. For each other item, the one whose menu position equals the stored "touchmode" is
     * replayed through menuClickListener to restore the icon and mode. The restore therefore
     * relies on each mode constant equalling its item's index. If no item matches, the icon is
     * left as the layout sets it.
     */
    public void setPointerMenu() {
        if (isInEditMode())return;
        pointerMenu = new PopupMenu(getContext(),btnPointer);
        pointerMenu.setOnMenuItemClickListener(menuClickListener);
        pointerMenu.getMenuInflater().inflate(R.menu.menu_pointer,pointerMenu.getMenu());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        Menu menu = pointerMenu.getMenu();

        menu.setGroupCheckable(R.id.pointer_group, true, true);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.pointer_local) {
                boolean showCursor = pref.getBoolean("showcursor",true);
                item.setChecked(showCursor);
                CursorDrawable.GetInstance().setVisibility(showCursor);
            } else {
                int check = pref.getInt("touchmode",0);
                // When called from init the fragment is not yet set, so only the icon and
                // preference are restored here, not the slide layout's mode.
                if (check == i) menuClickListener.onMenuItemClick(item);
            }
        }

    }

    /**
     * The local-cursor item is an independent toggle that returns early without touching the
     * pointer mode. Every other known item sets the icon, stores its mode constant and applies it
     * to the slide layout. Unknown ids return false.
     */
    private PopupMenu.OnMenuItemClickListener menuClickListener
            = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

            int pointerIcon;
            // Stays CENTER for pointer_center, which sets only its icon.
            int slideMode = SlideLayout.POINTERMODE_CENTER;

            switch (item.getItemId()) {
                case R.id.pointer_center:
                    pointerIcon = R.drawable.ic_pointer_center;
                    break;
                case R.id.pointer_local:
                    // Inverts the stored flag, defaulting to true, so each tap flips the cursor's
                    // visibility and persists it.
                    boolean check = !pref.getBoolean("showcursor", true);
                    item.setChecked(check);
                    pref.edit().putBoolean("showcursor", check).apply();
                    CursorDrawable.GetInstance().setVisibility(check);
                    return true;
                case R.id.pointer_hover:
                    pointerIcon = R.drawable.ic_pointer_touchpad;
                    slideMode = SlideLayout.POINTERMODE_TOUCHPAD;
                    break;
                case R.id.pointer_pan:
                    pointerIcon = R.drawable.ic_pointer_touch;
                    slideMode = SlideLayout.POINTERMODE_TOUCH;
                    break;
                case R.id.pointer_drag:
                    pointerIcon = R.drawable.ic_pointer_draw;
                    slideMode = SlideLayout.POINTERMODE_DRAW;
                    break;
                case R.id.pointer_disable:
                    pointerIcon = R.drawable.ic_pointer_disable;
                    slideMode = SlideLayout.POINTERMODE_DISABLE;
                    break;
                default:
                    return false;
            }

            item.setChecked(true);
            pref.edit().putInt("touchmode", slideMode).apply();
            btnPointer.setImageResource(pointerIcon);
            if (main != null) main.slideLayout.setPointerMode(slideMode);
            return true;
        }
    };
    /**
     * Any tap is ignored until the fragment is set, so every branch below can use main without a
     * null check.
     */
    private View.OnClickListener clicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (main == null) return;
            switch (v.getId()) {
                case R.id.btnCollapse:
                case R.id.btnExpand:
                    toggle();
                    break;

                case R.id.btnPointer:
                    pointerMenu.show();
                    break;

                case R.id.btnKeyDesktop:
                    // One press either closes the keyboard or, when hideKeyboard returns false,
                    // toggles the slide panel.
                    if (!main.softKey.hideKeyboard()) {
                        main.slideLayout.toggle();
                    }
                    break;

                case R.id.btnKeyBoard:
                    main.softKey.showKeyboard();
                    break;

                case R.id.btnHotkey:
                    // The keyboard is closed before the drawer opens. The cast assumes the host
                    // activity is MainActivity.
                    main.softKey.hideKeyboard();
                    // open drawer
                    if (main.getActivity() != null)
                        ((MainActivity) main.getActivity()).openDrawerHotkey();
                    break;

                case R.id.btnJumpTab:
                    main.screenTab.toggle();
                    break;

                case R.id.btnRightClick:
                    InputManager.RightClick();

                    break;
            }
        }
    };

    /**
     * show is true when the bar is collapsed, meaning this call expands it. From collapsed,
     * btnExpand is VISIBLE, so the bar shows, the expand button hides, the tab is no longer
     * force-hidden and the keyboard key is disabled. From expanded, everything is reversed, and
     * the hint toast may appear.
     */
    private void toggle() {
        boolean show = btnExpand.getVisibility() == View.VISIBLE;

        barMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        btnExpand.setVisibility(!show ? View.VISIBLE : View.GONE);

        main.screenTab.forceHide(!show);

        main.compKey.enableShowKeyboardKey(!show);

        // Fullscreen is reapplied in both directions, since showing or hiding bars can disturb it.
        Device.Fullscreen(main.getActivity(), AppPref.Fullscreen);

        // The first-collapse hint follows; it is shown once, then the flag is cleared.
        if (show) return;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (pref.getBoolean("firsttime_hidetool", true)) {
            Utils.Toast(getContext(), "Slide up for keyboard");
            pref.edit().putBoolean("firsttime_hidetool", false).apply();
        }
    }

    /**
     * Reused across touch events to avoid allocating an array on each event.
     */
    private int location[] = new int[2];

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (main == null) return super.onTouchEvent(event);
        // Event coordinates are local to this view. Offsetting by the view's screen position turns
        // them into screen coordinates, the form onTouchPanel receives. The event is changed in
        // place.
        getLocationOnScreen(location);
        event.offsetLocation(location[0], location[1]);
        return main.slideLayout.onTouchPanel(event);
    }

    /**
     * True while the toolbar is expanded.
     */
    public boolean isMenuVisible() {
        return barMenu.getVisibility() == View.VISIBLE;
    }

}
