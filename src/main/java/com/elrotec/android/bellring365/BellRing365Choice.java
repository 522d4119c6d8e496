/*
 * Shows the privacy-notice choice screen: one button opens the terms web page in BellRing365ToS,
 * and the other records agreement, opens BellRing365Main and closes this screen. The back key
 * needs two presses to close it. The first press only shows a toast and sets isTouchBackHardKey,
 * and any non-down key action or touch-down clears that flag again.
 */
package com.elrotec.android.bellring365;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class BellRing365Choice extends Activity {

    protected static final String TAG = "[BellRing36Choice]";
    private TextView naviTitle = null;
    /**
     * True between a first back press and the next reset; while true, another back press finishes
     * the activity.
     */
    private boolean isTouchBackHardKey = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);

        bindUiEvent();
    }

    private void bindUiEvent() {
        naviTitle = (TextView)findViewById(R.id.navi_title); naviTitle.setText("개인정보 취급 안내");
        naviTitle.setSelected(true);

        ImageButton view_yak_btn = (ImageButton)findViewById(R.id.view_yak_btn);
        view_yak_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BellRing365Choice.this, BellRing365ToS.class);
                startActivity(intent);
            }
        });

        // The agreement flag is written before BellRing365Main starts, so
        // BellRing365Intro.getPreferenceAgreePolicy returns "CHECK" from then on.
        ImageButton go_main_btn = (ImageButton)findViewById(R.id.go_main_btn);
        go_main_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //update intro prefer
                BellRing365Intro.setPreferenceAgreePolicy(BellRing365Choice.this);

                //call BellRing365Main then finish()
                Intent intent = new Intent(BellRing365Choice.this, BellRing365Main.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Any key event whose action is not ACTION_DOWN clears the pending back press.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {

            initBackHardKeyFlag();

        } else {

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // The first back press returns true so the system does not close the screen, and
                // the flag is armed for the second press.
                if (!isTouchBackHardKey) {

                    Toast.makeText(this, R.string.message_more_backkey_finish, Toast.LENGTH_LONG).show();
                    isTouchBackHardKey = true;

                    return true;

                } else {
                    // On the second press the activity finishes, then control falls through to
                    // super.onKeyDown.
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initBackHardKeyFlag() {
        isTouchBackHardKey = false;
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Touching the screen between two back presses cancels the pending exit.
        if (event.getAction() == MotionEvent.ACTION_DOWN) initBackHardKeyFlag();
        return super.onTouchEvent(event);
    }
}
