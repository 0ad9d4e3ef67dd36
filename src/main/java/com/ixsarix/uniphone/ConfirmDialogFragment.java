package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a message and two buttons. A button without a listener of its own just closes
 * the dialog.
 */
public class ConfirmDialogFragment extends DialogFragment
{
	/** Index of the positive (accept) button */
	public static final int BUTTON_POSITIVE = 1;
	/** Index of the negative (reject) button */
	public static final int BUTTON_NEGATIVE = 0;

	private int m_message = 0;
	private final int[] m_buttonText = new int[2];
	private final View.OnClickListener[] m_listeners = new View.OnClickListener[2];

	public ConfirmDialogFragment()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_confirmdialog, container, false);

		TextView message = view.findViewById(R.id.MessageField);
		if (m_message != 0)
			message.setText(m_message);

		initializeButton(view.findViewById(R.id.rejectBtn), BUTTON_NEGATIVE);
		initializeButton(view.findViewById(R.id.acceptBtn), BUTTON_POSITIVE);
		return view;
	}

	private void initializeButton(Button button, final int which)
	{
		if (m_buttonText[which] != 0)
			button.setText(m_buttonText[which]);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listeners[which] != null)
					m_listeners[which].onClick(v);
				else
					dismiss();
			}
		});
	}

	public void setMessage(int resID)
	{
		m_message = resID;
	}

	/**
	 * @param which BUTTON_POSITIVE (1) or BUTTON_NEGATIVE (0)
	 */
	public void setButtonText(int resID, int which)
	{
		m_buttonText[which] = resID;
	}

	/**
	 * @param which BUTTON_POSITIVE (1) or BUTTON_NEGATIVE (0)
	 */
	public void setOnClickListener(int which, View.OnClickListener listener)
	{
		m_listeners[which] = listener;
	}
}
