/*
 * Turns a sliding-up panel layout into the frame around a remote screen: a fixed bottom strip that
 * can expand into a drawer, and a pointer area above it whose height follows the panel state. The
 * pointer mode picks which of four touch listeners drives the pointer area. All four listeners
 * share one bounding rectangle, so resizing it resizes their touch bounds at once. While the panel
 * slides, the slide listener moves the screen image, and the cursor with it, by a fixed fraction
 * of each offset step. It also re-bounds both whenever the panel settles or the drawer height
 * changes.
 */
package nine.viewer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import nine.viewer.R;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.pointer.DrawTouchListener;
import nine.viewer.pointer.FixedTouchListener;
import nine.viewer.pointer.HoverTouchListener;
import nine.viewer.pointer.PanTouchListener;
import nine.viewer.settings.AppPref;

public class SlideLayout extends SlidingUpPanelLayout {
	/**
	 * Stored under the "touchmode" preference; any other value is handled like POINTERMODE_TOUCH
	 * by the switch in setPointerMode.
	 */
	public static final int POINTERMODE_CENTER = 0, POINTERMODE_TOUCHPAD = 1, POINTERMODE_TOUCH = 2, POINTERMODE_DRAW = 3, POINTERMODE_DISABLE = 4;
	
	private View bottomDrawer;
	private View pointerArea;
	private int pointermode;
	/**
	 * Shared by reference with every touch listener, so writing right and bottom here changes the
	 * area all of them use.
	 */
	private Rect pointerRect;
	private FixedTouchListener fixedListener;
	private HoverTouchListener hoverListener;
	private PanTouchListener panListener;
	private DrawTouchListener drawListener;
	
	/**
	 * Bar height from resources, used when setPanelHeight gets a height of zero or less.
	 */
	private int initpanelheight;
	/**
	 * Null until setMainFragment runs, so every use is null-checked.
	 */
	private ViewFragment mFragment;
	private SharedPreferences pref;
	
	public SlideLayout(Context context) {
		super(context);
	}
	
	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		bottomDrawer = findViewById(R.id.bottomDrawer);
		// Setting even a null click listener marks the drawer clickable, so touches on it are
		// consumed instead of reaching the views below.
		bottomDrawer.setOnClickListener(null);
		bottomDrawer.addOnLayoutChangeListener(layoutListener);
		initpanelheight = getResources().getDimensionPixelSize(R.dimen.bar_height);
		
		pointerArea = findViewById(R.id.pointerArea);
		// The layout preview stops here, so pointerRect, the listeners and pref stay null in edit
		// mode.
		if(isInEditMode())
			return;
		
		pointerRect = new Rect();
		fixedListener = new FixedTouchListener(getContext(), pointerRect);
		hoverListener = new HoverTouchListener(getContext(), pointerRect);
		panListener = new PanTouchListener(getContext(), pointerRect);
		drawListener = new DrawTouchListener(getContext(), pointerRect);

		setPanelSlideListener(slideListener);
		// mFragment is usually still null at inflation; setMainFragment hands the real fragment
		// over later.
		fixedListener.setMainFragment(mFragment);
		hoverListener.setMainFragment(mFragment);
		panListener.setMainFragment(mFragment);
		drawListener.setMainFragment(mFragment);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		setPointerMode(pref.getInt("touchmode", POINTERMODE_CENTER));
	}
	
	public void setMainFragment(ViewFragment vf) {
		mFragment = vf;
		// Each listener is checked because this can run before onFinishInflate has created it.
		if(fixedListener != null)
			fixedListener.setMainFragment(mFragment);
		if(hoverListener != null)
			hoverListener.setMainFragment(mFragment);
		if(panListener != null)
			panListener.setMainFragment(mFragment);
		if(drawListener != null)
			drawListener.setMainFragment(mFragment);		
	}
	
	public void toggle() {
		// Only the two settled states toggle; a panel that is dragging, anchored or hidden is left
		// alone.
		if(getPanelState() == PanelState.COLLAPSED)
			setPanelState(PanelState.EXPANDED);
		else if(getPanelState() == PanelState.EXPANDED)
			setPanelState(PanelState.COLLAPSED);		
	}
	
	public int getPointerMode() {
		return pointermode;
	}
	
	public void setPointerMode(int mode) {	
		// Set first because getPointerHeight reads pointermode to decide whether to reserve the
		// panel strip.
		pointermode = mode;
		
		//initiate touch area bounding
		int w = pointerArea.getWidth();
		int h = getPointerHeight();
		pointerRect.right = w;
		pointerRect.bottom = h;
		
		// Screen bound margin per mode: 0.5 for center, 0 for touchpad and disabled, and 0.1
		// otherwise.
		float mg = 0.1f;
		switch(mode) {
			case POINTERMODE_TOUCHPAD:
				mg = 0;
				InputManager.SetPointerEnable(true);
				pointerArea.setOnTouchListener(hoverListener);
				break;
			case POINTERMODE_TOUCH:
			default:
				InputManager.SetPointerEnable(true);
				pointerArea.setOnTouchListener(panListener);
				break;
			case POINTERMODE_DRAW:
				InputManager.SetPointerEnable(true);
				pointerArea.setOnTouchListener(drawListener);
				break;
			case POINTERMODE_DISABLE:
				mg = 0;
				InputManager.SetPointerEnable(false);
				pointerArea.setOnTouchListener(panListener);
				break;
			case POINTERMODE_CENTER:
				mg = 0.5f;
				InputManager.SetPointerEnable(true);
				pointerArea.setOnTouchListener(fixedListener);
				// Center mode pins the cursor to the middle of the pointer area.
				CursorDrawable.GetInstance().setCenter(w, h);
				break;
		}
		
		updatePointerArea();
		
		//bound screen
		ScreenDrawable.GetInstance().setBoundMargin(mg);
		ScreenDrawable.GetInstance().bound(w, h, true);
		if(mFragment != null)
			mFragment.lockDrawer();
	}	
	
	private float getTopGap(float yScale) {
		float[] m = new float[9];
		
		ScreenDrawable.GetInstance().getMatrix().getValues(m);
		// How far the screen's top edge would sit below the view top after moving by yScale, or 0
		// if it would still reach past it.
		return Math.max(m[Matrix.MTRANS_Y] + yScale, 0);
	}
	
	private float getBottomGap(int height, float yScale) {
		float[] m = new float[9];		
		ScreenDrawable.GetInstance().getMatrix().getValues(m);
		// Gap left under the scaled screen's bottom edge after moving by yScale, within a view of
		// the given height.
		return Math.max(height - (m[Matrix.MTRANS_Y] + yScale + m[Matrix.MSCALE_Y] * InputManager.ScreenHeight), 0);
	}
	
	/**
	 * The cumulative translation over one full slide is parallax times the total offset change
	 * (±1), so the sign makes that total equal delta. A first offset above 0.5 is taken as a slide
	 * toward collapsed, so the target is the collapsed height.
	 */
	private float getCursorOffset(float position) {
		boolean shortslide = position > 0.5f;
		int side = shortslide ? 0 : 1;
		int height = getAreaHeight(side, 0);
		
		boolean centralize = true;
		if(side != 0 && pointermode == POINTERMODE_CENTER)
			centralize = false;
		
		// For example, height 1000 and cursor Y 300 give delta 200, which moves the cursor to the
		// middle.
		float delta = 0.5f * height - CursorDrawable.GetInstance().GetY();
		if(centralize) {
			// Both gaps use the unclamped delta, so the shift stops where a screen edge would come
			// into view; with translate Y at -50 the top gap is 150, cutting delta to 50.
			delta = delta - getTopGap(delta) + getBottomGap(height, delta);
		}
		return (side==0 ? -1 : 1) * delta;
	}
	
	private void adjustPanScreen(float parallax, float move, float pos) {
		// The "adjust_pan" preference, on by default, turns all slide panning off.
		if(!pref.getBoolean("adjust_pan", true)) return;
		
		int w = pointerArea.getWidth();
		int height = getAreaHeight(pos, 0);
		float delta = parallax * move;
		
		ScreenDrawable.GetInstance().translate(0, delta);
		// Clamps only at the settled ends; intermediate steps are plain translations.
		if(pos == 1 || pos == 0) {			
			ScreenDrawable.GetInstance().bound(w, height, true);
		}

		if(pointermode == POINTERMODE_CENTER)
			CursorDrawable.GetInstance().setCenter(w, height);
		else
			CursorDrawable.GetInstance().translate(0, delta, w, height);
	}
    
    private SimplePanelSlideListener slideListener = new SimplePanelSlideListener() {
    	// Zero means not yet computed for the current slide; a new value is worked out on the
    	// first slide callback.
    	float parallax;
    	float prev;
		
		@Override
        public void onPanelSlide(View panel, float slideOffset) {
			super.onPanelSlide(panel, slideOffset);			
			if(parallax == 0)
		        parallax = getCursorOffset(slideOffset);	        
	        float move = slideOffset - prev;
	        
	        adjustPanScreen(parallax, move, slideOffset);			
	        prev = slideOffset;		
        }
		
		@Override
		public void onPanelExpanded(View panel) {
			super.onPanelExpanded(panel);
			// Covers whatever offset the last slide callback left out, so the total shift over the
			// slide is exactly parallax.
			float move = 1 - prev;
			
			updatePointerArea();			
	        adjustPanScreen(parallax, move, 1);        
	        prev = 1;
	        // Cleared so the next slide computes its own parallax.
	        parallax = 0;
		}
		
		@Override
		public void onPanelCollapsed(View panel) {
			super.onPanelCollapsed(panel);
			float move = 0 - prev;
			
			updatePointerArea();
	        adjustPanScreen(parallax, move, 0);			    
	        prev = 0;
	        parallax = 0;
	        
	        // When the panel collapses, the keyboard is hidden; if it was not open, only the extra
	        // space below it is closed.
	        if(mFragment != null) {
		        //hide keyboard if the slide panel is about to lose focus
	        	if(!mFragment.softKey.hideKeyboard())
	        		//collapse and hide keyboard's extra view
	        		mFragment.softKey.hideExtraHeight();
	        }
		}
    };
    
    private OnLayoutChangeListener layoutListener = new OnLayoutChangeListener() {
    	//re-adjust the pointer area when the drawer height changes
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Only a change in the drawer's height matters; a plain move is ignored.
			if(bottom - top == oldBottom - oldTop)
				return;
			
			// With a move of 1, the returned half-height change shifts the screen so that its
			// content stays centred.
			float parallax = updatePointerArea();
            if(pointermode == POINTERMODE_CENTER) {
            	boolean isExpanded = getPanelState() == PanelState.EXPANDED;
            	adjustPanScreen(parallax, 1, isExpanded ? 1 : 0);
            }
		};
	};	
		
    private float updatePointerArea() {
    	int ph = getPointerHeight();
		// For example, an area shrinking from 800 to 700 gives -50.
		float parallax = (ph - pointerArea.getHeight()) * 0.5f;
    	// An area not yet laid out has height 0, and no shift is reported for it.
    	if(pointerArea.getHeight() == 0)
    		parallax = 0;
    	pointerRect.right = pointerArea.getWidth();
    	pointerRect.bottom = ph;
    	ViewGroup.LayoutParams p = pointerArea.getLayoutParams();
    	p.height = ph;
    	pointerArea.setLayoutParams(p);

    	return parallax;
    }
    
    private int getAreaHeight(float offset, int panel) {
    	// With a view 1000 high, drawer 400 and panel 60: offset 1 and panel 0 give 660; offset 0
    	// and panel 60 give 940.
    	float slidingHeight = Math.max((bottomDrawer.getHeight() - getPanelHeight() + panel) * offset, panel);
		return (int)(getHeight() - slidingHeight);
    }
    
    public int getPointerHeight() {
    	// Touchpad mode keeps the bottom strip out of the pointer area, even when the panel is
    	// collapsed.
    	return getAreaHeight(getPanelState() == PanelState.EXPANDED ? 1 : 0, pointermode == POINTERMODE_TOUCHPAD ? getPanelHeight() : 0);
    }
    
    public int getScreenHeight() {
    	return getAreaHeight(getPanelState() == PanelState.EXPANDED ? 1 : 0, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Edit mode never created pointerRect, so it stops here.
    	if(isInEditMode())
    		return;
        
    	//bound screen
        int width = pointerArea.getWidth();
        int height = getPointerHeight();
        pointerRect.right = width;
        pointerRect.bottom = height;
        ScreenDrawable.GetInstance().bound(width, height, true);
    }
    
    @Override
	protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    	int width = pointerArea.getWidth();
        int height = getPointerHeight();
        pointerRect.right = width;
        pointerRect.bottom = height;
        
        //update panel's height
        initpanelheight = getResources().getDimensionPixelSize(R.dimen.bar_height);
        // Runs after reloading bar_height, which can differ with orientation.
        setPanelHeight(initpanelheight);
    }
    
    @Override
    public void setPanelHeight(int height) {
    	// Zero or negative heights fall back to the resource bar height.
    	if(height <= 0) height = initpanelheight;
    	//keep the panel disabled while its height changes
    	setEnabled(false);
    	super.setPanelHeight(height);
    	setEnabled(true);
    }
    
    /*
     * Handling touches
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches in the panel area are not intercepted, so they reach the child views instead of
        // starting a panel drag.
        if(inPanelArea(event.getY()))
        	return false;    	
        return super.onInterceptTouchEvent(event);
    }
    
    boolean touchPanel;
    public boolean onTouchPanel(MotionEvent event) {
        // The decision made on ACTION_DOWN holds for the rest of the gesture, so a drag that
        // leaves the strip still goes to the pointer area.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        	touchPanel = inPanelArea(event.getY());
        
        boolean result = false;
        if(touchPanel)
        	result = pointerArea.dispatchTouchEvent(event);
        
        // Cleared on ACTION_UP, ready for the next gesture.
        if(event.getAction() == MotionEvent.ACTION_UP)
        	touchPanel = false;
        
        return result;
    }
    
    private boolean inPanelArea(float y) {
        boolean toolhidden = mFragment != null ? !mFragment.toolbar.isMenuVisible() : false;
        boolean expanded = getPanelState() == PanelState.EXPANDED;
        
        // With the toolbar menu hidden, the panel collapsed and bottom-edge swiping off, any y
        // counts as panel area.
        if(toolhidden && !expanded && !AppPref.SwipeBottomEdge)
        	return true;
        
        // For example, with a 660 screen height and a 60 panel height, y from 600 up to 659 is
        // inside.
        boolean inpanel = y >= getScreenHeight() - getPanelHeight() && y < getScreenHeight();

        return inpanel && expanded && toolhidden;
    }
}
