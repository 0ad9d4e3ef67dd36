/*
 * Shows the More tab's settings list, built from an XML resource and trimmed by feature flags.
 * Each onStart clears and rebuilds the list: initializeViews loads the resource, prepareMenu
 * removes entries for disabled features, then one click listener and one change listener are
 * attached to every remaining direct child. The change listener shows a warning dialog when call
 * intercept is toggled while Csettings reports it disabled; its other branches only log.
 * isSettingsMenuEmpty applies the same feature tests statically, so a caller can tell without an
 * instance whether any entry would remain. onStart and onStop report foreground state to
 * VisibilityHandler.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.ixsarix.uniphone.AlertDialogFragment;
import com.ixsarix.uniphone.FeatureManager;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

public class MenuMoreSettingsFragment extends PreferenceFragment implements IActionbarFragment {

  private static final String LOG_TAG = "MenuMoreActivity";
  private OnPreferenceClickListener m_PreferenceClickListener;
  private OnPreferenceChangeListener m_PreferenceChangeListener;
  private PreferenceScreen m_PreferenceRoot;
  private View m_myView;
  /**
   * Orientation of the cached view; updated on configuration change, so the next onCreateView can
   * reuse the view.
   */
  private int m_orientation = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Resources res = getActivity().getResources();
    final int currentOrientation = res.getConfiguration().orientation;
    // The reused view is detached from its old parent first, since a view can have only one
    // parent.
    if ((m_myView != null) && (m_orientation == currentOrientation)) {
      // re-use the existing view while the orientation is unchanged
      if (m_myView.getParent() != null) {
        ((ViewGroup) m_myView.getParent()).removeView(m_myView);
      }
    } else {
      m_myView = inflater.inflate(R.layout.fragment_menumore_settings, container, false);
      m_orientation = currentOrientation;
      View preferenceTitle = m_myView.findViewById(R.id.PreferenceTitle);
      if (preferenceTitle != null) {
        // Phones hide the title header; tablets keep it.
        if (res.getBoolean(R.bool.IsTablet) == false) {
          preferenceTitle.setVisibility(View.GONE);
        }
      }
    }
    return m_myView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  private void initializeViews() {
    addPreferencesFromResource(R.layout.menu_more_settings);
    m_PreferenceRoot = (PreferenceScreen) findPreference("root");

    // prepareMenu must run before the listeners are attached, so the loop below covers only the
    // entries that remain.
    prepareMenu();

    // Set the click- and change-listeners on every remaining preference
    m_PreferenceClickListener = createPreferenceClickListener();
    m_PreferenceChangeListener = createPreferenceChangeListener();
    // The loop does not change the list, so every remaining direct child gets both listeners.
    for (int i = 0; i < m_PreferenceRoot.getPreferenceCount(); i++) {

      Preference pref = m_PreferenceRoot.getPreference(i);
      pref.setOnPreferenceClickListener(m_PreferenceClickListener);
      pref.setOnPreferenceChangeListener(m_PreferenceChangeListener);
        }

  }

  private OnPreferenceChangeListener createPreferenceChangeListener() {
    return new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object NewValue) {
        UniPhoneLog.i(LOG_TAG, "onPreferenceChange " + preference.getKey());

        // Android calls onPreferenceChange before it stores the new value, and returning true lets
        // the value be stored. The warning shows when Csettings reports intercept disabled at that
        // moment.
        if (preference.getKey().startsWith("is_intercept_enabled")) {
          UniPhoneLog.i(LOG_TAG, "" + Csettings.isInterceptEnabled());

          if (Csettings.isInterceptEnabled() == false) {
            // The dialog's OK button closes it; the click listener reaches the dialog through this
            // final local.
            final AlertDialogFragment AlertDialog = new AlertDialogFragment();
            AlertDialog.setMessage(R.string.menu_more_subsettings_intercept_warning);
            AlertDialog.setButtonText(android.R.string.ok);
            AlertDialog.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                AlertDialog.dismiss();
              }
            });
            AlertDialog.show(getFragmentManager(), "AlertDialog");
          }
        } else if (preference.getKey().startsWith("settings_sip_advanced_block_caller_id")) {
          boolean blocked = Csettings.isCallerIdDeliveryBlocked();
          UniPhoneLog.i(LOG_TAG, "" + blocked);

        } else if (preference.getKey().startsWith("settings_sip_advanced_allow_3g_sip")) {
          UniPhoneLog.i(LOG_TAG, "" + Csettings.isPppEnabled());
        }
        return true;
      }
    };
  }

  private OnPreferenceClickListener createPreferenceClickListener() {
    return new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        UniPhoneLog.i(LOG_TAG, "onPreferenceClick " + preference.getKey());
        // Clicks only log the Csettings value for the three known keys, and every click is
        // reported as handled.
        if (preference.getKey().startsWith("is_intercept_enabled")) {
          UniPhoneLog.i(LOG_TAG, "" + Csettings.isInterceptEnabled());

        } else if (preference.getKey().startsWith("settings_sip_advanced_block_caller_id")) {
          boolean blocked = Csettings.isCallerIdDeliveryBlocked();
          UniPhoneLog.i(LOG_TAG, "" + blocked);

        } else if (preference.getKey().startsWith("settings_sip_advanced_allow_3g_sip")) {
          UniPhoneLog.i(LOG_TAG, "" + Csettings.isPppEnabled());
        }
        return true;
      }
    };
  }

  /**
   * Returns true only if prepareMenu would remove all three settings: intercept is disabled or
   * native mode is the default, anonymous calls are disabled, and the mobile data option is
   * hidden. These tests must stay in step with prepareMenu, or the answer will not match what the
   * screen shows. Example: intercept enabled with native mode not the default gives false,
   * whatever the other two flags are.
   */
  public static boolean isSettingsMenuEmpty(ContextWrapper aContext) {

    boolean bReturn = false;

    if ((FeatureManager.isCallInterceptEnabled() == false) || FeatureManager.isNativeModeDefaultState(aContext)) {

      if (FeatureManager.isAnonymousCallsEnabled() == false) {

        if (FeatureManager.showMobileDataOption() == false) {
          bReturn = true;
        }
      }
    }
    return bReturn;

  }

  @Override
  public void onStart() {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SETTINGS_ACTIVITY, true);
    super.onStart();
    // Clearing before initializeViews stops a second onStart from adding every preference again.
    if (m_PreferenceRoot != null) {
      m_PreferenceRoot.removeAll();
    }
    initializeViews();
  }

  @Override
  public void onStop() {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_SETTINGS_ACTIVITY, false);
    super.onStop();
  }

  private void prepareMenu() {
    // Removing the settings if certain features are disabled

    if (FeatureManager.isAnonymousCallsEnabled() == false) {
      // Each removal looks the entry up by key under root; the three tests match those in
      // isSettingsMenuEmpty.
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_block_caller_id"));
    }

    if ((FeatureManager.isCallInterceptEnabled() == false) || FeatureManager.isNativeModeDefaultState(getActivity())) {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("is_intercept_enabled"));
    }

    if (FeatureManager.showMobileDataOption() == false) {
      m_PreferenceRoot.removePreference(m_PreferenceRoot.findPreference("settings_sip_advanced_allow_3g_sip"));
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only records the orientation; the preference list is rebuilt in onStart, not here.
    m_orientation = getActivity().getResources().getConfiguration().orientation;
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
