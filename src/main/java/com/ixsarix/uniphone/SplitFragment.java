/*
 * Hosts a main fragment and an optional detail fragment in two containers inside its own view and
 * swaps them through the child fragment manager. A bit-flag split state picks main only, detail
 * only, or both side by side at a set width, and a lock can freeze that state until the detail
 * fragment changes. The view ids for its own view and both containers come from the constructor
 * and are saved in the bundle, so a re-created instance gives its containers the same ids. The
 * view is inflated once and reused afterwards. Action bar events go to both children when they
 * implement IActionbarFragment.
 */
package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.actionbar.ISplitFragment;

public class SplitFragment extends Fragment implements ISplitFragment
{
	private static final String LOG_TAG = "SplitFragment";

	public static final int SPLITSTATE_VOID = 0;
	public static final int SPLITSTATE_DETAIL = 1;
	public static final int SPLITSTATE_FRAGMENT = 2;
	/**
	 * Equals 3, so a test such as (state & SPLITSTATE_DETAIL) is true for both SPLITSTATE_DETAIL
	 * and SPLITSTATE_SPLIT.
	 */
	public static final int SPLITSTATE_SPLIT = (SPLITSTATE_DETAIL | SPLITSTATE_FRAGMENT);
	
	private View m_myView = null;
	
	private FragmentManager m_manager = null;
	
	private RelativeLayout m_detailView = null;
	private RelativeLayout m_fragmentView = null;
	
	private Fragment m_fragment = null;
	private Fragment m_detail = null;
	
	private int m_splitState = SPLITSTATE_VOID;
	/**
	 * Width of both containers in split mode; it stays MATCH_PARENT until setSplitWidth is called.
	 */
	private int m_splitWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * While true, setSplitState ignores every call; setDetailFragment clears it.
	 */
	private boolean m_splitLock = false;
	
	/**
	 * View ids for this fragment's own view and its two containers; children are attached with
	 * transaction.add using the container ids.
	 */
	private int m_myId = 0;
	private int m_mainId = 0;
	private int m_detailId = 0;

	/**
	 * The framework re-creates fragments through this constructor, which leaves all ids at 0 until
	 * onCreate reads them back from the saved state.
	 */
	public SplitFragment()
	{
		
	}

	public SplitFragment(int my_id, int main_id, int detail_id)
	{
		m_myId = my_id;
		m_mainId = main_id;
		m_detailId = detail_id;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putInt("fragmentID", m_myId);
        outState.putInt("mainFragmentID", m_mainId);
        outState.putInt("detailFragmentID", m_detailId);
        
        // Keys carry this fragment's own id; onViewStateRestored reads them back with the same id.
        String sID = "mainFragment" + m_myId;
        if (m_fragment != null)
        {
        	// m_manager is set in onCreate, which runs before any state is saved.
        	m_manager.putFragment(outState, sID, m_fragment);
        }
        
        sID = "detailFragment" + m_myId;
        if (m_detail != null)
        {
        	m_manager.putFragment(outState, sID, m_detail);
        }
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
        // Restore UI state based on values in savedInstanceState
        if (savedInstanceState != null)
        {
	        String sID = "mainFragment" + m_myId;
	        // Runs after onCreate has restored m_myId, so the keys match the ones written in
	        // onSaveInstanceState.
	        m_fragment = m_manager.getFragment(savedInstanceState, sID);
	        sID = "detailFragment" + m_myId;
	        m_detail = m_manager.getFragment(savedInstanceState, sID);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Children go through the child manager, so their lifecycle follows this fragment.
		m_manager = getChildFragmentManager();

		if (savedInstanceState != null)
		{
	        // Restore last state
	        m_myId = savedInstanceState.getInt("fragmentID", 0);
	        m_mainId = savedInstanceState.getInt("mainFragmentID", 0);
	        m_detailId = savedInstanceState.getInt("detailFragmentID", 0);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//If we are starting a new Activity, then we don't need to get this View from the memory cache
		if (m_myView == null)
		{
			m_myView = inflater.inflate(R.layout.fragment_split, container, false);
			// The cached view keeps this id across later onCreateView calls, since it is inflated
			// only once.
			m_myView.setId(m_myId);
			initializeViews();
		}
		else
		{
			//The View already exists... Get this View from the memory cache
			if (m_myView.getParent() != null)
			{
				((ViewGroup)m_myView.getParent()).removeView(m_myView);
			}
		}

		return m_myView;
	}

	private void initializeViews()
	{
		// Set when something is added, so an empty transaction is never committed.
		boolean newTransactions = false;
		FragmentTransaction transaction = m_manager.beginTransaction();
		
		m_fragmentView = m_myView.findViewById(R.id.fragmentView);
		if (m_fragmentView != null)
		{
			// The container must carry m_mainId before the add below, because the transaction
			// places the child by that view id.
			m_fragmentView.setId(m_mainId);
			if (m_fragment != null)
			{
				// isAdded guards against adding the same fragment a second time.
				if (!m_fragment.isAdded())
				{
					transaction.add(m_mainId, m_fragment, String.valueOf(m_mainId));
					transaction.show(m_fragment);
					newTransactions = true;
				}
			}
		}
		
		m_detailView = m_myView.findViewById(R.id.detailView);
		if (m_detailView != null)
		{
			// Applies any split state stored before the views existed; setSplitState does nothing
			// to the layout while m_detailView is still null.
			setSplitState(m_splitState);
			m_detailView.setId(m_detailId);

	        if (m_detail != null)
	        {
				if (!m_detail.isAdded())
				{
					transaction.add(m_detailId, m_detail, "SplitDetail ID" + String.valueOf(m_detailId));
					transaction.show(m_detail);
					newTransactions = true;
				}
		    }
			else
			{
				// With no detail fragment the detail container is hidden, so the main one has the
				// whole width.
				m_detailView.setVisibility(View.GONE);
			}
		}
		
		if (newTransactions)
		{
			try
			{
				transaction.commit();
				// Runs the commit at once, so the children are attached before the view is
				// returned; a failure is logged instead of propagated.
				m_manager.executePendingTransactions();
			}
			catch (Exception e)
			{
				UniPhoneLog.d(LOG_TAG , e.getMessage());
			}
		}
	}

	@Override
	public void setLockSplitState(boolean lock)
	{
		m_splitLock = lock;
	}

	@Override
	public void setSplitState(int state)
	{
		// When locked, the call changes neither the stored state nor the layout.
		if (!m_splitLock)
		{
			m_splitState = state;
			
			int detailVisibility = View.GONE;
			int mainVisibility = View.VISIBLE;
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
	        // Before the views exist the state is only stored. With a detail: DETAIL hides main
	        // and shows detail; SPLIT shows both at m_splitWidth. VOID and FRAGMENT, and every
	        // state without a detail, show main alone at MATCH_PARENT.
	        if (m_detailView != null)
	        {
				switch (m_splitState)
				{
					case SPLITSTATE_DETAIL:
						if (m_detail != null)
						{
							mainVisibility = View.GONE;
							detailVisibility = View.VISIBLE;
						}
						break;
					case SPLITSTATE_SPLIT:
						if (m_detail != null)
						{
							detailVisibility = View.VISIBLE;
							width = m_splitWidth;
						}
						break;
				}

				ViewGroup.LayoutParams params = m_fragmentView.getLayoutParams();
				if (params != null)
				{
					params.width = width;
					m_fragmentView.setLayoutParams(params);
				}
				
				params = m_detailView.getLayoutParams();
				if (params != null)
				{
					params.width = width;
					m_detailView.setLayoutParams(params);
				}

				if (m_detail != null)
				{
					m_fragmentView.setVisibility(mainVisibility);
					m_detailView.setVisibility(detailVisibility);
				}
				else
				{
					m_fragmentView.setVisibility(View.VISIBLE);
					m_detailView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void setFragment(Fragment fragment)
	{
		// Before onCreate there is no manager, so only the reference is kept and initializeViews
		// adds it later.
		if (m_manager != null)
		{
			boolean commit = false;
			FragmentTransaction transaction = m_manager.beginTransaction();
			if (m_fragment != null)
			{
				if (m_fragment.isAdded())
				{
					// The previous main fragment is removed in the same transaction that adds the
					// new one.
					transaction.remove(m_fragment);
					commit = true;
				}
			}
			
			if (fragment != null)
			{
				if (!fragment.isAdded())
				{
					transaction.add(m_mainId, fragment, "SplitMain ID" + String.valueOf(m_mainId));
					commit = true;
				}
			}
			
			if (commit)
			{
				transaction.commit();
			}
		}
		
		m_fragment = fragment;
		
		if (m_fragmentView != null)
		{
			if (fragment == null)
			{
				// Passing null hides the main container.
				m_fragmentView.setVisibility(View.GONE);
			}
			else
			{
				m_fragmentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setDetailFragment(Fragment fragment)
	{
		//When the fragment changes we take back control
		m_splitLock = false;
		
		if (m_manager != null)
		{
			boolean commit = false;
			FragmentTransaction transaction = m_manager.beginTransaction();
			if (m_detail != null)
			{
				if (m_detail.isAdded())
				{
					transaction.remove(m_detail);
					commit = true;
				}
			}

			if (fragment != null)
			{
				if (!fragment.isAdded())
				{
					// The tag is built from m_mainId.
					transaction.add(m_detailId, fragment, "SplitDetail ID" + String.valueOf(m_mainId));
					commit = true;
				}
			}
			
			if (commit)
			{
				transaction.commit();
			}
		}

		m_detail = fragment;
		
		// Re-applies the current state, since whether a detail exists changes which containers are
		// shown and their widths.
		setSplitState(m_splitState);
		
		if (m_detailView != null)
		{
			if (fragment == null)
			{
				m_detailView.setVisibility(View.GONE);
			}
			else if ((m_splitState & SPLITSTATE_DETAIL) == SPLITSTATE_DETAIL)
			{
				m_detailView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public Fragment getFragment()
	{
		return m_fragment;
	}

	@Override
	public Fragment getDetailFragment()
	{
		return m_detail;
	}

	@Override
	public void setSplitWidth(int width)
	{
		m_splitWidth = width;
		// In any other state the width is only stored, and the next setSplitState to SPLIT applies
		// it.
		if (m_splitState == SPLITSTATE_SPLIT)
		{
			if (m_detailView != null)
			{
				ViewGroup.LayoutParams params = m_detailView.getLayoutParams();
				params.width = m_splitWidth; 
				m_detailView.setLayoutParams(params);
				// As in setSplitState, the main container shares the width while a detail is shown.
				if (m_detail != null)
				{
					params = m_fragmentView.getLayoutParams();
					params.width = m_splitWidth;
					m_fragmentView.setLayoutParams(params);
				}
			}
		}
	}

	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state)
	{
		// Each child has its own try block, so a main fragment that isn't an IActionbarFragment
		// does not stop the detail from being notified.
		try
		{
			if (m_fragment != null)
			{
				IActionbarFragment fragment = (IActionbarFragment) m_fragment;
				fragment.OnPhoneViewStateChanged(new_state);
			}
		}
		catch (ClassCastException e){}

		try
		{
			if (m_detail != null)
			{
				IActionbarFragment fragment = (IActionbarFragment) m_detail;
				fragment.OnPhoneViewStateChanged(new_state);
			}
		}
		catch (ClassCastException e){}
	}

	@Override
	public void OnFragmentVisibilityEnter()
	{
		if (m_fragment != null)
		{
			try
			{
				// Any exception, including a failed cast, is logged so the detail still gets the
				// event.
				IActionbarFragment actionFragment = (IActionbarFragment) m_fragment;
				actionFragment.OnFragmentVisibilityEnter();
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
		
		if (m_detail != null)
		{
			try
			{
				IActionbarFragment actionFragment = (IActionbarFragment) m_detail;
				actionFragment.OnFragmentVisibilityEnter();
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
	}

	@Override
	public void OnFragmentVisibilityExit()
	{
		if (m_fragment != null)
		{
			try
			{
				// Same pattern as visibility enter: each child is tried on its own and failures
				// are logged.
				IActionbarFragment actionFragment = (IActionbarFragment) m_fragment;
				actionFragment.OnFragmentVisibilityExit();
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
		
		if (m_detail != null)
		{
			try
			{
				IActionbarFragment actionFragment = (IActionbarFragment) m_detail;
				actionFragment.OnFragmentVisibilityExit();
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
	}

	@Override
	public void OnFragmentActionClick(View view)
	{
		if (m_fragment != null)
		{
			try
			{
				// Both children receive the click, main first, then detail.
				IActionbarFragment actionFragment = (IActionbarFragment) m_fragment;
				actionFragment.OnFragmentActionClick(view);
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
		
		if (m_detail != null)
		{
			try
			{
				IActionbarFragment actionFragment = (IActionbarFragment) m_detail;
				actionFragment.OnFragmentActionClick(view);
			}
			catch (Exception e){UniPhoneLog.e(LOG_TAG ,e.getMessage());}
		}
	}
}
