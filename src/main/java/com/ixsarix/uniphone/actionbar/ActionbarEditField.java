/*
 * Wraps an inflated text-entry layout as an action-bar item, so the action bar can place it, tint
 * it, show or hide it and listen to it through IActionbarTextItem. The constructor inflates the
 * view, sizes it for the bar's layout type, sets the hint and registers the owning action bar as
 * touch listener. The other methods forward either to the outer view (id, visibility, background,
 * clicks, touches) or to the inner EditText (text, watchers, text colour, expanded state).
 */
package com.ixsarix.uniphone.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixsarix.uniphone.R;

/**
 * Represents a simple field to enter text in
 *
 */
public class ActionbarEditField implements IActionbarTextItem {
	
	///----------------------------------------------
    // Attributes
    ///----------------------------------------------
	protected View actionBtnView;
	/**
	 * Inner text field inside actionBtnView; text, hint, watchers, foreground tint and the
	 * expanded state all act on it rather than on the outer view.
	 */
	protected EditText EditText = null;

    ///----------------------------------------------
    // Public methods
    ///----------------------------------------------
    
	// To do: seperate UI logic from entity logic
    // fix text color
	@SuppressLint("InflateParams")
    public ActionbarEditField(
    		IActionbar master,
            boolean bLinearlayout,
            int id,
            int hint,
            int cDesc ) {

        Activity act    = master.getActivity();
        Resources res   = act.getResources();
        LayoutInflater Li = act.getLayoutInflater();

        // Load actionbar_text field layout
        actionBtnView = Li.inflate(R.layout.actionbutton_textedit, null);

        // Specify layout params depending if the action bar is implemented as linear layout or relative layout
        if(!bLinearlayout) {

            // Inflating with a null parent leaves the root without layout params, so they are set
            // here to match the bar's container: in a relative bar the item wraps its width and
            // fills the height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBtnView.setLayoutParams(params);

        } else {

            // The weight of 1 makes weighted items split the bar's spare width evenly, e.g. two
            // such items each get half of it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            actionBtnView.setLayoutParams(params);
        }

        // Get references to the ui elements
        EditText = actionBtnView.findViewById(R.id.edit_textview);
        // hint is a string resource id, resolved by setHint(int).
        EditText.setHint(hint);
        
        // Set content description, id & touch listener
        actionBtnView.setContentDescription(res.getString(cDesc));
        // getId returns this value, so it is the way to tell this item apart from other views.
        actionBtnView.setId(id);
        // The action bar receives touches on the outer view until setOnTouchListener installs
        // another listener.
        actionBtnView.setOnTouchListener(master);

    }
	
	///----------------------------------------------
    // Overrides
    ///----------------------------------------------

    @Override
	public void addTextChangedListener(android.text.TextWatcher Watcher ) {
        EditText.addTextChangedListener(Watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        EditText.removeTextChangedListener(watcher);
    }

    @Override
    public Drawable getDrawable() {
        return actionBtnView.getBackground();
    }

    @Override
    public int getId() {
        return actionBtnView.getId();
    }
	
	@Override
	public String getText() {
        // getText yields an Editable; toString takes its current content as a String.
        return EditText.getText().toString();
    }
	
    @Override
	public View getView() {
		return actionBtnView;
	}

    @Override
    public View getTextView() {
        return EditText;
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
	public void TintForeground(int foreground) {
        EditText.setTextColor(foreground);
        Drawable Bgr = EditText.getBackground();
        // The field's background drawable gets the same colour; SRC_ATOP keeps the drawable's
        // shape and replaces its colours.
        Bgr.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void TintBackground(int background) {
        // Only the outer view's background changes; the EditText keeps the background that
        // TintForeground coloured.
        actionBtnView.setBackgroundColor(background);
    }

    @Override
	public void setEnabled(boolean bEnable) {
        actionBtnView.setEnabled(bEnable);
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
    public void setText(CharSequence text) {
        EditText.setText(text);
    }

    @Override
    public void setVisibility(int Visibility) {
        actionBtnView.setVisibility(Visibility);
    }

	@Override
	public boolean isLayoutExpanded() {
		// Returns false for both GONE and INVISIBLE, though setLayoutExpanded only ever uses GONE.
		return EditText.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setLayoutExpanded(boolean bExpanded) {
        if(bExpanded) {
            EditText.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden field takes no space in the layout.
            EditText.setVisibility(View.GONE);
        }
	}

}
