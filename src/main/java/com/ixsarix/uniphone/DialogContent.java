package com.ixsarix.uniphone;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What UiUtilities.popUpDialog shows: the context to show it in, an optional icon, title and
 * message, and which of the negative/neutral/positive buttons appear with their listeners.
 * By default there is no icon (-1), no title, no message and no button; a button without a
 * listener only closes the dialog.
 */
public class DialogContent
{
	private Context m_Context;
	private int m_nIconId = -1;
	private String m_sTitle = null;
	private String m_sMessage = null;

	private boolean m_bNegativeButton = false;
	private boolean m_bNeutralButton = false;
	private boolean m_bPositiveButton = false;

	private DialogInterface.OnClickListener m_NegativeButtonListener = null;
	private DialogInterface.OnClickListener m_NeutralButtonListener = null;
	private DialogInterface.OnClickListener m_PositiveButtonListener = null;

	public DialogContent(Context aContext)
	{
		m_Context = aContext;
	}

	public Context getContext()
	{
		return m_Context;
	}

	public int getIconId()
	{
		return m_nIconId;
	}

	public String getTitle()
	{
		return m_sTitle;
	}

	public String getMessage()
	{
		return m_sMessage;
	}

	public void setMessage(String saMessage)
	{
		m_sMessage = saMessage;
	}

	public boolean isNegativeButton()
	{
		return m_bNegativeButton;
	}

	public boolean isNeutralButton()
	{
		return m_bNeutralButton;
	}

	public void setNeutralButton(boolean baShow)
	{
		m_bNeutralButton = baShow;
	}

	public boolean isPositiveButton()
	{
		return m_bPositiveButton;
	}

	public DialogInterface.OnClickListener getNegativeButtonListener()
	{
		return m_NegativeButtonListener;
	}

	public DialogInterface.OnClickListener getNeutralButtonListener()
	{
		return m_NeutralButtonListener;
	}

	public DialogInterface.OnClickListener getPositiveButtonListener()
	{
		return m_PositiveButtonListener;
	}
}
