package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter backed by a mutable list of tab fragments. Phone view state changes go to every
 * tab that implements ICallFragment.
 */
public class MainTabFragmentAdapter extends FragmentPagerAdapter implements ICallFragment
{
	private List<Fragment> 						Fragmentlist;
	private FragmentManager						m_FragmentManager = null;

    public MainTabFragmentAdapter(FragmentManager fm)
    {
        super(fm);
        m_FragmentManager = fm;
        Fragmentlist = new ArrayList<Fragment>();
    }
    
    public void AddTabFragment(Fragment tabPage)
    {
    	Fragmentlist.add(tabPage);
		// Each change to the list calls notifyDataSetChanged so the pager reads getCount again.
		this.notifyDataSetChanged();
    }

    public void AddTabFragment(Fragment tabPage, int location)
    {
    	Fragmentlist.add(location, tabPage);
		this.notifyDataSetChanged();
    }
    
    public void RemoveTabFragment(int location)
    {
    	Fragmentlist.remove(location);
		this.notifyDataSetChanged();
    }

    public void RemoveAllTabFragments()
    {
    	Fragmentlist.clear();
		this.notifyDataSetChanged();
    }
    
    @Override
    public Fragment getItem(int i)
    {
    	Fragment fragment = null;
    	// Out-of-range indexes, including negative ones, return null instead of throwing.
    	if (i < Fragmentlist.size() && i >=0)
    	{
    		fragment = Fragmentlist.get(i);
    	}
        
       return fragment;
    }

    @Override
    public int getCount()
    {
        return Fragmentlist.size();
    }

    
    @Override
    public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state)
    {
    	for (Fragment f: Fragmentlist)
    	{
    		try
    		{
    			// Tabs that do not implement ICallFragment are skipped through the caught
    			// ClassCastException.
    			ICallFragment icf = (ICallFragment) f;
    			icf.OnPhoneViewStateChanged(new_state);
    		}
    		catch (ClassCastException e){}
    	}
    }

    public void saveState(Bundle aSavedInstanceState) 
    {
    	for (int i=0; i<Fragmentlist.size(); i++) 
    	{
    		try
    		{
    			// Tabs are saved under "FragmentPage" plus their index, e.g. "FragmentPage0". A
    			// failure on one tab is swallowed so the rest are still saved.
    			m_FragmentManager.putFragment(aSavedInstanceState, "FragmentPage" + i, Fragmentlist.get(i));
    		}
    		catch (Exception e)
    		{
    			
    		}
    	}
    }

}
