/*
 * Shows a message's web page full screen under a thin black toolbar that holds a close button,
 * with the whole layout built in code. On each resume the page address is read from the launching
 * intent's JSON extra and loaded with an extra request header, and the activity stays registered
 * with the engine until it pauses. Special in-page links either close the activity or collapse the
 * toolbar, so web content can control its own frame.
 */
package com.elnotec.sdk.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.system.logging.Logger2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXWebviewActivity extends FragmentActivity {


    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setGravity(Gravity.CENTER);
        // Final because the link handler below animates its height; the generated id lets the web
        // view be placed below it.
        final RelativeLayout toolbar = new RelativeLayout(this);
        toolbar.setId(View.generateViewId());
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Opaque black toolbar; the close button's background is fully transparent, so only its
        // white "X" shows.
        toolbar.setBackgroundColor(0xFF000000);
        toolbar.setLayoutParams(toolbarParams);
        Button close = new Button(this);
        close.setText("X");
        close.setTextColor(0xFFFFFFFF);
        close.setBackgroundColor(0x00000000);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The web view fills the space beneath the toolbar; once the toolbar collapses to zero
        // height, it takes the whole screen.
        webviewParams.addRule(RelativeLayout.BELOW, toolbar.getId());
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, @NonNull String url) {
                boolean retValue = true;
                if (url.contains("rox://webview?action=close")) {
                    finish();
                } else if ( url.contains("rox://webviewconfig?hide_close=true")) {
                    final int startingHeight = toolbar.getHeight();
                    int endHeight = 0;
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // Linear shrink from the measured toolbar height to zero: with a 120
                            // px toolbar at interpolatedTime 0.25 the height is 120 + (0 - 120) *
                            // 0.25 = 90 px. requestLayout is needed so the changed layout params
                            // are measured again on each frame.
                            final int newHeight = startingHeight + (int) ((endHeight - startingHeight) * interpolatedTime);
                            toolbar.getLayoutParams().height = newHeight;
                            toolbar.requestLayout();
                        }

                        @Override
                        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                            super.initialize(width, height, parentWidth, parentHeight);
                            // The 500 ms duration is set whenever the animation is initialized.
                            setDuration(500);
                        }
                    };
                    toolbar.startAnimation(a);
                } else {
                    retValue = false;
                }
                return retValue;
            }
        });

        layout.addView(webView, webviewParams);
        toolbar.addView(close, closeParams);
        // The toolbar is added last so it draws above the web view; positions come from the
        // RelativeLayout rules, not from the add order.
        layout.addView(toolbar, toolbarParams);

        setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterNotificationActivity in onPause, so the engine holds this activity
        // only while it is resumed.
        ELNOTECEngine.registerNotificationActivity(this);
        try {
            // Parsing and loading happen on every resume, so coming back to the activity reloads
            // the page from message_url. A malformed extra is logged and leaves the web view as it
            // was.
            JSONObject data = new JSONObject(getIntent().getStringExtra("message_data"));
            String urlStr = data.optString("message_url");
            Map<String,String> headers = new HashMap<>();
            // These headers go only with this loadUrl request; pages the WebView loads later by
            // itself are sent without them.
            headers.put("ROX", "true");
            webView.loadUrl(urlStr, headers);
        } catch (JSONException e) {
            Logger2.error("Couldn't parse webview intent JSON", e);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        ELNOTECEngine.unregisterNotificationActivity();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_roxwebview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
