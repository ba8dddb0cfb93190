/*
 * Shows the ACS's HTML challenge in a WebView and turns the form's navigation into the answer. The
 * page is built from the html text of the session's last answer. Any address the page then tries
 * to open is cut down to its query, and that query is submitted.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.device.info.ChallengeActivity;
import app.device.info.SecurityCore;

// HTML challenge screen: the ACS's HTML in a WebView; the data its form sends (the query of the
// address the form opens) is submitted.
public class ClientWebChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The query stays percent-encoded as the form produced it; an address without a
                // query submits an empty string.
                String data = Uri.parse(url).getEncodedQuery();
                submit(data == null ? "" : data, ClientWebChallengeListener.this);
                // Returning true stops the WebView from loading the address, so the page stays as
                // it is while the data goes to submit.
                return true;
            }
        });
        setContentView(page);
        page.loadDataWithBaseURL(null, SecurityCore.INSTANCE.getSession().client.content.html.text(), "text/html", "UTF-8", null);
    }
}
