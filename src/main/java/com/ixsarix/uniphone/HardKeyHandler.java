package com.ixsarix.uniphone;

import android.view.KeyEvent;

/**
 * A view that takes the hardware keys (volume, digits, back) handed on by its host.
 * Each method returns true when the key was consumed.
 */
public interface HardKeyHandler
{
	public boolean handleHardKeyDown(int keyCode, KeyEvent event);

	public boolean handleHardKeyUp(int keyCode, KeyEvent event);
}
