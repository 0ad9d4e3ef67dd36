package com.ixsarix.uniphone;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches one content URI (and its descendants) and tells the registered
 * ContentChangeListenerInterface listeners on the main thread when it changes.
 * The constructor starts watching; uninitialize stops.
 */
abstract class DatabaseObserver extends ContentObserver
{
	private ContentResolver m_ContentResolver = null;
	private final List<ContentChangeListenerInterface> m_Listeners = new ArrayList<ContentChangeListenerInterface>();

	protected DatabaseObserver(ContentResolver aContentResolver, Uri aUri)
	{
		super(new Handler(Looper.getMainLooper()));
		m_ContentResolver = aContentResolver;
		m_ContentResolver.registerContentObserver(aUri, true, this);
	}

	public void registerListener(ContentChangeListenerInterface aListener)
	{
		if (aListener != null && !m_Listeners.contains(aListener))
		{
			m_Listeners.add(aListener);
		}
	}

	/**
	 * @return true if the listener was registered
	 */
	public boolean unregisterListener(ContentChangeListenerInterface aListener)
	{
		return m_Listeners.remove(aListener);
	}

	public void uninitialize()
	{
		m_ContentResolver.unregisterContentObserver(this);
		m_Listeners.clear();
	}

	@Override
	public void onChange(boolean baSelfChange)
	{
		// A copy, so a listener may unregister itself while being told
		for (ContentChangeListenerInterface listener : new ArrayList<ContentChangeListenerInterface>(m_Listeners))
		{
			listener.onContentChanged();
		}
	}
}
