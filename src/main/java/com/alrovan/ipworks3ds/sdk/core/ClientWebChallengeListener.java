package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;

import app.device.info.ChallengeActivity;

// HTML challenge screen; buildChallengeView skips the native views for HTML challenges.
public class ClientWebChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(null, ClientWebChallengeListener.this);
            }
        });
    }
}
