package android.support.v4.preference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

/**
 * A support-library Fragment that shows a framework PreferenceScreen (android.preference) in the
 * ListView with the id android.R.id.list of the fragment's own view.
 *
 * The framework's PreferenceManager is built with its hidden constructor, and its hidden
 * inflate, bind and dispatch members are reached by reflection (the members the framework's
 * own android.preference.PreferenceFragment uses).
 *
 * Preferences added after onActivityCreated are bound with a posted message, so a subclass may
 * add them in onStart. A later addPreferencesFromResource merges the XML's children into the
 * existing root screen.
 */
public abstract class PreferenceFragment extends Fragment
{
	private static final int FIRST_REQUEST_CODE = 100;
	private static final int MSG_BIND_PREFERENCES = 1;
	private static final String PREFERENCES_TAG = "android:preferences";

	private PreferenceManager m_PreferenceManager;
	private ListView m_List;
	private boolean m_bHavePrefs = false;
	private boolean m_bInitDone = false;

	private final Handler m_Handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_BIND_PREFERENCES)
			{
				bindPreferences();
			}
		}
	};

	public PreferenceFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			Constructor<PreferenceManager> ctor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			ctor.setAccessible(true);
			m_PreferenceManager = ctor.newInstance(getActivity(), FIRST_REQUEST_CODE);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot create the PreferenceManager", e);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (m_bHavePrefs)
		{
			bindPreferences();
		}
		m_bInitDone = true;

		if (savedInstanceState != null)
		{
			Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			if ((container != null) && (preferenceScreen != null))
			{
				preferenceScreen.restoreHierarchyState(container);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null)
		{
			Bundle container = new Bundle();
			preferenceScreen.saveHierarchyState(container);
			outState.putBundle(PREFERENCES_TAG, container);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		callManager("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroyView()
	{
		m_List = null;
		m_Handler.removeMessages(MSG_BIND_PREFERENCES);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		callManager("dispatchActivityDestroy", new Class<?>[0]);
	}

	/**
	 * @return The root screen of this fragment's preferences, or null before any were added
	 */
	public PreferenceScreen getPreferenceScreen()
	{
		if (m_PreferenceManager == null)
		{
			return null;
		}
		return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
	}

	/**
	 * Makes the given screen the root. When it is a new root, it is bound to the list now, or
	 * once the fragment's view is ready.
	 */
	public void setPreferenceScreen(PreferenceScreen preferenceScreen)
	{
		Boolean changed = (Boolean) callManager("setPreferences", new Class<?>[] { PreferenceScreen.class }, preferenceScreen);
		if (changed.booleanValue() && (preferenceScreen != null))
		{
			m_bHavePrefs = true;
			if (m_bInitDone)
			{
				postBindPreferences();
			}
		}
	}

	/**
	 * Inflates the preference XML (root element PreferenceScreen). The first call makes its root
	 * the screen; later calls add its children to the existing screen.
	 * @param preferencesResId The XML resource
	 */
	public void addPreferencesFromResource(int preferencesResId)
	{
		if (m_PreferenceManager == null)
		{
			throw new IllegalStateException("addPreferencesFromResource must be called after super.onCreate");
		}
		PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
			new Class<?>[] { android.content.Context.class, int.class, PreferenceScreen.class },
			getActivity(), preferencesResId, getPreferenceScreen());
		setPreferenceScreen(screen);
	}

	/**
	 * @param key The key of the preference
	 * @return The preference with this key (the root screen itself for the root's key), or null
	 */
	public Preference findPreference(CharSequence key)
	{
		if (m_PreferenceManager == null)
		{
			return null;
		}
		return m_PreferenceManager.findPreference(key);
	}

	/**
	 * @return The ListView with the id android.R.id.list in this fragment's view
	 */
	public ListView getListView()
	{
		if (m_List == null)
		{
			View root = getView();
			if (root == null)
			{
				throw new IllegalStateException("Content view not yet created");
			}
			View rawListView = root.findViewById(android.R.id.list);
			if (rawListView == null)
			{
				throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
			}
			if (!(rawListView instanceof ListView))
			{
				throw new RuntimeException("Content has view with id attribute 'android.R.id.list' that is not a ListView class");
			}
			m_List = (ListView) rawListView;
		}
		return m_List;
	}

	private void postBindPreferences()
	{
		if (!m_Handler.hasMessages(MSG_BIND_PREFERENCES))
		{
			m_Handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
		}
	}

	private void bindPreferences()
	{
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		if ((preferenceScreen != null) && (getView() != null))
		{
			preferenceScreen.bind(getListView());
		}
	}

	/**
	 * Calls a (hidden) member of the PreferenceManager. An exception the member throws is thrown
	 * on unchanged when it is unchecked.
	 */
	private Object callManager(String name, Class<?>[] types, Object... args)
	{
		try
		{
			Method method = PreferenceManager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(m_PreferenceManager, args);
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof RuntimeException)
			{
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException("PreferenceManager." + name + " failed", e.getCause());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot call PreferenceManager." + name, e);
		}
	}
}
