package com.ixsarix.uniphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixsarix.uniphone.actionbar.IActionbar;
import com.ixsarix.uniphone.actionbar.IActionbarFragment;

/**
 * Shows one of the app's own pages (help, FAQ, feedback, terms) in a WebView (layout help_view).
 * The page is chosen by the int argument "internalwebpage" (an InternalWebPage code; help when
 * missing). Each page is the app's offline content and footer (HTML strings); the FAQ has no
 * page of its own and shows the help page.
 */
public class HelpFragment extends Fragment implements IActionbarFragment
{
	/**
	 * The pages this fragment shows. The code is what the callers put into the arguments.
	 */
	public enum InternalWebPage
	{
		HELP(0), FAQ(1), FEEDBACK(2), TERMS(3);

		private final int m_code;

		InternalWebPage(int code)
		{
			m_code = code;
		}

		public int getCode()
		{
			return m_code;
		}

		/**
		 * @return The page with this code, or HELP for an unknown code
		 */
		public static InternalWebPage fromCode(int code)
		{
			for (InternalWebPage page : values())
			{
				if (page.m_code == code)
					return page;
			}
			return HELP;
		}
	}

	private static final String ARG_PAGE = "internalwebpage";
	private static final String LOG_TAG = "HelpFragment";

	private IActionbar m_actionbar;

	public HelpFragment()
	{
	}

	public HelpFragment(IActionbar actionbar)
	{
		m_actionbar = actionbar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.help_view, container, false);

		int code = InternalWebPage.HELP.getCode();
		if (getArguments() != null)
			code = getArguments().getInt(ARG_PAGE, code);
		InternalWebPage page = InternalWebPage.fromCode(code);
		UniPhoneLog.i(LOG_TAG, "Showing page " + page);

		WebView webView = view.findViewById(R.id.webview);
		webView.loadDataWithBaseURL(null, getPageHtml(page), "text/html", "utf-8", null);

		return view;
	}

	/**
	 * @return The HTML document of the page: its content followed by its footer
	 */
	private String getPageHtml(InternalWebPage page)
	{
		int content;
		int footer;
		switch (page)
		{
			case FEEDBACK:
				content = R.string.offline_feedback_content;
				footer = R.string.offline_feedback_footer;
				break;
			case TERMS:
				content = R.string.offline_terms_content;
				footer = R.string.offline_terms_footer;
				break;
			case HELP:
			case FAQ:
			default:
				content = R.string.offline_help_content;
				footer = R.string.offline_help_footer;
				break;
		}
		return "<html><body>" + getString(content) + "<hr/>" + getString(footer) + "</body></html>";
	}

	@Override
	public void OnPhoneViewStateChanged(UniphoneFragmentActivity.ePhoneViewState newState)
	{
	}

	@Override
	public void OnFragmentVisibilityExit()
	{
	}

	@Override
	public void OnFragmentVisibilityEnter()
	{
	}

	@Override
	public void OnFragmentActionClick(View view)
	{
	}
}
