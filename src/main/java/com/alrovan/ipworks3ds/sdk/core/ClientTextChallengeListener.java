/*
 * Submits whatever the user typed in the EditText that is the first child of the challenge_entry
 * container.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alrovan.ipworks3ds.sdk.h_2;

import app.device.info.ChallengeActivity;

// Text challenge screen: the answer typed in the text box is submitted.
public class ClientTextChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout entry = (LinearLayout) findViewById(h_2.c);
                EditText text = (EditText) entry.getChildAt(0);
                // Sent as typed: nothing is trimmed, and an empty box submits an empty string.
                submit(text.getText().toString(), ClientTextChallengeListener.this);
            }
        });
    }
}
