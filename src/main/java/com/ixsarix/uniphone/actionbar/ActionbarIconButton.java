/*
 * Builds an action-bar button from an inflated layout holding an image icon and an optional text
 * label, and exposes it through IActionbarItem. The constructor inflates the view, sizes it for a
 * linear or relative bar, sets the image and label and registers the owning action bar for
 * touches; the other methods forward to the outer view. Foreground tint recolours the image
 * through a colour filter and the label through its text colour.
 */
package com.ixsarix.uniphone.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.R;

/**
 * Represents a button with a behavior implemented by an image icon and a text label inside.
 *
 */
public class ActionbarIconButton implements IActionbarItem {
	
	///----------------------------------------------
    // Attributes
    ///----------------------------------------------
	
	// Action button, textfield and image references
    protected View actionBtnView    = null;
    /**
     * Image child; TintForeground recolours it with a colour filter instead of swapping the image.
     */
    protected ImageView Icon = null;
    protected TextView ButtonText = null;
    
    ///----------------------------------------------
    // Public methods
    ///----------------------------------------------
    
    // TODO: seperate logic from UI
    @SuppressLint("InflateParams")
    public ActionbarIconButton(
            IActionbar master,
            boolean bLinear,
            int id,
    		int icon,
    		int btnText,
            int cDesc ) {

        Activity act = master.getActivity();
        Resources res = act.getResources();

        LayoutInflater Li = act.getLayoutInflater();

        // Intialize actionbar button layout
        actionBtnView = Li.inflate(R.layout.actionbutton_icon, null);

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

        // Get references the UI elements
        Icon = actionBtnView.findViewById(R.id.icon);
        // icon is a drawable resource id.
        Icon.setImageResource(icon);

        ButtonText = actionBtnView.findViewById(R.id.text);
        // Android never issues 0 as a resource id, so 0 means no label; GONE then removes the
        // label from the layout, e.g. an icon-only action passes btnText 0.
        if (btnText == 0) {
        	ButtonText.setVisibility(View.GONE);
        } else {
        	ButtonText.setText(btnText);
        }
        
        // Set content description, id & touch listener
        actionBtnView.setContentDescription(res.getString(cDesc));
        actionBtnView.setId(id);
        // The owning action bar handles touches on the whole button until setOnTouchListener
        // replaces it.
        actionBtnView.setOnTouchListener(master);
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
    	// SRC_ATOP paints the colour only over the icon's opaque pixels, so the shape stays and
    	// transparent areas stay clear.
    	Icon.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
        // Runs even when the label is GONE, where it has no visible effect.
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
