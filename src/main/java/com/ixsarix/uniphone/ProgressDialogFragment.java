/*
 * Shows a frameless progress dialog with an indeterminate spinner tinted in the menu focus colour
 * and a message. The message is kept either as a string resource id or as plain text, so it can be
 * set before the view exists and is applied when the view is built.
 */
package com.ixsarix.uniphone;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogFragment extends DialogFragment
{
	private TextView text_message = null;
	private int m_message = 0;
	private String m_text = "";
	
	public ProgressDialogFragment()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// setStyle stores a single style, so this second call replaces the no-title style set just
		// above.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_progressdialog, container, false);
		
		initializeViews(view);
		
		return view;
	}

	private void initializeViews(View myView)
	{
		text_message = myView.findViewById(R.id.MessageField);
		if (text_message != null)
		{
			// A resource id of 0 means no resource was set, so the stored text is shown instead.
			if (m_message != 0)
				text_message.setText(m_message);
			else
				text_message.setText(m_text);
		}
		
		ProgressBar spinner = myView.findViewById(R.id.progressBar1);
		if (spinner != null)
		{
			int color = getResources().getColor(R.color.Menu_Focused_tint);
			spinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Returns a listener that dismisses the dialog; the caller attaches it to whatever control
	 * should cancel.
	 */
	public View.OnClickListener onCancelClickListener()
	{
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		};
	}
	
	public void setMessage(int resID)
	{
		// The text field is left as it is, but a nonzero id is preferred over it whenever the view
		// is built.
		m_message = resID;
		if (text_message != null)
			text_message.setText(m_message);
	}
	
	public void setMessage(String sText)
	{
		// Clearing the id is needed so the next view creation shows this text rather than an
		// earlier resource message.
		m_message = 0;
		m_text = sText;
		if (text_message != null)
			text_message.setText(m_text);
	}
}
