/*
 * WebView subclass that applies the same settings from every constructor and can show one image,
 * fitted and centered, by loading generated HTML that wraps its URL.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

class SMWebView extends WebView{
    public SMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SMWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SMWebView(Context context) {
        super(context);
        init();
    }

    DeviceManager getDeviceManager(){
        return new DeviceManager();
    }

    /**
     * The image is scaled to fit with max-width and max-height of 100%. Before Lollipop it is
     * centered with an inline-block pseudo-element and vertical-align; later it uses absolute
     * positioning with translate(-50%,-50%). The URL goes into the src attribute as it is.
     */
    String getImageHtml(String imageUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
        sb.append("<meta http-equiv='Content-Type' content='text/html' charset='UTF-8' />\n");
        sb.append("<style>\n");
        sb.append("*{padding:0px;margin:0px}\n html,body{width:100%;height:100%}\n ");
        if(getDeviceManager().getAndroidVersion() < Build.VERSION_CODES.LOLLIPOP) {
            sb.append("div{width: 100%;height: 100%;text-align:center}\n div:before{content: '';display: inline-block;height: 100%;vertical-align: middle;}\n img{max-width: 100%; max-height: 100%; vertical-align:middle}\n");
        } else {
            sb.append("div{width: 100%;height: 100%; position:relative;}\n img{max-width: 100%; max-height: 100%; position:absolute; display:inline-block; top:50%; left:50%; transform:translate(-50%,-50%)}\n");
        }
        sb.append("</style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");
        sb.append("<div>\n");
        sb.append("<img src='" + imageUrl + "'/>\n");
        sb.append("</div>\n");
        sb.append("</body>\n");
        sb.append("</html>");
        return sb.toString();
    }

    public void init() {
        WebSettings webSettings = this.getSettings();
        // Pinch zoom is on, but the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);
        // File access is switched off for this WebView.
        webSettings.setAllowFileAccess(false);

        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(true);

        // A transparent background lets the hosting layout show around the content.
        this.setBackgroundColor(Color.TRANSPARENT);
    }
    public void loadImage(String imageUrl) {
        // The generated page is loaded as HTML text; the image itself is fetched from imageUrl.
        loadData(getImageHtml(imageUrl), "text/html; charset=UTF-8", "UTF-8");
    }

}
