package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a message and one button (layout fragment_alertdialog). The button calls the
 * listener set with setOnClickListener; without one it dismisses the dialog.
 */
public class AlertDialogFragment extends DialogFragment
{
	private int m_message = 0;
	private int m_buttonText = 0;
	private View.OnClickListener m_listener = null;

	public AlertDialogFragment()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_alertdialog, container, false);

		TextView message = view.findViewById(R.id.MessageField);
		if (m_message != 0)
			message.setText(m_message);

		Button button = view.findViewById(R.id.acceptBtn);
		if (m_buttonText != 0)
			button.setText(m_buttonText);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listener != null)
					m_listener.onClick(v);
				else
					dismiss();
			}
		});

		return view;
	}

	/**
	 * @param resID String resource of the message
	 */
	public void setMessage(int resID)
	{
		m_message = resID;
	}

	/**
	 * @param resID String resource of the button's text
	 */
	public void setButtonText(int resID)
	{
		m_buttonText = resID;
	}

	/**
	 * @param listener Called when the button is clicked
	 */
	public void setOnClickListener(View.OnClickListener listener)
	{
		m_listener = listener;
	}
}
