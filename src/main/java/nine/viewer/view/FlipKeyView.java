/*
 * Hosts the flip bar, a ViewFlipper of key pages that includes an F1–F12 page and two modifier
 * slots. The slot codes are saved in shared preferences, and changeModifierKey fills the two slots
 * in turn. A click first pans the remote screen when the key calls for it and is then passed to
 * CompKeyView's click listener, so remote keys are sent in one place only. The touch-intercept
 * path also sees every touch on the child buttons: a horizontal swipe taps left or right arrow
 * keys at a paced distance and steals the gesture from the buttons. setMainFragment must run
 * before any click, because almost every action goes through the main fragment.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.settings.AppPref;

/**
 * Custom Layout for flip bar
 */
public class FlipKeyView extends FrameLayout {

    /**
     * Parallel to FkeyCodes by index. The btnFMod0 and btnFMod1 entries give the default Ctrl and
     * Alt codes, which init replaces with the saved codes when there are any.
     */
    private static final int[] Fkeys = {
            R.id.btnFEsc,
            R.id.btnFTab,
            R.id.btnFMod0,
            R.id.btnFMod1,
            R.id.btnFLeft,
            R.id.btnFDown,
            R.id.btnFRight,
            R.id.btnF1,
            R.id.btnF2,
            R.id.btnF3,
            R.id.btnF4,
            R.id.btnF5,
            R.id.btnF6,
            R.id.btnFA,
            R.id.btnF7,
            R.id.btnF8,
            R.id.btnF9,
            R.id.btnF10,
            R.id.btnF11,
            R.id.btnF12,
            R.id.btnFB,
    };

    // 87 marks the keys that flip to the next page of the bar
    private static final int[] FkeyCodes = {
            KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_TAB,
            KeyEvent.KEYCODE_CTRL_LEFT,
            KeyEvent.KEYCODE_ALT_LEFT,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_F1,
            KeyEvent.KEYCODE_F2,
            KeyEvent.KEYCODE_F3,
            KeyEvent.KEYCODE_F4,
            KeyEvent.KEYCODE_F5,
            KeyEvent.KEYCODE_F6,
            87,
            KeyEvent.KEYCODE_F7,
            KeyEvent.KEYCODE_F8,
            KeyEvent.KEYCODE_F9,
            KeyEvent.KEYCODE_F10,
            KeyEvent.KEYCODE_F11,
            KeyEvent.KEYCODE_F12,
            87
    };

    /**
     * Child 0 is the quick bar and child 1 is the first page that showNext moves on from; toggleF
     * and showQbar choose between them.
     */
    private ViewFlipper flipper;    //F-Bar flipper
    private ViewFragment main;      //Reference main fragment

    private SharedPreferences pref;
    /**
     * Which modifier slot, 0 or 1, changeModifierKey replaces next; it is not saved, so a new
     * instance starts from slot 0.
     */
    private int modChangeID;

    public FlipKeyView(Context context) {
        super(context);
        init(context);
    }

    public FlipKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlipKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_key_flip, this, false);
        flipper = (ViewFlipper) view.findViewById(R.id.barFlip);

        //add keys listener
        for (int i = 0; i < Fkeys.length; i++) {
            // As in CompKeyView, every id must exist in view_key_flip, or the next line throws on
            // null.
            View key = view.findViewById(Fkeys[i]);
            key.setOnLongClickListener(holdListener);
            // Slot buttons are tagged from the "fmod0" and "fmod1" preferences that
            // changeModifierKey writes, so a choice of modifier survives a rebuild or a restart.
            key.setOnClickListener(clickListener);

            //set key associates key-code
            if (Fkeys[i] == R.id.btnFMod0)
                key.setTag(pref.getInt("fmod0", FkeyCodes[i]));
            else if (Fkeys[i] == R.id.btnFMod1)
                key.setTag(pref.getInt("fmod1", FkeyCodes[i]));
            else
                key.setTag(FkeyCodes[i]);
        }
        addView(view);

        //set theme
        setTheme();
    }

    private void setTheme() {
        int r_icon = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
        int c_icon = Utils.Resource.GetColor(getContext(), r_icon);

        // Every key in this bar is assumed to be a Button.
        for (int key : Fkeys) {
            ((Button) findViewById(key)).setTextColor(c_icon);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Reset layout for new orientation
        removeAllViewsInLayout();
        init(getContext());
        // setModifierKeys reaches through main, so it is skipped until setMainFragment has run.
        if (main != null)
            setModifierKeys();
    }

    //Listener
    public void setMainFragment(ViewFragment fragment) {
        this.main = fragment;
        setModifierKeys();
    }

    /**
     * Toggle F-Bar Visibility (animate)
     */
    public void toggleF() {
        // On the quick-bar page it switches to the F-keys page and, if the bar is already visible,
        // stops there. In every other case, whether the bar is hidden or already showing the
        // F-keys, SlideAnimation's toggle runs.
        if (flipper.getDisplayedChild() == 0) {
            flipper.setDisplayedChild(1);

            if (getVisibility() == View.VISIBLE)
                return;
        }

        //toggle
        SlideAnimation ani = new SlideAnimation(this);
        ani.toggle();
    }

    public void showQbar() {
        // Returns the flipper to the quick-bar page without animating.
        flipper.setDisplayedChild(0);
    }

    /**
     * Refresh the appearance of both modifier keys
     */
    public void setModifierKeys() {
        // Styling is delegated to CompKeyView, so both bars use one colour rule; main must not be
        // null here.
        main.compKey.setModifierKey(findViewById(R.id.btnFMod0));
        main.compKey.setModifierKey(findViewById(R.id.btnFMod1));
    }

    /**
     * Listen for modifier key changes
     *
     * @param modKey int
     */
    public void changeModifierKey(int modKey) {
        // Example: the slots hold Ctrl and Alt and modChangeID is 0. Shift replaces slot 0, is
        // saved as "fmod0", and modChangeID becomes 1, so a later Meta replaces slot 1. A modifier
        // that already sits in either slot changes nothing.
        Button btnFMod0 = (Button) findViewById(R.id.btnFMod0);
        int fmod0 = (int) btnFMod0.getTag();

        Button btnFMod1 = (Button) findViewById(R.id.btnFMod1);
        int fmod1 = (int) btnFMod1.getTag();

        //skip if keys the same
        if (modKey == fmod0 || modKey == fmod1)
            return;

        Button btnFMod = modChangeID == 0 ? btnFMod0 : btnFMod1;
        btnFMod.setTag(modKey);
        main.compKey.setModifierKey(btnFMod);

        // The key built here, "fmod0" or "fmod1", is the same one init reads back.
        pref.edit().putInt("fmod" + modChangeID, modKey).apply();
        modChangeID++;
        // Keeps the index alternating between 0 and 1.
        modChangeID %= 2;
    }

    private void changeArrowKey(int keyCode) {
        Button btnFRight = (Button) findViewById(R.id.btnFRight);
        // Down makes the right-hand arrow button send up, and left makes it send right again; its
        // label changes with it. Any other code leaves it as it is.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                btnFRight.setText("\u25B2");
                btnFRight.setTag(KeyEvent.KEYCODE_DPAD_UP);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                btnFRight.setText("\u25b6");
                btnFRight.setTag(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
        }
    }

    /**
     * True only when Shift is on and Ctrl, Meta and Alt are all off.
     */
    private boolean shift() {
        // ignore shift if ctrl, meta or alt is pressed.
        return
                KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_SHIFT_LEFT)
                        && !KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_CTRL_LEFT)
                        && !KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_META_LEFT)
                        && !KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_ALT_LEFT);
    }

    /**
     * auto pan screen when typing
     *
     * @param reverse pan in reverse direction
     * @param keyCode int
     */
    public void autoPanScreen(boolean reverse, int keyCode) {
        // A PanTyping value below 1 turns auto-pan off.
        if (AppPref.PanTyping < 1)
            return;

        // With any modifier other than a lone Shift, no pan happens, since the key is then treated
        // as a shortcut rather than as typing.
        if (shift()) {
            // shift+tab pans the other way
            if (keyCode == KeyEvent.KEYCODE_TAB)
                reverse = true;
        } else if (KeyManager.GetInstance().IsModifierOn())
            return;

        // Keys not handled in the switch pan only when reverse is set, since direction stays 0
        // otherwise.
        float direction = reverse ? -1 : 0;
        float factor = 1; // normal

        switch (keyCode) {

            // fast
            case KeyEvent.KEYCODE_TAB:
                // Tab pans four times as far, and backwards when reverse is set.
                factor = 4;
                direction = reverse ? 1 : -1;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = -1;
                break;

            case KeyEvent.KEYCODE_DEL:
                direction = 1;
                break;

            case KeyEvent.KEYCODE_SPACE:
                direction = -1;
                break;
        }

        // Example: with PanTyping 10 and scale 2, Tab gives 10 × -1 × 4 × 2 = -80 px and left
        // arrow gives 10 × 1 × 1 × 2 = 20 px.
        float panOffset = AppPref.PanTyping * direction * factor * ScreenDrawable.GetInstance().getScale();

        int slideWidth = main.slideLayout.getWidth();
        int pointerH = main.slideLayout.getPointerHeight();
        ScreenDrawable.GetInstance().translate(panOffset, 0);
        // After the horizontal shift the screen is clamped to the slide layout's width and the
        // pointer height, and the cursor is asked to stay where it is.
        ScreenDrawable.GetInstance().bound(slideWidth, pointerH, false);
        CursorDrawable.GetInstance().stay();
    }

    //View events
    private int SCROLL_DELAY = 10;
    private float prevX, prevY;         //previous coordinates
    /**
     * In pixels; reset on ACTION_DOWN and after each tap that a swipe sends.
     */
    private float delay;                //remaining swipe distance before the next key tap
    private float downX, downY;         //down touch point
    /**
     * move becomes true once the finger leaves a 3 dp radius and stays true until UP or CANCEL;
     * first makes the wait before the second swipe tap longer.
     */
    private boolean move, first;              //disable click event if been moved

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int keycode = (int) v.getTag();

            //Modifier keys are handled in CompKeyView
            switch (keycode) {
                // The arrow button is reconfigured, and the pressed key's own code is then still
                // sent below.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    changeArrowKey(keycode);
                    break;

                // Page keys only flip the bar: they send nothing and do not pan.
                case 87:
                    //flip to next page
                    flipper.showNext();
                    return;
            }

            //auto pan screen
            autoPanScreen(false, keycode);

            // The click goes to the compact bar's listener, which sends the key, toggles a
            // modifier or toggles the F-bar, using this view's tag.
            main.compKey.clickListener.onClick(v);
        }
    };

    private OnLongHoldListener holdListener = new OnLongHoldListener() {
        @Override
        public boolean onLongClick(View v) {
            final int keycode = (int) v.getTag();
            switch (keycode) {
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_META_LEFT:
                    KeyManager.GetInstance().HoldModifier(keycode);
                    main.flipKey.changeModifierKey(keycode);
                    return true;         //handled

                // Page keys leave the long press unconsumed, so a click still follows.
                case 87:
                    return false;

                default:
                    return super.onLongClick(v);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The swipe logic runs on intercept so it sees moves that start on a child button; a true
        // result takes the gesture away from that button.
        holdListener.onInterceptTouchEvent(ev);
        if (onTouchEvent(ev))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:
                move = false;
                break;

            // Each new touch resets the swipe state: the first tap needs SCROLL_DELAY dp of
            // travel.
            case MotionEvent.ACTION_DOWN:
                first = true;
                delay = Device.DpToPx(SCROLL_DELAY);
                downX = prevX = event.getX();
                downY = prevY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float dx, dy;
                // The 3 dp test is made against the down point, in dp, so small jitter neither
                // counts as a swipe nor cancels a click.
                if (!move) {
                    dx = downX - event.getX();
                    dy = downY - event.getY();
                    dx = Device.PxToDp(Math.abs(dx));
                    dy = Device.PxToDp(Math.abs(dy));
                    move = dx > 3 || dy > 3;
                }
                if (!move)
                    break;
                // Once moving, deltas are taken between successive events, not from the down
                // point.
                dx = event.getX() - prevX;
                dy = event.getY() - prevY;
                prevX = event.getX();
                prevY = event.getY();
                // Only mostly horizontal motion counts; vertical-dominant moves fall through to
                // the default handling.
                if (dx != 0 && Math.abs(dx) > Math.abs(dy)) {
                    swipeHori(dx);
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                move = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Example: with a delay of 10 dp, the first arrow tap comes after 10 dp of travel, the second
     * after a further 50 dp, and each later tap after another 10 dp. Leftward motion, where x is
     * below 0, sends left.
     */
    private void swipeHori(float x) {
        delay -= Math.abs(x);
        if (delay > 0)
            return;

        int keycode = x < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        InputManager.KeyTap(KeyManager.GetValue(keycode));
        autoPanScreen(false, keycode);
        delay = Device.DpToPx(first ? SCROLL_DELAY * 5 : SCROLL_DELAY);
        first = false;
    }

}
