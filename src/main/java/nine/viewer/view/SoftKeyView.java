/*
 * Acts as a focusable text-editor view that receives soft-keyboard input and forwards key presses
 * to the remote input manager. Under it sits a hidden frame whose height comes from preferences.
 * It is opened or closed together with the keyboard to reserve space beneath it. Key codes are
 * mapped through the key manager: unmapped keys go back to the system, character keys are resolved
 * with shift state, and modifiers are latched until the next key release.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.InputManager;
import nine.viewer.pointer.VolumeKeyListener;
import nine.viewer.settings.AppPref;

public class SoftKeyView extends FrameLayout {
	private InputMethodManager imm;
	private FrameLayout extra;
	private ViewFragment main;
	/**
	 * Taken from the fragment and passed to every show and hide request, so the fragment hears the
	 * IME result.
	 */
	private ResultReceiver mListener; 
	
	private VolumeKeyListener mVolListener;
	
	public SoftKeyView(Context context) {
		super(context);
		init();
	}
	
	public SoftKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public SoftKeyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();		
	}
	
	private void init() {
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		extra = new FrameLayout(getContext());
		extra.addView(getConstantView());		
		addView(extra);
		// Height is applied before hiding, so the first expand already has its target size.
		setExtraHeight();
		extra.setVisibility(View.GONE);
		
		// Focus in touch mode lets requestFocus succeed before the soft keyboard is shown.
		setFocusable(true);
		setFocusableInTouchMode(true);
		mVolListener = new VolumeKeyListener();
		setOnKeyListener(keyListener);
	}	
	
	private View getConstantView() {
		//The main view of extra frame layout
		View view = new View(getContext());
		view.setClickable(true);
		//Close on clicking
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the spacer closes it with an animation.
				if(extra.getVisibility() == View.VISIBLE)
					new SlideAnimation(extra).collapse();
			}
		});
		return view;
	}
	
	public void setMainFragment(ViewFragment vf) {
		main = vf;
		mListener = vf.immListener;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setExtraHeight();
	}
	
	private void setExtraHeight() {
		Configuration c = getResources().getConfiguration();
		String pref = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? AppPref.KEY_EXH_LAND : AppPref.KEY_EXH_PORT;
		// Defaults in dp when the preference is unset: 24 in landscape, 88 in portrait.
		int def = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? 24 : 88;
		int value = Utils.Pref.StringToIntValue(PreferenceManager.getDefaultSharedPreferences(getContext()), pref, def);		
		
		View constant = extra.getChildAt(0);
		// The preference is in dp and is turned into pixels; setLayoutParams then requests a new
		// layout.
		constant.getLayoutParams().height = (int) Device.DpToPx(value);
		constant.setLayoutParams(constant.getLayoutParams());
	}
	
	public void showExtraHeight() {
		if(extra.getVisibility() == View.VISIBLE) return;
		// When the view lies below the screen, visibility changes at once, with no animation.
		if(outsideScreen())
			extra.setVisibility(View.VISIBLE);
		else
			new SlideAnimation(extra).expand();
	}
	
	public void hideExtraHeight() {
		if(extra.getVisibility() == View.GONE) return;
		if(outsideScreen())
			extra.setVisibility(View.GONE);
		else
			new SlideAnimation(extra).collapse();
	}

	private boolean outsideScreen() {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		// True when the view's top edge is below the device screen height.
		return loc[1] > Device.SCREEN_HEIGHT;
	}
	
	public void showKeyboard() {	
		showExtraHeight();
		requestFocus();	
		//show keyboard by IMM
		if(imm != null)
			imm.showSoftInput(this, 0, mListener);
	}
	
	public boolean hideKeyboard() {
		boolean result = false;
		// Only a view the IME is currently serving is hidden; otherwise the method returns false
		// and the extra space is kept.
		if(imm != null && imm.isActive(this))
			result = imm.hideSoftInputFromWindow(getWindowToken(), 0, mListener);
		if(result) hideExtraHeight();
		return result;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// No fullscreen extract editor and no accessory action button.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION;
		outAttrs.privateImeOptions = "nm|" + "flagNoExtractUi";
		return super.onCreateInputConnection(outAttrs);
    }
	
	@Override
	public boolean onCheckIsTextEditor() {
		// Makes the input method treat this view as a text editor.
		return true;
	}
	
	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int k, KeyEvent event) {
			//Handle volume key
			if(mVolListener.isVolumeKey(k))
				return mVolListener.onKey(v, k, event);
			
			//Filter system keys
			int key = KeyManager.GetValue(k);
			// Keys the key manager maps to -1 go back to the system unhandled.
			if(key == -1) return false;
			
			//Get extra character if needed
			if(key == 0) {
				// A physical shift uses the event's own meta state; a latched software shift
				// applies META_SHIFT_ON, which has the value 1.
				if(event.isShiftPressed())
					key = event.getUnicodeChar();
				else if(KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_SHIFT_LEFT))
					key = event.getUnicodeChar(1);
				else
					key = event.getUnicodeChar(0);
				// A key that still yields no character is left to the system.
				if(key == 0) return false;
			}
			
			switch (event.getAction()) {		
				case KeyEvent.ACTION_DOWN:
				// Repeats reported as ACTION_MULTIPLE are pressed the same way as a single down.
				case KeyEvent.ACTION_MULTIPLE:
					//Press modifiers
					if(KeyEvent.isModifierKey(k))
						KeyManager.GetInstance().PressModifier(k);
					else
						InputManager.KeyPress(key);
					break;
				case KeyEvent.ACTION_UP:
					//Release keys
					if(KeyEvent.isModifierKey(k)) {
						KeyManager.GetInstance().ReleaseModifier(k);
						// A released modifier stays latched until a normal key is released.
						return true;
					}
					
					if(main != null) main.flipKey.autoPanScreen(true, k);
					InputManager.KeyRelease(key);
					// All latched modifiers are released after each normal key, so they apply to
					// that key only.
					KeyManager.GetInstance().ReleaseModifiers();
					break;
			}
			return true;
		}		
	};
}
