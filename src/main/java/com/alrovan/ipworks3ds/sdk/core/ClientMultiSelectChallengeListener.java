/*
 * Collects the answer of a multi-select challenge. The click listener given to buildChallengeView
 * walks the CheckBoxes in the challenge_entry container and pairs each one with the key at the
 * same index in keys. It then passes the joined keys of the checked boxes to submit.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alrovan.ipworks3ds.sdk.h_2;

import app.device.info.ChallengeActivity;

// Multi-select challenge screen: the keys of the checked options are submitted, comma-separated.
public class ClientMultiSelectChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout entry = (LinearLayout) findViewById(h_2.c);
                StringBuilder selected = new StringBuilder();
                // Stops at the shorter of the two, so extra views or extra keys are ignored rather
                // than causing an out-of-range lookup.
                for (int index = 0; index < entry.getChildCount() && index < keys.size(); index++) {
                    if (((CheckBox) entry.getChildAt(index)).isChecked()) {
                        // The comma goes only between items: with keys a, b, c and boxes 0 and 2
                        // checked the result is a,c, and with none checked it is empty.
                        if (selected.length() > 0) {
                            selected.append(',');
                        }
                        selected.append(keys.get(index));
                    }
                }
                submit(selected.toString(), ClientMultiSelectChallengeListener.this);
            }
        });
    }
}
