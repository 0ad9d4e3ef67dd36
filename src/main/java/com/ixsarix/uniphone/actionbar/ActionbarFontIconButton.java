/*
 * Builds a tappable action-bar button from an inflated layout that shows an icon-font glyph and a
 * text label, and exposes it through IActionbarItem. Either constructor inflates the view, sizes
 * it for a linear or relative bar, fills both labels from string resources and makes the owning
 * action bar its touch listener; the second one reads these values from a tab entry. The other
 * methods forward state and listeners to the outer view, while foreground tint reaches only the
 * two labels.
 */
package com.ixsarix.uniphone.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.R;

/**
 * Represents a button with a behavior implemented by a font icon and a text label inside.
 *
 */
public class ActionbarFontIconButton implements IActionbarItem {

    ///----------------------------------------------
    // Attributes
    ///----------------------------------------------
	
	// Action button, textfield and image references
    protected View actionBtnView    = null;
    /**
     * The icon is a TextView, so it is a string resource drawn in the layout's font and coloured
     * like text.
     */
    protected TextView IconText = null;
    protected TextView ButtonText = null;

    ///----------------------------------------------
    // Public methods
    ///----------------------------------------------
    
    // TODO: seperate UI logic from entity logic
    @SuppressLint("InflateParams")
    public ActionbarFontIconButton(
            IActionbar master,
            boolean bLinear,
            int id,
            int iconText,
            int btnText,
            int cDesc ) {

        Activity act = master.getActivity();
        Resources res = act.getResources();

        LayoutInflater Li = act.getLayoutInflater();

        // Intialize actionbar button layout
        actionBtnView = Li.inflate(R.layout.actionbutton_fonticon, null);

        // Specify layout params depending on if the action bar is implemented as linear layout or relative layout not
        if(!bLinear) {

            // Params are set by hand because the view was inflated with no parent; in a relative
            // bar the item gets wrap width and full height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBtnView.setLayoutParams(params);

        } else {
            // The weight of 1 shares the bar's spare width evenly among weighted items.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            actionBtnView.setLayoutParams(params);
        }

        // Get references the ui elements
        IconText = actionBtnView.findViewById(R.id.icon_textview);
        // iconText and btnText are string resource ids, resolved by setText(int).
        IconText.setText(iconText);

        ButtonText = actionBtnView.findViewById(R.id.text_textview);
        ButtonText.setText(btnText);
        
        // Set content description, id & touch listener
        actionBtnView.setContentDescription(res.getString(cDesc));
        actionBtnView.setId(id);
        // The owning action bar handles touches on the whole button until setOnTouchListener
        // replaces it.
        actionBtnView.setOnTouchListener(master);
    }
    
    public ActionbarFontIconButton(
    		IActionbar master,
    		boolean bLinear,
    		ActionTabEntry pTab ) {

        // Lets a tab built by ActionbarTabFactory become a button: the entry's id becomes the view
        // id, and its icon, label and description resources fill the button.
        this(master, bLinear, pTab.id, pTab.iconText, pTab.btnText, pTab.cDesc);
    }
    
    ///----------------------------------------------
    // Overriden methods
    ///----------------------------------------------
    
    @Override
    public Drawable getDrawable() {
        return actionBtnView.getBackground();
    }
    
    @Override
    public int getId() {
        return actionBtnView.getId();
    }

    @Override
    public View getView() {
        return actionBtnView;
    }
    
    @Override
    public int getVisibility() {
        return actionBtnView.getVisibility();
    }
    
    @Override
	public boolean isTintable() {
		return true;
	}

    @Override
	public void setEnabled(boolean enabled) {
        actionBtnView.setEnabled(enabled);
    }
    
    @Override
	public void TintForeground(int foreground) {

        // Both labels get the same colour; the background is left to TintBackground.
        IconText.setTextColor(foreground);
        ButtonText.setTextColor(foreground);
    }

    @Override
    public void TintBackground(int background) {
        actionBtnView.setBackgroundColor(background);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        actionBtnView.setOnClickListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        actionBtnView.setOnTouchListener(listener);
    }

    @Override
    public void setVisibility(int Visibility) {
        actionBtnView.setVisibility(Visibility);
    }
}
