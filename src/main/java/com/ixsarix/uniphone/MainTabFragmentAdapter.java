/*
 * Keeps the pager's pages in one list and a stable item id for each page in a parallel list, so
 * pages can be inserted or removed at any position and the pager still rebinds them correctly.
 * Each add, insert, remove and clear changes both lists at the same index and then notifies the
 * pager. The pager reads pages through getItem, getItemId and getItemPosition. Phone view state
 * changes are passed on to every page that implements ICallFragment, and saveState stores each
 * page's fragment reference in a bundle.
 */
package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainTabFragmentAdapter extends FragmentPagerAdapter implements ICallFragment
{
	private List<Fragment> 						Fragmentlist;
	// The pager finds a page's fragment by its item id, so each page keeps the id it was added with.
	private List<Long>							m_ItemIds;
	/**
	 * Only ever grows, so an id is never reused after a removal: add A (0), add B (1), remove A,
	 * add C, and C gets 2, not 0.
	 */
	private long								m_NextItemId = 0;
	private FragmentManager						m_FragmentManager = null;

    public MainTabFragmentAdapter(FragmentManager fm)
    {
        super(fm);
        m_FragmentManager = fm;
        Fragmentlist = new ArrayList<Fragment>();
        m_ItemIds = new ArrayList<Long>();
    }
    
    public void AddTabFragment(Fragment tabPage)
    {
    	Fragmentlist.add(tabPage);
    	m_ItemIds.add(m_NextItemId++);
		this.notifyDataSetChanged();
    }

    public void AddTabFragment(Fragment tabPage, int location)
    {
    	Fragmentlist.add(location, tabPage);
    	// The id is inserted at the same index as the page, so both lists stay aligned position by
    	// position.
    	m_ItemIds.add(location, m_NextItemId++);
		this.notifyDataSetChanged();
    }
    
    public void RemoveTabFragment(int location)
    {
    	Fragmentlist.remove(location);
    	m_ItemIds.remove(location);
		this.notifyDataSetChanged();
    }

    public void RemoveAllTabFragments()
    {
    	Fragmentlist.clear();
    	m_ItemIds.clear();
		this.notifyDataSetChanged();
    }
    
    @Override
    public Fragment getItem(int i)
    {
    	Fragment fragment = null;
    	// An out-of-range index yields null rather than throwing.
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
    public long getItemId(int i)
    {
        return m_ItemIds.get(i);
    }

    @Override
    public int getItemPosition(Object object)
    {
    	// A page moved by an insert or removal gets its new position; a removed one is dropped.
    	int i = Fragmentlist.indexOf(object);
    	return i < 0 ? POSITION_NONE : i;
    }

    
    @Override
    public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state)
    {
    	for (Fragment f: Fragmentlist)
    	{
    		try
    		{
    			// A page that does not implement ICallFragment throws ClassCastException here; it
    			// is swallowed so the remaining pages are still notified.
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
    			// Keys are built from the page index, for example "FragmentPage0"; a page the
    			// manager fails to store is skipped and the loop goes on.
    			m_FragmentManager.putFragment(aSavedInstanceState, "FragmentPage" + i, Fragmentlist.get(i));
    		}
    		catch (Exception e)
    		{
    			
    		}
    	}
    }

}
