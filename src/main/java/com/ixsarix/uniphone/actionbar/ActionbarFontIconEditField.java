/*
 * Combines an icon-font button and a text-entry field in one action-bar item, so the icon acts as
 * a button and the rest as an input box. The constructor inflates the combined layout, fills the
 * icon, label and hint, and installs this object as the outer view's touch listener while storing
 * the action bar as the listener to forward to. onTouch passes a touch on only when its x position
 * lies between the icon label's left and right edges, so presses on the text field are not
 * forwarded. Text, watchers and the expanded state act on the inner EditText.
 */
package com.ixsarix.uniphone.actionbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UiUtilities;

public class ActionbarFontIconEditField implements IActionbarTextItem, View.OnTouchListener {

    ///----------------------------------------------
    // Attributes
    ///----------------------------------------------

    protected View actionBtnView;
    protected TextView IconText = null;
    protected TextView ButtonText = null;
    protected EditText EditText = null;
    /**
     * Listener that onTouch forwards icon touches to; it starts as the action bar and
     * setOnTouchListener replaces it. It must be non-null once touches arrive, because onTouch
     * calls it directly.
     */
    protected View.OnTouchListener TouchListener = null;

    ///----------------------------------------------
    // Public methods
    ///----------------------------------------------

    @SuppressLint("InflateParams")
    public ActionbarFontIconEditField(
            IActionbar master,
            boolean bLinearlayout,
            int id,
            int iconText,
            int btnText,
            int hint,
            int cDesc ) {

        Activity act    = master.getActivity();
        Resources res   = act.getResources();
        LayoutInflater Li = act.getLayoutInflater();

        // Load actionbar_text field layout
        actionBtnView = Li.inflate(R.layout.actionbutton_fonticon_textedit, null);

        // Specify layout params depending if the action bar is implemented as linear layout or relative layout
        if(!bLinearlayout) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            actionBtnView.setLayoutParams(params);

        } else {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            actionBtnView.setLayoutParams(params);
        }


        // Get references the ui elements
        // TODO: button text always visible and remove cDesc
        IconText = actionBtnView.findViewById(R.id.icon_textview);
        IconText.setText(iconText);

        ButtonText = actionBtnView.findViewById(R.id.text_textview);
        ButtonText.setText(btnText);

        EditText = actionBtnView.findViewById(R.id.edit_textview);
        EditText.setHint(hint);
        
        // Set content description, id & touch listener
        actionBtnView.setContentDescription(res.getString(cDesc));
        actionBtnView.setId(id);
        // Touches on the outer view always reach this object first, so they can be filtered by
        // position before the action bar sees them.
        actionBtnView.setOnTouchListener(this);

        TouchListener = master;
    }

    ///----------------------------------------------
    // Overrides
    ///----------------------------------------------

    /////////////////////////
    // View ops (Tint, setOnClick, ...)
    /////////////////////////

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

        IconText.setTextColor(foreground);
        ButtonText.setTextColor(foreground);
        EditText.setTextColor(foreground);
        Drawable Bgr = EditText.getBackground();
        // The field's background drawable is recoloured too; SRC_ATOP keeps its shape and replaces
        // its colours.
        Bgr.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void TintBackground(int background) {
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
        // Leaves the view's listener unchanged: onTouch stays installed and forwards to the new
        // listener, so the icon-only filtering still applies.
        TouchListener = listener;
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
		return EditText.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setLayoutExpanded(boolean bExpanded) {
        if(bExpanded) {
            EditText.setVisibility(View.VISIBLE);
        } else {
            // GONE hides the field and frees its space, while the icon and label stay shown.
            EditText.setVisibility(View.GONE);
        }
	}

    ///------------------
    // Touch handling
    ///------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Stays false for actions without a case, such as ACTION_MOVE, so those are not consumed.
        boolean blnReturnValue = false;

        int motionEvent = event.getAction();
        switch (motionEvent) {
            // UP, CANCEL and OUTSIDE share one handler through the empty fall-through cases.
            case MotionEvent.ACTION_UP: {
                // fall through
            }
            case MotionEvent.ACTION_CANCEL: {
                // fall through
            }
            case MotionEvent.ACTION_OUTSIDE:  {
                // A gesture's end is forwarded only if it lies inside this view and within the
                // icon's horizontal span; e.g. with the icon from x=0 to x=48, a release at x=30
                // is forwarded and a release at x=120 over the text field is not.
                if(UiUtilities.isMotionEventWithinView(event, view) &&
                        UiUtilities.isBetweenValues(event.getX(), IconText.getLeft(), IconText.getRight())) {
                    // Forward original touch event to provided listener
                    TouchListener.onTouch(view, event);
                }

                // Consumed even when not forwarded, so nothing else acts on the release.
                blnReturnValue = true;
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                // Always consume down event so we can receive all subsequent events as well
                blnReturnValue = true;

                // Down is checked only against the icon's horizontal span; a press on the text
                // field is still consumed, but the listener never sees a down for that gesture.
                if(UiUtilities.isBetweenValues(event.getX(), IconText.getLeft(), IconText.getRight())) {
                    // Forward original touch event to provided listener if it is
                    // in the icon text bounds
                    TouchListener.onTouch(view, event);
                }
                break;
            }
        }

        return blnReturnValue;
    }
}
