/*
 * Shows a preference-based share menu whose entries invite friends by email, SMS, Facebook or
 * Twitter. onCreateView inflates the layout once and keeps it, reusing the same view while the
 * screen orientation is unchanged. Each onStart clears and reloads the preference tree from its
 * resource. It then attaches one shared click listener to every direct child of the "root" screen,
 * and that listener picks an intent by the clicked preference's key prefix. onStart and onStop
 * report this screen's foreground state to VisibilityHandler.
 */
package com.ixsarix.uniphone.menu_more;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.IntentUtilities;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class MenuMoreShareFragment extends PreferenceFragment implements IActionbarFragment
{	
    /**
     * Keys are matched with startsWith, so any key that begins with one of these words, such as
     * "email_invite", selects that branch.
     */
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SMS = "sms";
    private static final String KEY_FACEBOOK = "facebook";
    private static final String KEY_TWITTER = "twitter";

    private static final String LOG_TAG = "MenuMoreShareFragment";

    private static final String s_ZON_FACEBOOK_URL = "https://phoneapp.example/?action=direct&caller_id=";//<sip_number>
    private static final String s_DEFAULT_FACEBOOK_URL = "http://m.facebook.com";
    private static final String s_DEFAULT_TWITTER_URL = "http://mobile.twitter.com";
    private static final String s_TELE2_SERVICE_URL = "www.operator.example/plus46";
    /**
     * Holds the inflated layout across onCreateView calls, together with the orientation recorded
     * in m_orientation.
     */
    private View m_myView;
    private PreferenceScreen  m_PreferenceRoot;
    private Preference.OnPreferenceClickListener m_PreferenceClickListener;
    private int m_orientation = Configuration.ORIENTATION_UNDEFINED;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        Resources res = getActivity().getResources();
        int currentOrientation = getActivity().getResources().getConfiguration().orientation;

        // A cached view is reused only if it was inflated, or last recorded, for the current
        // orientation. In every other case the layout is inflated again, so the title visibility
        // below is applied only to fresh views.
        if (m_myView != null && m_orientation == currentOrientation)
        {
            // Reuse the already inflated view; detach it from its previous parent
            if (m_myView.getParent() != null)
            {
                ((ViewGroup) m_myView.getParent()).removeView(m_myView);
            }
        } 
        else 
        {
            // attachToRoot is false because the fragment framework adds the returned view to the
            // container itself.
            m_myView = inflater.inflate(R.layout.fragment_menumore_share, container, false);      
            m_orientation = currentOrientation;          
            View preferenceTitle = m_myView.findViewById(R.id.PreferenceTitle);
            if (preferenceTitle != null)
            {
                // IsTablet is a boolean resource. The title is hidden when it is false and left as
                // inflated when it is true.
                if (!res.getBoolean(R.bool.IsTablet))//phones
                {
                	preferenceTitle.setVisibility(View.GONE);
                }
            }
        }

        return m_myView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
    }
    
    @SuppressLint("StringFormatMatches")
	private Preference.OnPreferenceClickListener createPreferenceClickListener()
    {
        return new Preference.OnPreferenceClickListener() 
        {            
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {                 
                UniPhoneLog.i(LOG_TAG, "onPreferenceClick "+preference.getTitle());
                // The prefixes are checked in order and the first match wins. A key that matches
                // none of them still reaches the final return with no intent started.
                if(preference.getKey().startsWith(KEY_EMAIL))
                {
                	Intent emailIntent = IntentUtilities.getSendEmailIntent();
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
                    		getResources().getString(R.string.invite_friends_email_subject, BuildInfoUtils.getAppName()));
                    // In the customized build the body takes the app name and two entries picked
                    // from separate arrays by the same home-country index, followed by a newline
                    // and the service address. Other builds pass only the SIP number into the body
                    // format.
                    if(FeatureManager.isTele2Customized())
                    {
                    	
                    	emailIntent.putExtra(Intent.EXTRA_TEXT, 
                    			getResources().getString(R.string.invite_friends_email_body_text_supporting_ios, 
                    					BuildInfoUtils.getAppName(), 
                    					getResources().getStringArray(R.array.wizard_country_selection)[Csettings.getHomeCountrySelection()], 
                    					getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()])
                    					+ "\n" + s_TELE2_SERVICE_URL);
					}
                    else
                    {
                    	emailIntent.putExtra(Intent.EXTRA_TEXT,
                        		String.format(getResources().getString(R.string.invite_friends_email_body_text), Csettings.getSipNumber()));
                    }
					
                    // The chooser lets the user pick which mail app receives the prepared intent.
                    startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.menu_more_subshare_email_title)));					
                }
                else if(preference.getKey().startsWith(KEY_SMS))
                {
                	Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					// The "sms:" URI carries no recipient, so the message text travels only in the
					// "sms_body" extra.
					sendIntent.setData(Uri.parse("sms:"));
                	if(FeatureManager.isTele2Customized())
                    {                    	
						sendIntent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body_supporting_ios), BuildInfoUtils.getAppName(), getResources().getStringArray(R.array.wizard_country_selection)[Csettings.getHomeCountrySelection()], getResources().getStringArray(R.array.in_set_home_country)[Csettings.getHomeCountrySelection()])  + "\n" + s_TELE2_SERVICE_URL);
					}
                    else
                    {
                    	sendIntent.putExtra("sms_body", String.format(getString(R.string.invite_contact_sms_body), Csettings.getSipNumber()));
                    }
                	sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                }
                else if(preference.getKey().startsWith(KEY_FACEBOOK))
                {
                	Intent intent = new Intent(Intent.ACTION_VIEW);
                	// One customized build opens a URL with the SIP number appended at its end.
                	// All other builds open the fixed mobile Facebook address.
                	if(FeatureManager.isNosTelephoneCustomized())
                	{
                		intent.setData(Uri.parse(s_ZON_FACEBOOK_URL + Csettings.getSipNumber()));
                	}
                	else
                	{
                		intent.setData(Uri.parse(s_DEFAULT_FACEBOOK_URL));
                	}                    
                    startActivity(intent);
                }
                else if(preference.getKey().startsWith(KEY_TWITTER))
                {
                	Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Twitter always opens the same fixed address, whatever the build.
                    intent.setData(Uri.parse(s_DEFAULT_TWITTER_URL));
                    startActivity(intent);
                }
                // Returning true marks the click as handled for every preference, including ones
                // whose key matched no branch.
                return true;
            }
        };
    }

    /**
     * Loads the share preferences, then binds the listener to each child of "root". Only direct
     * children are covered, so preferences nested inside a sub-screen get no listener.
     */
    private void initializeViews()
    {
        // find the root of the preference tree
        addPreferencesFromResource(R.layout.menu_more_share); 
        m_PreferenceRoot = (PreferenceScreen)findPreference("root");
        m_PreferenceClickListener = createPreferenceClickListener();
        for (int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++) 
        {
        	m_PreferenceRoot.getPreference(i).setOnPreferenceClickListener(m_PreferenceClickListener);
        }
    }

    @Override
    public void onStart() 
    {
        // The foreground flag is set before the superclass runs its own start logic.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SHARE_ACTIVITY, true);
        super.onStart();
        // The root is null on the first start. On later starts it still holds the previous
        // children, which are cleared before the resource is loaded again.
        if(m_PreferenceRoot != null)
        {
            m_PreferenceRoot.removeAll();
        }
        initializeViews();
    }

    @Override
    public void onStop() 
    {
        // Pairs with onStart, so the flag stays true only while the fragment is started.
        VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SHARE_ACTIVITY, false);
        super.onStop();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);      
        
        // The orientation is read from the activity's resources rather than newConfig. It is
        // stored so that the next onCreateView compares the cached view against it.
        m_orientation = getActivity().getResources().getConfiguration().orientation;
        
    }
    

    /**
     * The IActionbarFragment callbacks here have empty bodies, so action-bar and visibility events
     * have no effect on this screen.
     */
    @Override
	public void OnFragmentActionClick(View view)
	{
	}

	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState newState)
	{
	}

	@Override
	public void OnFragmentVisibilityEnter()
	{
	}

	@Override
	public void OnFragmentVisibilityExit()
	{
	}
}
