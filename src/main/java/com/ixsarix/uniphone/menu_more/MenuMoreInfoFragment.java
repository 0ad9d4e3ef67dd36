/*
 * Shows the More tab's info screen: a list of preferences loaded from an XML resource, plus an
 * about panel that the fragment shows and hides itself. onStart rebuilds the preference list and
 * attaches one shared click listener to it. Clicks on help, FAQ, feedback or terms entries ask the
 * IActionbar passed to the constructor to show a detail fragment for the tab, while the about
 * entry flips aboutState. The inflated view is kept in a field and handed back on later
 * onCreateView calls. UpdateViews fills the about text and applies aboutState whenever a fresh
 * view is inflated or the configuration changes.
 */
package com.ixsarix.uniphone.menu_more;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.DetailFragmentFactory;
import com.ixsarix.uniphone.HelpFragment.InternalWebPage;
import com.ixsarix.uniphone.ISelected;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.SplitFragment;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;

public class MenuMoreInfoFragment extends PreferenceFragment implements IActionbarFragment, OnSharedPreferenceChangeListener {

  private static final String LOG_TAG = "MenuMoreInfoFragment";
  private View m_myView;
  /**
   * Tab id passed with every actionbar request, so the detail fragment opens in the More tab.
   */
  private final int m_myTab = R.id.Tab_More;
  private OnPreferenceClickListener m_PreferenceClickListener;
  private PreferenceScreen m_PreferenceRoot;
  /**
   * Whether the about panel is shown; it outlives view re-inflation, so UpdateViews restores the
   * panel to the last toggled state.
   */
  private boolean aboutState = false;
  private IActionbar UPActionbar;
  /**
   * Orientation the cached view was inflated for; the first onCreateView inflates anyway because
   * m_myView starts null.
   */
  private int m_orientation = 0;

  public MenuMoreInfoFragment(IActionbar actionbar) {
    UPActionbar = actionbar;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final int currentOrientation = getActivity().getResources().getConfiguration().orientation;
    // The cached view is reused only if it exists, has no pending layout request and was built for
    // the current orientation; otherwise a new one is inflated and refilled. It is detached from
    // its old parent first, because a view can have only one parent when the fragment manager adds
    // it again.
    if ((m_myView != null) && (m_myView.isLayoutRequested() == false) && (m_orientation == currentOrientation)) {
      // re-use the existing view while the orientation is unchanged
      if (m_myView.getParent() != null) {
        ((ViewGroup) m_myView.getParent()).removeView(m_myView);
      }
    } else {
      m_myView = inflater.inflate(R.layout.fragment_menumore_info, container, false);
      m_orientation = currentOrientation;
      // UpdateViews must run after m_myView is assigned, since it looks up children of that view.
      UpdateViews();
    }
    return m_myView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Clearing the old entries before re-adding them keeps a second onStart from showing every
    // preference twice.
    if (m_PreferenceRoot != null) {
      m_PreferenceRoot.removeAll();
    }
    initializeViews();
  }

  private void initializeViews() {
    addPreferencesFromResource(R.layout.menu_more_info);
    // Precondition: the resource must hold a PreferenceScreen keyed "root"; only its direct
    // children get the listener, not entries nested in subgroups.
    m_PreferenceRoot = (PreferenceScreen) findPreference("root");
    // Set the click-listener on every preference of the root screen
    m_PreferenceClickListener = createPreferenceClickListener();
    PreferenceGroup pGroup = m_PreferenceRoot;
    int pCount = pGroup.getPreferenceCount();
    for (int i = 0; i < pCount; i++) {
      pGroup.getPreference(i).setOnPreferenceClickListener(m_PreferenceClickListener);
    }
  }

  private OnPreferenceClickListener createPreferenceClickListener() {
    return new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getTitle());
        Bundle bundle;
        // Keys are matched by prefix, so a key such as "help_center" would also open the help
        // page, and the first matching branch wins; keys that match none are still reported as
        // handled by returning true. Help, FAQ and feedback all use the help fragment and differ
        // only in the page code put in the bundle, and the detail view is replaced before the
        // split state switches to detail.
        if (preference.getKey().startsWith("help")) {
          bundle = new Bundle();
          bundle.putInt("internalwebpage", InternalWebPage.HELP.getCode());
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_HELP, bundle);
          UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL, m_myTab);
        } else if (preference.getKey().startsWith("faq")) {
          bundle = new Bundle();
          bundle.putInt("internalwebpage", InternalWebPage.FAQ.getCode());
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_HELP, bundle);
          UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL, m_myTab);
        } else if (preference.getKey().startsWith("feedback")) {
          bundle = new Bundle();
          bundle.putInt("internalwebpage", InternalWebPage.FEEDBACK.getCode());
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_HELP, bundle);
          UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL, m_myTab);
        } else if (preference.getKey().startsWith("terms")) {
          bundle = new Bundle();
          bundle.putInt("internalwebpage", InternalWebPage.TERMS.getCode());
          UPActionbar.replaceVisibleDetailFragment(m_myTab, DetailFragmentFactory.FRAGMENT_MENUMORE_TERMS, bundle);
          UPActionbar.setSplitState(SplitFragment.SPLITSTATE_DETAIL, m_myTab);
        } else if (preference.getKey().startsWith("about")) {
          // Example: starting from false, the first click shows the about panel and hides the
          // bottom line, and a second click reverses it. The about preference must implement
          // ISelected or the cast fails.
          aboutState = !aboutState;
          View about = m_myView.findViewById(R.id.about);
          View line = m_myView.findViewById(R.id.InfoBottomLine);
          ISelected listItem = (ISelected) preference;
          listItem.SetSelectState(aboutState);
          if (aboutState) {
            about.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
          } else {
            about.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
          }
        }
        return true;
      }
    };

  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey) {
  }

  @SuppressLint("StringFormatMatches")
  private void UpdateViews() {

    // The about_dialog_text string takes three format arguments in this order: app name, version,
    // build date.
    TextView aboutTextView = (TextView) m_myView.findViewById(R.id.about_version);
    String sDialogText = getString(R.string.about_dialog_text);
    String sFormatedDialogText = String.format(sDialogText, BuildInfoUtils.getAppName(), BuildInfoUtils.getAppVersion(),
      BuildInfoUtils.getAppBuildDate());
    aboutTextView.setText(sFormatedDialogText);

    View preferenceTitle = m_myView.findViewById(R.id.PreferenceTitle);
    if (preferenceTitle != null) {
      // On phones the title header is hidden; layouts without a PreferenceTitle view are left as
      // they are.
      if (UPActionbar.isTabletMode() == false) {
        preferenceTitle.setVisibility(View.GONE);
      }
    }
    View about = m_myView.findViewById(R.id.about);
    View line = m_myView.findViewById(R.id.InfoBottomLine);
    if (aboutState) {
      about.setVisibility(View.VISIBLE);
      line.setVisibility(View.GONE);
    } else {
      about.setVisibility(View.GONE);
      line.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Recording the new orientation lets the orientation check in the next onCreateView pass, so
    // the refreshed view can be reused rather than inflated again.
    m_orientation = getActivity().getResources().getConfiguration().orientation;
    UpdateViews();
  }

  @Override
  public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState new_state) {
  }

  @Override
  public void OnFragmentVisibilityEnter() {
  }

  @Override
  public void OnFragmentVisibilityExit() {
  }

  @Override
  public void OnFragmentActionClick(View view) {
  }
}
