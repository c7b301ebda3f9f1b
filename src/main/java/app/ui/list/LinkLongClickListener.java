/*
 * Handles long presses on a tab's web view, passing a pressed link's URL and the tab id to the
 * host's browser view for an open-link dialog.
 */
package app.ui.list;

import android.view.View;
import android.webkit.WebView;

import app.browser.webclient.WebTabClient;

public class LinkLongClickListener implements View.OnLongClickListener 
{

	public final TabWebView owner;
	
	public LinkLongClickListener( TabWebView owner )
	{
		this.owner = owner;
	}

	@Override
	public boolean onLongClick( View v )
	{			
		WebView.HitTestResult hitResult = owner.getHitTestResult();
		int type = hitResult.getType();
		String link = hitResult.getExtra();
		if ( type == WebView.HitTestResult.SRC_ANCHOR_TYPE && link != null )
		{
			int tabId = owner.tabId;

			WebTabClient host = (WebTabClient ) owner.tabHost;
			if ( host.browserView != null )	host.browserView.showOpenLinkDialog( tabId, link );
			// Consumes the press even when no browser view is attached; every other kind of press
			// falls through unhandled.
			return true;
		}
		return false;
	}
}
