package com.ixsarix.uniphone.headset;

import android.view.KeyEvent;

/**
 * What the headset button does at the moment (e.g. answer the ringing call, end the active one).
 * Given to UniPhoneService.setHeadsetCommand; subclasses say what a click does.
 */
public abstract class HeadsetCommand
{
	/**
	 * Runs the command for a release of the headset (hook or play/pause) button; the press is
	 * taken too, so that nobody else acts on half a click.
	 * @param aEvent the media-button key event
	 * @return true if the event was handled
	 */
	public boolean executeCommand(KeyEvent aEvent)
	{
		if (aEvent == null)
		{
			return false;
		}

		int nKeyCode = aEvent.getKeyCode();
		if (nKeyCode != KeyEvent.KEYCODE_HEADSETHOOK && nKeyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
		{
			return false;
		}

		if (aEvent.getAction() == KeyEvent.ACTION_UP)
		{
			return onClick();
		}
		return true;
	}

	/**
	 * A single click of the headset button.
	 * @return true if it did something
	 */
	protected abstract boolean onClick();
}
