/*
 * Hosts the compact on-screen key bar and turns its taps and long presses into remote key strokes,
 * modifier changes and bar actions. Each button gets its key code as a tag from two parallel
 * arrays; both listeners read that tag back to choose the action. Modifier state lives in the
 * KeyManager singleton, and every change to it is mirrored into the flip bar through the main
 * fragment. setModifierKey sets a modifier button's colour from that state, and FlipKeyView uses
 * it for its own buttons too. The layout is rebuilt from scratch on every configuration change.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.InputManager;

/**
 * Compact Key View
 */
public class CompKeyView extends FrameLayout {

    /**
     * The button ids here and the codes in keycodes are parallel arrays, so the i-th button is
     * tagged with the i-th code; both must keep the same length and order, or init either tags the
     * wrong key or runs past the end of keycodes.
     */
    private static final int[] keys = {
            R.id.btnEsc,
            R.id.btnF,
            R.id.btnInsert,
            R.id.btnDelete,
            R.id.btnPgUp,
            R.id.btnPrtSc,
            R.id.btnBack,
            R.id.btnShift,
            R.id.btnTab,
            R.id.btnHome,
            R.id.btnEnd,
            R.id.btnPgDn,
            R.id.btnArrowUp,
            R.id.btnEnter,
            R.id.btnCtrl,
            R.id.btnMeta,
            R.id.btnAlt,
            R.id.btnSpace,
            R.id.btnArrowLeft,
            R.id.btnArrowDown,
            R.id.btnArrowRight};

    private static final int[] keycodes = {
            KeyEvent.KEYCODE_ESCAPE,
            KeyEvent.KEYCODE_FUNCTION,
            KeyEvent.KEYCODE_INSERT,
            KeyEvent.KEYCODE_FORWARD_DEL,
            KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_SYSRQ,
            KeyEvent.KEYCODE_DEL,
            KeyEvent.KEYCODE_SHIFT_LEFT,
            KeyEvent.KEYCODE_TAB,
            KeyEvent.KEYCODE_MOVE_HOME,
            KeyEvent.KEYCODE_MOVE_END,
            KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_CTRL_LEFT,
            KeyEvent.KEYCODE_META_LEFT,
            KeyEvent.KEYCODE_ALT_LEFT,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT};

    /**
     * Set through setMainFragment; clicks and long presses on the modifier keys, the function key
     * and the keyboard key reach through it, so it must be set before the user can press those.
     */
    private ViewFragment main;      //Reference main fragment

    public CompKeyView(Context context) {
        super(context);
        init(context);
    }

    public CompKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching, so its buttons are looked up on the inflated
        // tree until addView below puts it into this frame.
        View view = inflater.inflate(R.layout.view_key_comp, this, false);

        //add keys listener
        for (int i = 0; i < keys.length; i++) {
            // findViewById returns null for an id that is not in the layout, and the next line
            // would then throw, so every id in keys must exist in view_key_comp.
            View key = view.findViewById(keys[i]);
            key.setOnLongClickListener(holdListener);
            key.setOnClickListener(clickListener);
            // The tag is a boxed Integer; the listeners and setModifierKey cast it straight back
            // with (int).
            key.setTag(keycodes[i]);
        }
        addView(view);

        //set theme colors
        setTheme();
    }

    /**
     * Called only after addView, because it looks the buttons up on this view's own tree.
     */
    private void setTheme() {
        int r_icon = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
        int c_icon = Utils.Resource.GetColor(getContext(), r_icon);

        for (int key : keys) {
            //test for ImageButton
            View view = findViewById(key);
            // Anything that is not an ImageButton is cast to Button, so each listed id must be one
            // of these two kinds.
            if (view instanceof ImageButton) {
                ((ImageButton) view).setColorFilter(c_icon);
            } else {
                ((Button) view).setTextColor(c_icon);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Reset layout for new orientation
        removeAllViewsInLayout();
        // Re-inflating loads the layout for the new configuration and rebuilds listeners and tags
        // from the arrays; the modifier keys then take their names and states again.
        init(getContext());
        // Before setMainFragment has run, the modifier buttons keep the plain theme colour that
        // init gives them; setMainFragment applies their state the first time.
        if (main != null)
            setModifierKeys();
    }


    //Listener
    public void setMainFragment(ViewFragment fragment) {
        this.main = fragment;
        setModifierKeys();
    }

    /**
     * Change Keyboard Button in Space Bar
     *
     * @param enable Show/hide Keyboard Button
     */
    public void enableShowKeyboardKey(boolean enable) {
        // The space key must be an ImageButton in the layout for this cast to hold.
        ImageButton btnSpace = (ImageButton) findViewById(R.id.btnSpace);
        // 80 marks the key as "show soft keyboard"
        btnSpace.setTag(enable ? 80 : KeyEvent.KEYCODE_SPACE);
        if (enable) {
            btnSpace.setImageResource(R.drawable.ic_bar_keyboard);
        } else {
            // When disabled the key shows no image, and its tag goes back to the space code, so a
            // click sends a space again.
            btnSpace.setImageDrawable(null);
        }
    }


    /**
     * Only these four buttons carry modifier codes in this bar.
     */
    public void setModifierKeys() {
        setModifierKey(findViewById(R.id.btnShift));
        setModifierKey(findViewById(R.id.btnCtrl));
        setModifierKey(findViewById(R.id.btnMeta));
        setModifierKey(findViewById(R.id.btnAlt));
    }

    /**
     * Colour rule: active and not held gives the primary colour, held gives the accent colour
     * whatever active is, and neither keeps the theme icon colour; for example, a Ctrl that has
     * been toggled but not held turns primary. The key's tag must be an int modifier code.
     */
    protected void setModifierKey(View key) {
        int r_icon = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
        int c_icon = Utils.Resource.GetColor(getContext(), r_icon);
        int icon_primary = Utils.Resource.GetColor(getContext(), R.color.ColorPrimary);
        int icon_accent = Utils.Resource.GetColor(getContext(), R.color.ColorAccent);
        int keycode = (int) key.getTag();
        boolean active = KeyManager.GetInstance().GetModifierStatus(keycode);
        boolean hold = KeyManager.GetInstance().GetModifierHoldStatus(keycode);
        if (active && !hold) {
            c_icon = icon_primary;
        } else if (hold) {
            c_icon = icon_accent;
        }

        // An ImageButton gets the icon ModPref.MetaIcon and is tinted, while a text button takes
        // the name ModPref gives for its code.
        if (key instanceof ImageButton) {
            ImageButton button = ((ImageButton) key);
            button.setImageResource(ModPref.MetaIcon);
            button.setColorFilter(c_icon);
        } else {
            Button button = (Button) key;
            button.setText(ModPref.GetModifierName(keycode));
            button.setTextColor(c_icon);
        }

        // The selected state follows the hold flag only, so a toggled but unheld modifier is
        // coloured without being selected.
        key.setSelected(hold);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch that passes through this frame, including touches meant for child buttons,
        // is shown to the hold listener first; the super result is returned so the children still
        // receive their events.
        holdListener.onInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }


    //Key Function
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int keycode = (int) view.getTag();

            //Modifier Keys
            switch (keycode) {
                case 80:
                    //show keyboard
                    main.softKey.showKeyboard();
                    return;

                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_META_LEFT:
                    //change modifier key in flip bar
                    KeyManager.GetInstance().ToggleModifier(keycode);
                    // After the toggle, the flip bar is told which modifier changed so that one of
                    // its two modifier slots can take it.
                    main.flipKey.changeModifierKey(keycode);
                    return;

                case KeyEvent.KEYCODE_FUNCTION:
                    //toggle F-Bar
                    main.flipKey.toggleF();
                    // Only toggles the F-bar; no key stroke is sent.
                    break;

                default:
                    //send VNC computer key stroke
                    InputManager.KeyTap(KeyManager.GetValue(keycode));
                    // ReleaseModifiers runs only after KeyTap has returned.
                    KeyManager.GetInstance().ReleaseModifiers();
                    break;
            }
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
                    // A long press holds the modifier instead of toggling it, and the flip bar is
                    // updated in the same way as on a click.
                    KeyManager.GetInstance().HoldModifier(keycode);
                    main.flipKey.changeModifierKey(keycode);
                    return true;         //handled

                case 80:
                case KeyEvent.KEYCODE_FUNCTION:
                    // Returning false leaves the press unconsumed, so Android still delivers a
                    // normal click when the finger lifts.
                    return false;

                default:
                    // Every other key leaves the long press to OnLongHoldListener's own
                    // onLongClick.
                    return super.onLongClick(v);
            }
        }
    };


}
