/*
 * Activity that shows a message inside an SMWebView. Depending on message.type, the content is an
 * image URL, inline HTML, or for any other type a web page. MainActivity supplies message,
 * actionBarMenu, the menu colors and the layout setup, and initView here adds createContent after
 * it. For web pages, the action bar gets back/forward items whose enabled state follows the
 * WebView history, and each navigation is first offered to SMManager.webViewNavigationOverride. On
 * a configuration change, the same WebView is moved into the newly inflated layout, so the page is
 * not reloaded.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * SMViewActivity<br/><br/>
 *         
 *  Class to handle View Activity that will be used to contain the WebView displaying the HTML message
 *
 */

public class SMViewActivity extends MainActivity {
	
	/** WebView that contain the HTML message*/ 
	SMWebView webView;
	/**
	 * Parent of webView; it is looked up again in each createContent because the layout is
	 * inflated again on configuration changes.
	 */
	RelativeLayout container;

	SMWebView getWebView() {
		return new SMWebView(this);
	}

	RelativeLayout.LayoutParams getLayoutParams() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	WebChromeClient getWebChromeClient(){
		return new WebChromeClient();
	}

	DeviceManager getDeviceManager(){
		return new DeviceManager();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_view);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// The super* wrappers only forward to MainActivity.
		boolean created = superOnCreateOptionsMenu(menu);
		
		// The back/forward group is shown only for Url messages.
		if(message!=null && message.type==SMMessageType.Url)
			menu.setGroupVisible(R.id.sm_action_url_navigation_group, true);
		
		return created;
	}

	public boolean superOnCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu,R.menu.menu_view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		//action bar back button
		if (id == android.R.id.home) {
			finish();
			return true; 
		}
		else if(id == R.id.sm_action_navigation_back){
			navigateBack();
		}
		else if(id == R.id.sm_action_navigation_forward){
			navigateForward();
		}
		else{
			executeButtonAction(id);
		}		
		// Home returns early; back, forward and button actions still pass the item on to
		// MainActivity.
		return superOnOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A view that still has a parent cannot be added to another, so the WebView is detached
		// before the new layout is inflated.
		if(webView != null)
			container.removeView(webView);
		superOnConfigurationChanged(newConfig);
		setContentView(R.layout.activity_view);
		// webView is already set, so createContent only reattaches it and loads nothing again.
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		superOnSaveInstanceState(outState);
		// The WebView's history is stored in the same Bundle after the activity state.
		if(webView != null)
			webView.saveState(outState);
	}

	void superOnSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		superOnRestoreInstanceState(savedInstanceState);
		if(webView != null)
			webView.restoreState(savedInstanceState);
	}

	void superOnRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	void initView() {
		superInitView();
		createContent();
	}

	void superInitView() {
		super.initView();
	}

	/**
	 * Method which initializes the {@link SMWebView} that will display the HTML/Image (the content sent in our message)<br/><br/>
	 *
	 */
	void createContent(){
		container = findViewById(R.id.sm_view_container);

		// Content is created and loaded only the first time; later calls reuse the existing
		// WebView.
		if(webView == null) {
			RelativeLayout.LayoutParams rl = getLayoutParams();

			webView = getWebView();
			webView.setLayoutParams(rl);

			if(message != null) {


				if (message.type == SMMessageType.Image) {
					webView.loadImage(message.body);
				} else if (message.type == SMMessageType.Html) {
					final String encoding = "base64";
					final String mimeType = "text/html; charset=UTF-8";
					// The HTML is sent base64-encoded so that characters such as # or % in it are
					// not read as URL syntax by loadData.
					String data = Base64.encodeToString(message.body.getBytes(), Base64.NO_PADDING);
					webView.loadData(data, mimeType, encoding);
				} else {
					// JavaScript, DOM storage and the navigation-aware client are turned on only
					// for this branch, which covers Url and any other type.
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setDomStorageEnabled(true);

					WebChromeClient wcc = getWebChromeClient();
					webView.setWebChromeClient(wcc);
					WebViewClient wvc = getWebViewClient();
					webView.setWebViewClient(wvc);

					webView.loadUrl(message.body);
				}
			}
		}
		container.addView(webView);
	}
	
	void navigateBack(){
		if(null != webView)
			webView.goBack();
	}

	void navigateForward(){
		if(null != webView)
			webView.goForward();
	}

	void enableNavigationIcons(){
		
		if(webView != null){
			// Each arrow is enabled only when the WebView history has a page in that direction.
			enableNavigationIcon(R.id.sm_action_navigation_back,webView.canGoBack());
			enableNavigationIcon(R.id.sm_action_navigation_forward,webView.canGoForward());
		}
	}

	void enableNavigationIcon(int id, boolean enabled) {
		int color = enabled?enabledColor:disabledColor;
		// Before the menu exists, actionBarMenu is null and nothing is updated.
		if(actionBarMenu!= null) {
			MenuItem item = actionBarMenu.findItem(id);
			item.setEnabled(enabled);
			// From API 29 the icon is tinted with a ColorFilter object; earlier versions use the
			// (color, mode) overload.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				item.getIcon().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
			else
				item.getIcon().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	@SuppressWarnings("deprecation")
	WebViewClient getWebViewClient(){
		Activity activity  = this;

		// Before API 24 WebView calls the String form of shouldOverrideUrlLoading, and later the
		// WebResourceRequest form; both clients run the same logic.
		if (getDeviceManager().getAndroidVersion()<Build.VERSION_CODES.N) {
			return new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					// onLoadResource fires for each resource, so the arrows update while a page
					// loads.
					enableNavigationIcons();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean handled = checkAndManageDeepLink(url, activity);
					if(handled)
						return handled;

					// The default result lets the WebView load the URL itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
			};

		} else {
			return new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					enableNavigationIcons();
				}

				@TargetApi(23)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					String url = request.getUrl().toString();

					boolean handled = checkAndManageDeepLink(url, activity);
					if(handled)
						return handled;

					return super.shouldOverrideUrlLoading(view, request);
				}
			};
		}
	}

	/**
	 * Returns true when navigation was stopped. An exception from the override counts as
	 * ResumeNavigation. StopNavigationAndExecuteDeeplink falls through, so it launches the link
	 * when an app can open it and also finishes the activity.
	 */
	boolean checkAndManageDeepLink(String url, Activity activity){
		// With no override set, the result is false and the WebView keeps navigating.
		if (SMManager.webViewNavigationOverride != null) {
			SMWebViewNavigationOption option;

			try {
				option = SMManager.webViewNavigationOverride.shouldHandleURL(activity, url);
			} catch (Exception e) {
				SMLog.e("SM_SDK", "An error occured while handling the URL", e);
				option = SMWebViewNavigationOption.ResumeNavigation;
			}

			switch (option) {
				case StopNavigationAndExecuteDeeplink:
					final Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						activity.startActivity(i);
					} catch (ActivityNotFoundException e) {
						SMLog.e("SM_SDK", "No application can open " + url, e);
					}
				case StopNavigation:
					// Finishing closes the message view, which reports navigation as stopped.
					activity.finish();
					return true;
				// ResumeNavigation and any other option return false.
				default:
			}
		}
		return false;
	}

}
