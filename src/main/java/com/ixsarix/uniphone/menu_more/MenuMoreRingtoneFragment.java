/*
 * Lets the user pick the ringtone from a single-choice list and previews each choice.
 * parseRingtoneSettings turns the custom_ringtones string array into display names and a map from
 * each name to its list position and filename, then appends a platform entry. onActivityCreated
 * shows those names and checks the row whose filename matches the ringtone read from Csettings. A
 * click writes the selected filename back to Csettings and plays it, stopping any earlier preview,
 * and onStop stops playback as well. The inflated view is cached in a field and reused while the
 * orientation is unchanged.
 */
package com.ixsarix.uniphone.menu_more;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.UniphoneFragmentActivity;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;
import com.ixsarix.uniphone.callalert.RingtoneUtillity;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.screen.VisibilityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MenuMoreRingtoneFragment extends ListFragment implements IActionbarFragment {

  private View m_myView;
  private final String PLATFORM_RINGTONE_URI = "";
  /**
   * Ringtone now previewing, or null; only one is held, so starting a new preview stops the
   * previous one.
   */
  private Ringtone m_Ringtone = null;
  private String[] m_RingtoneNames = null;
  /**
   * Keyed by display name, which is also the text shown in the list, so a clicked row's text leads
   * to its filename and position.
   */
  private Map<String, RingtoneData> m_RingtoneMap = new HashMap<String, RingtoneData>();
  private int m_orientation = 0;

  public void parseRingtoneSettings() {
    List<String> customRingtoneNames = new ArrayList<String>();
    // A parse after the first one starts from an empty map, so the positions match the new list.
    m_RingtoneMap.clear();
    String[] ringtoneArray = getResources().getStringArray(R.array.custom_ringtones);
    for (int i = 0; i < ringtoneArray.length; i++) {
      String entry = ringtoneArray[i];
      String ringtoneFilename;
      String ringtoneName;
      // Entries have the form "filename,display name"; for example "bell, Bell Tone" gives
      // filename "bell" and, after trimming, name "Bell Tone". Without a comma the whole entry,
      // untrimmed, serves as both. Only the first comma splits, so any later commas stay in the
      // name.
      int separatorIndex = entry.indexOf(",");
      if (separatorIndex != -1) {
        ringtoneFilename = entry.substring(0, separatorIndex);
        ringtoneName = entry.substring(separatorIndex + 1).trim();
      } else {
        ringtoneFilename = ringtoneName = entry;
      }
      customRingtoneNames.add(ringtoneName);

      // Position i equals the row index in customRingtoneNames; if two entries share a name, the
      // map keeps only the later one.
      m_RingtoneMap.put(ringtoneName, new RingtoneData(i, ringtoneFilename));
    }

    String platformRingtoneName = UniPhoneService.getInstance().getApplicationContext().getString(R.string.menu_more_subringtone_platform);
    customRingtoneNames.add(platformRingtoneName);
    // The platform entry is always the last row; its position is the map size, for example 3 after
    // three distinctly named custom entries, which matches its row index.
    m_RingtoneMap.put(platformRingtoneName, new RingtoneData(m_RingtoneMap.size(), PLATFORM_RINGTONE_URI));

    m_RingtoneNames = customRingtoneNames.toArray(new String[] {});
  }

  // Returns the list position of the ringtone matching the given filename,
  // or the last position if none matches

  private int matchRingtoneUri(String aRingtoneFilename) {

    // Resource URIs are first reduced to their filename, then extensions are stripped on both
    // sides, so "bell.ogg" matches an entry whose filename is "bell".
    if (aRingtoneFilename.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
      aRingtoneFilename = RingtoneUtillity.getFilenameFromUri(aRingtoneFilename);
    }
    aRingtoneFilename = RingtoneUtillity.stripFilenameExtension(aRingtoneFilename);

    // Defaults to the last row, the platform entry, when nothing matches. HashMap iteration order
    // is unspecified, so if two entries strip to the same name, either position may be returned.
    int ringtoneId = m_RingtoneMap.size() - 1;
    Iterator<RingtoneData> iter_RingtoneData = m_RingtoneMap.values().iterator();
    while (iter_RingtoneData.hasNext()) {
      RingtoneData ringtoneData = iter_RingtoneData.next();
      String currentName = RingtoneUtillity.stripFilenameExtension(ringtoneData.m_filename);
      if (aRingtoneFilename.equals(currentName)) {
        ringtoneId = ringtoneData.m_position;
        break;
      }
    }
    return ringtoneId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Resources res = getActivity().getResources();
    final int currentOrientation = res.getConfiguration().orientation;
    // Unlike the info screen, reuse here ignores pending layout requests; the cached view is
    // detached from its old parent before it is returned again.
    if ((m_myView != null) && (m_orientation == currentOrientation)) {
      // re-use the existing view while the orientation is unchanged
      if (m_myView.getParent() != null) {
        ((ViewGroup) m_myView.getParent()).removeView(m_myView);
      }
    } else {
      m_myView = inflater.inflate(R.layout.fragment_menumore_ringtones, container, false);
      m_orientation = currentOrientation;
      View preferenceTitle = m_myView.findViewById(R.id.PreferenceTitle);
      if (preferenceTitle != null) {
        // Tablet detection comes from a boolean resource rather than from the actionbar.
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
    // Parsing must come before the adapter is built, because both the adapter and matchRingtoneUri
    // read what it fills.
    parseRingtoneSettings();
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.oneline_radiobutton_screen, android.R.id.text1,
      m_RingtoneNames);
    setListAdapter(adapter);
    ListView listView = this.getListView();
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    String currentRingtone = Csettings.getCurrentRingtone();
    int ringtoneId = matchRingtoneUri(currentRingtone);
    // Single choice mode makes setItemChecked mark exactly one row.
    listView.setItemChecked(ringtoneId, true);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    ListView listView = this.getListView();
    String ringtone = (String) listView.getItemAtPosition(position);
    // The row text is the map key, so this lookup finds the filename stored for that name.
    String ringtoneFilename = m_RingtoneMap.get(ringtone).m_filename;
    Csettings.setCurrentRingtone(ringtoneFilename);
    playRingtone(ringtoneFilename);
  }

  private void playRingtone(String aFilename) {
    stopRingtone();
    // A filename with no characters, or one whose built URI parses equal to Uri.EMPTY, falls back
    // to the system default ringtone. RingtoneManager.getRingtone can return null, so play is
    // called only on a real result.
    if (aFilename.length() > 0) {
      Uri uri = Uri.parse(RingtoneUtillity.createRingtoneUri(getActivity(), aFilename));
      if (uri.compareTo(Uri.EMPTY) != 0) {
        m_Ringtone = RingtoneManager.getRingtone(getActivity(), uri);
      } else {
        m_Ringtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_RINGTONE_URI);
      }
    } else {
      //Play the default ringtone if no file is assigned
      m_Ringtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_RINGTONE_URI);
    }
    if (m_Ringtone != null) {
      m_Ringtone.play();
    }
  }

  private void stopRingtone() {
    if (m_Ringtone != null) {
      if (m_Ringtone.isPlaying()) {
        m_Ringtone.stop();
      }
      // Cleared even when playback has already finished, so the next preview always starts fresh.
      m_Ringtone = null;
    }
  }

  @Override
  public void onStart() {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_RINGTONE_ACTIVITY, true);
    super.onStart();
  }

  @Override
  public void onStop() {
    VisibilityHandler.setActivityIsInForeground(VisibilityHandler.MENU_MORE_RINGTONE_ACTIVITY, false);
    // Stops any preview when the fragment stops, so it does not keep playing.
    stopRingtone();
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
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

  /**
   * List position and filename of one ringtone entry, fixed once built.
   */
  class RingtoneData {

    public final int m_position;
    public final String m_filename;

    public RingtoneData(int aPosition, String aFilename) {
      m_position = aPosition;
      m_filename = aFilename;
    }

  }
}
