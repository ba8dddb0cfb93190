/*
 * Runs a challenge screen. buildChallengeView fills a layout from the current session's content
 * and the customization held in SecurityCore, adds an input widget chosen by the challenge type,
 * and starts a repeating timeout check. Submit, resend and cancel each show a LoadingDialog and
 * run their protocol calls on a new background thread. submitRequest validates the client and
 * sends failures to the logger callbacks, and any message posted to ChallengeHandler closes the
 * dialog on the handler's thread. progressDialog, countdownTimer, toastEnabled and the keys/labels
 * lists are state shared between these paths.
 */
package app.device.info;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.g_2;
import com.alrovan.ipworks3ds.sdk.h_2;
import com.alrovan.ipworks3ds.sdk.i_2;
import com.alrovan.ipworks3ds.sdk.j_2;
import com.alrovan.ipworks3ds.sdk.model.ItemDetails;
import com.alrovan.ipworks3ds.sdk.model.f_2;

import licensing.ProtocolException;
import app.format2.AddressUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ChallengeActivity extends AppCompatActivity {
    /**
     * Set by showProgress and cleared by ChallengeHandler once a background request ends. While it
     * is showing, checkTimeout does nothing, so a request in flight is not cut off by a timeout
     * cancel.
     */
    public LoadingDialog progressDialog;
    /**
     * onPause shows its toast only while this is true. submitChallenge and cancelChallenge set it
     * false before finishing, so leaving the screen through those paths shows no toast.
     */
    public boolean toastEnabled = true;
    /**
     * Created once by startTimer. Because of the null check there, later calls to startTimer are
     * no-ops. It is cancelled by checkTimeout and by onDestroy.
     */
    public Timer countdownTimer = null;
    /**
     * A system property whose key comes from decodeText. replaceNewlines and the info label
     * substitute it for each literal two-character backslash-n sequence.
     */
    public static final String newline = System.getProperty(AddressUtils.decodeText(378, 14, 2));
    /**
     * Static, so fetched images are kept across activity instances. The same map is handed to
     * every ImageLoadTask.
     */
    public static final Map<String, Bitmap> imageCache = new HashMap();
    /**
     * -2 is WRAP_CONTENT for both width and height. This one params object is shared by the radio
     * group, its radio buttons and the check boxes.
     */
    public static LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -2);
    /**
     * Handler's no-argument constructor binds to the looper of the thread that constructs the
     * activity. Background threads post to it to close the dialog there.
     */
    public final Handler handler = new ChallengeHandler(this);
    /**
     * Each radio button gets id baseId plus its option index, so the third option is 5002. A
     * checked id minus 5000 gives the index into keys and labels.
     */
    public static int baseId = 5000;
    // Option keys and labels of a single- or multi-select challenge, in order
    public final List<String> keys = new ArrayList<>();
    public final List<String> labels = new ArrayList<>();

    // Takes the options (key to label, in order) of the current challenge.
    public void i0(Map<String, String> options) {
        // Both lists are cleared first, so a second call replaces the earlier options instead of
        // appending to them. A null map leaves both lists empty, and k0 then returns null.
        keys.clear();
        labels.clear();
        if (options != null) {
            // Each entry adds to both lists, which keeps key i paired with label i. The order is
            // whatever the map's iteration order is.
            for (Map.Entry<String, String> option : options.entrySet()) {
                keys.add(option.getKey());
                labels.add(option.getValue());
            }
        }
    }

    // The option labels, or null when there are none.
    public String[] k0() {
        // The null result for no options makes buildChallengeView throw for select challenges.
        // toArray sizes the result array itself.
        return labels.isEmpty() ? null : labels.toArray(new String[0]);
    }

    /**
     * Static nested class holding only a weak reference, so queued messages do not keep a finished
     * activity in memory. Every message, whatever its contents, is treated as a request to close
     * the progress dialog.
     */
    public static class ChallengeHandler extends Handler {
        public WeakReference<ChallengeActivity> activityRef;

        public ChallengeHandler(ChallengeActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.activityRef != null) {
                ChallengeActivity activity = (ChallengeActivity) this.activityRef.get();
                if (activity != null && activity.progressDialog != null) {
                    if (activity.progressDialog.isShowing()) {
                        try {
                            // Any exception from dismiss is swallowed. The field is cleared below
                            // either way.
                            activity.progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }

                    // Cleared even when the dialog was not showing, so a stale dialog is never
                    // tested again by checkTimeout.
                    activity.progressDialog = null;
                }

            }
        }
    }

    /**
     * Runs the first check after getTimeout() seconds and then once every second. For example, a
     * timeout of 300 gives a first run at 300000 ms. The task runs on the Timer's own thread,
     * which is why checkTimeout hands UI work to runOnUiThread.
     */
    public void startTimer(final AppCompatActivity activity, final ProtocolSession session) {
        if (this.countdownTimer == null) {
            this.countdownTimer = new Timer();
            long delay = ((long) session.getTimeout()) * 1000;
            this.countdownTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ChallengeActivity.this.checkTimeout(activity, session);
                }
            }, delay, 1000);
        }
    }

    /**
     * Static forwarder to checkTimeout.
     */
    public static void runTimeoutCheck(ChallengeActivity challengeActivity, AppCompatActivity activity, ProtocolSession session) {
        challengeActivity.checkTimeout(activity, session);
    }

    public final void checkTimeout(final AppCompatActivity activity, ProtocolSession session) {
        // Acts only when no request is in flight (no dialog showing) and the session reports a
        // timeout of zero or less. It then logs at level 1 under the primary tag, cancels the
        // challenge on the UI thread and stops the timer.
        if ((this.progressDialog == null || !this.progressDialog.isShowing()) && session.getTimeout() <= 0) {
            SecurityCore core = SecurityCore.INSTANCE;
            String message = AddressUtils.decodeText(263, 54, 20);
            ProtocolSession currentSession = core.session;
            if (currentSession != null) {
                currentSession.log(1, message, SecurityCore.TAG_PRIMARY);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChallengeActivity.this.cancelChallenge(activity);
                }
            });
            // The timer is cancelled but the field is left non-null, so a later startTimer call
            // will not schedule it again.
            if (this.countdownTimer != null) {
                this.countdownTimer.cancel();
            }
        }

    }

    public void bindCancelButton(final AppCompatActivity activity) {
        // The cancel button comes from a static getter on the toolbar layout, not from this
        // activity's views.
        SDKToolbarLayout.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChallengeActivity.this.cancelChallenge(activity);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ProtocolSession session = SecurityCore.INSTANCE.getSession();
        // Resuming when the session timeout is already zero or less cancels the challenge at once.
        this.checkTimeout(this, session);
    }

    @Override
    public void onPause() {
        // The string comes from SecurityCore's context resources, but the toast is shown on this
        // activity. Nothing is shown when the string is empty. Duration 1 is Toast.LENGTH_LONG.
        if (this.toastEnabled && SecurityCore.INSTANCE.context != null) {
            String timeout = SecurityCore.INSTANCE.context.getResources().getString(j_2.a);
            if (timeout.length() > 0) {
                Toast.makeText(this, timeout, 1).show();
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back navigation takes the same path as the toolbar cancel button instead of just closing
        // the screen.
        this.cancelChallenge(this);
    }

    @Override
    public void onDestroy() {
        // Stops and drops the timer so its thread no longer runs checks against a destroyed
        // activity.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        super.onDestroy();
    }

    /**
     * Builds the screen only for non-HTML types; for HTML it returns without touching the
     * activity. Every exception, including failed listener casts and missing options, is caught at
     * the bottom and sent to the logger's onError, which can leave the screen partly built. The
     * passed listener becomes the submit button's click handler.
     */
    public void buildChallengeView(final AppCompatActivity activity, final Context context, View.OnClickListener button) {
        try {
            SecurityCore core = SecurityCore.INSTANCE;
            final ProtocolSession session = core.getSession();
            ChallengeType challengeType = app.device.info.ChallengeHandler.getChallengeType();
            if (challengeType != ChallengeType.HTML) {
                // Created on first use and stored back on SecurityCore, so later screens share the
                // same customization object.
                if (core.customization == null) {
                    core.customization = new f_2();
                }

                final f_2 logoId = core.customization;
                ItemDetails status = logoId.d();
                // Keep the challenge screen out of screenshots.
                activity.getWindow().setFlags(8192, 8192);
                // setContentView must come before every findViewById below. Toolbar styling and
                // the cancel binding follow it so their views exist.
                activity.setContentView(i_2.b);
                AddressUtils.applyToolbarStyle(activity.getWindow(), activity.getIntent());
                this.bindCancelButton(activity);
                String view = logoId.a();
                // The background color is applied only when the string parses; otherwise the
                // layout's own color stays.
                if (view != null) {
                    Integer codeElement = AddressUtils.parseColorOrNull(view);
                    if (codeElement != null) {
                        activity.findViewById(h_2.e).setBackgroundColor(codeElement);
                    }
                }

                String whySequenceView = session.getDeviceId();
                ImageView whyTextView = (ImageView) activity.findViewById(h_2.q);
                // Each image view is loaded asynchronously from the session string beside it. An
                // empty string skips loading and leaves the view as laid out.
                if (whySequenceView.length() > 0) {
                    (new ImageLoadTask(whyTextView, imageCache)).execute(new String[]{whySequenceView});
                }

                String expandableInfoView = session.getAndroidId();
                ImageView expandableInfoTextView = (ImageView) activity.findViewById(h_2.o);
                if (expandableInfoView.length() > 0) {
                    (new ImageLoadTask(expandableInfoTextView, imageCache)).execute(new String[]{expandableInfoView});
                }

                LinearLayout contentLayout = (LinearLayout) activity.findViewById(h_2.d);
                TextView textView = (TextView) contentLayout.findViewById(h_2.k);
                // Every content read in this method falls back to an empty string when
                // session.client is null, so the views stay blank instead of throwing.
                textView.setText(session.client == null ? "" : session.client.content.headerText.text());
                AddressUtils.styleTextView(textView, AddressUtils.getStringValue(status, f_2.b.INFO_HEADER), status.getLabel(f_2.b.INFO_HEADER), AddressUtils.getHeaderValue(status, f_2.b.INFO_HEADER), AddressUtils.getIntValue(status, f_2.b.INFO_HEADER), status.getIndex(), status.getRange(f_2.b.INFO_HEADER));
                LinearLayout infoLayout = (LinearLayout) activity.findViewById(h_2.n);
                TextView infoTextView = (TextView) infoLayout.findViewById(h_2.m);
                String infoText = session.client == null ? "" : session.client.content.infoText.text();
                infoTextView.setText(replaceNewlines(infoText));
                AddressUtils.styleLabel(status, infoTextView, f_2.b.INFO_TEXT);
                // The logo view is removed unless logoFlag is exactly "Y". The comparison is
                // case-sensitive.
                if (!(session.client == null ? "" : session.client.content.logoFlag.text()).equals("Y")) {
                    ImageView logoView = (ImageView) activity.findViewById(h_2.w);
                    infoLayout.removeView(logoView);
                }

                TextView infoLabelView = (TextView) contentLayout.findViewById(h_2.l);
                String infoLabel = session.client == null ? "" : session.client.content.infoLabel.text();
                // A null or empty label removes its view entirely, so no blank row is left in the
                // layout.
                if (infoLabel != null && infoLabel.length() != 0) {
                    infoLabel = infoLabel.replace("\\n", newline);
                    infoLabelView.setText(infoLabel);
                    AddressUtils.styleLabel(status, infoLabelView, f_2.b.INFO_LABEL);
                } else {
                    contentLayout.removeView(infoLabelView);
                }

                LinearLayout challengeLayout = (LinearLayout) activity.findViewById(h_2.c);
                // TEXT gets a single-line field with a left padding of 20 px, keeping the other
                // paddings. The width is -1 (MATCH_PARENT) and the height is wrap content.
                if (challengeType == ChallengeType.TEXT) {
                    EditText sequenceView = new EditText(context);
                    sequenceView.setText("");
                    sequenceView.setMaxLines(1);
                    sequenceView.setSingleLine();
                    sequenceView.setPadding(20, sequenceView.getPaddingTop(), sequenceView.getPaddingRight(), sequenceView.getPaddingBottom());
                    Drawable bg = ContextCompat.getDrawable(context, g_2.a);
                    sequenceView.setBackground(bg);
                    sequenceView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    AddressUtils.styleEditText(logoId.e(), sequenceView);
                    challengeLayout.addView(sequenceView);
                } else {
                    String challenge;
                    if (challengeType == ChallengeType.SINGLE_SELECT) {
                        // The given activity must implement this listener; otherwise the cast
                        // throws, and the outer catch logs it. i0 loads the options and k0 returns
                        // their labels.
                        ClientSingleSelectorChallengeListener values = (ClientSingleSelectorChallengeListener) activity;
                        values.i0(session.client == null ? null : session.client.getSelection());
                        String[] options = values.k0();
                        if (options == null) {
                            throw new RuntimeException(AddressUtils.decodeText(0, 55, 78));
                        }

                        // The radio group allows only one choice at a time. Buttons are added in
                        // label order with ids from baseId.
                        RadioGroup radioGroup = new RadioGroup(context);
                        radioGroup.setLayoutParams(wrapParams);
                        Integer listColor = AddressUtils.parseColorOrNull(status.getLabel(f_2.b.SELECTION_LIST));
                        if (listColor != null) {
                            challengeLayout.setBackgroundColor(listColor);
                        }

                        for (int index = 0; index < options.length; ++index) {
                            challenge = options[index];
                            RadioButton radioButton = new RadioButton(context);
                            radioButton.setLayoutParams(wrapParams);
                            radioButton.setText(challenge);
                            radioButton.setId(baseId + index);
                            AddressUtils.styleLabel(status, radioButton, f_2.b.SELECTION_LIST);
                            radioGroup.addView(radioButton);
                        }

                        challengeLayout.addView(radioGroup);
                    } else if (challengeType == ChallengeType.MULTI_SELECT) {
                        ClientMultiSelectChallengeListener multiListener = (ClientMultiSelectChallengeListener) activity;
                        multiListener.i0(session.client == null ? null : session.client.getSelection());
                        String[] options = multiListener.k0();
                        if (options == null) {
                            throw new RuntimeException(AddressUtils.decodeText(55, 55, 33));
                        }

                        // Check boxes are added straight to challengeLayout with no group, so any
                        // number of them can be checked.
                        CheckBox[] checkBoxes = new CheckBox[options.length];

                        for (int index = 0; index < options.length; ++index) {
                            checkBoxes[index] = new CheckBox(context);
                            checkBoxes[index].setLayoutParams(wrapParams);
                            checkBoxes[index].setText(options[index]);
                            AddressUtils.styleLabel(status, checkBoxes[index], f_2.b.SELECTION_LIST);
                            challengeLayout.addView(checkBoxes[index]);
                        }

                        Integer listColor = AddressUtils.parseColorOrNull(status.getLabel(f_2.b.SELECTION_LIST));
                        if (listColor != null) {
                            challengeLayout.setBackgroundColor(listColor);
                        }
                    } else if (challengeType == ChallengeType.OOB && ((ClientOutOfBandChallengeListener) activity).i0() && session.getHost().length() > 0) {
                        infoTextView.setText(replaceNewlines(session.getHost()));
                        // The logo may already have been removed by the logoFlag test above, hence
                        // the null check before removing it.
                        if (infoLayout.findViewById(h_2.w) != null) {
                            ImageView logoView = (ImageView) activity.findViewById(h_2.w);
                            infoLayout.removeView(logoView);
                        }
                    }
                }

                Button submitButton = (Button) contentLayout.findViewById(h_2.t);
                String buttonText;
                com.alrovan.ipworks3ds.sdk.model.a buttonStyle;
                // OOB labels the main button with continueText and CONTINUE styling. Every other
                // type uses submitText and SUBMIT styling.
                if (challengeType == ChallengeType.OOB) {
                    buttonText = session.client == null ? "" : session.client.content.continueText.text();
                    submitButton.setText(buttonText);
                    buttonStyle = logoId.b(f_2.a.CONTINUE);
                } else {
                    buttonText = session.client == null ? "" : session.client.content.submitText.text();
                    submitButton.setText(buttonText);
                    buttonStyle = logoId.b(f_2.a.SUBMIT);
                }

                AddressUtils.styleButton(buttonStyle, submitButton);
                submitButton.setOnClickListener(button);
                Button resendButton = (Button) contentLayout.findViewById(h_2.r);
                String resendText = session.client == null ? "" : session.client.content.resendText.text();
                // The resend button is kept only for TEXT challenges with non-empty resend text;
                // otherwise it is removed from the button row. In landscape (width greater than
                // height), 20 px is added to the resend button's left margin and to the submit
                // button's right margin.
                if (challengeType == ChallengeType.TEXT && resendText.length() > 0) {
                    resendButton.setText(resendText);
                    Display display = this.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    boolean landscape = size.x > size.y;
                    if (landscape) {
                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) resendButton.getLayoutParams();
                        margins.leftMargin += 20;
                        margins = (ViewGroup.MarginLayoutParams) submitButton.getLayoutParams();
                        margins.rightMargin += 20;
                    }
                } else {
                    LinearLayout buttonLayout = (LinearLayout) activity.findViewById(h_2.f);
                    buttonLayout.removeView(resendButton);
                }

                resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChallengeActivity.this.resend(activity);
                    }
                });
                AddressUtils.styleButton(logoId.b(f_2.a.RESEND), resendButton);
                CheckBox whitelistBox = (CheckBox) contentLayout.findViewById(h_2.a);
                // The whitelist box shows only when getStatus is non-empty. Toggling it forwards
                // the checked state to the client. A ProtocolException is only printed, and the
                // box keeps its new state.
                String whitelistText = session.getStatus();
                if (whitelistText.length() > 0) {
                    whitelistBox.setText(whitelistText);
                    whitelistBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                if (session.client != null) {
                                    session.client.setWhitelisted(isChecked);
                                }
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    AddressUtils.styleLabel(status, whitelistBox, f_2.b.WHITELIST);
                } else {
                    contentLayout.removeView(whitelistBox);
                }

                LinearLayout infoSection = (LinearLayout) activity.findViewById(h_2.z);
                final TextView whyInfoView = (TextView) infoSection.findViewById(h_2.y);
                final TextView whyInfoTextView = (TextView) infoSection.findViewById(h_2.A);
                // Passed to setDrawableAt: 1 puts the arrow icon on the left, 0 on the right, and
                // any other value shows no icon.
                final int alignment = logoId.c();
                final Drawable collapsedIcon = context.getResources().getDrawable(g_2.b);
                final Drawable expandedIcon = context.getResources().getDrawable(g_2.c);
                // If a drawable is not a bitmap, it falls back to 30x30 bounds. Bounds must be set
                // because setCompoundDrawables draws using the drawable's bounds, not its
                // intrinsic size.
                int collapsedWidth = 30;
                int collapsedHeight = 30;
                if (collapsedIcon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) collapsedIcon).getBitmap();
                    collapsedWidth = bitmap.getWidth();
                    collapsedHeight = bitmap.getHeight();
                }

                int expandedWidth = 30;
                int expandedHeight = 30;
                if (expandedIcon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) expandedIcon).getBitmap();
                    expandedWidth = bitmap.getWidth();
                    expandedHeight = bitmap.getHeight();
                }

                collapsedIcon.setBounds(0, 0, collapsedWidth, collapsedHeight);
                expandedIcon.setBounds(0, 0, expandedWidth, expandedHeight);
                // The header toggles its body between 0 (VISIBLE) with the expanded icon and 8
                // (GONE) with the collapsed icon. The body starts GONE. A body in any other state,
                // such as INVISIBLE, does not react to clicks.
                if (session.getVersion().length() > 0) {
                    this.setDrawableAt(whyInfoView, collapsedIcon, alignment);
                    whyInfoView.setText(session.getVersion());
                    whyInfoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int visibility = whyInfoTextView.getVisibility();
                            if (visibility == 0) {
                                ChallengeActivity.applyCompoundDrawable(ChallengeActivity.this, whyInfoView, collapsedIcon, alignment);
                                whyInfoTextView.setVisibility(8);
                            } else if (whyInfoTextView.getVisibility() == 8) {
                                ChallengeActivity.applyCompoundDrawable(ChallengeActivity.this, whyInfoView, expandedIcon, alignment);
                                whyInfoTextView.setVisibility(0);
                            }

                        }
                    });
                    String whyText = session.client == null ? "" : session.client.content.whyText.text();
                    whyInfoTextView.setText(replaceNewlines(whyText));
                    whyInfoTextView.setVisibility(8);
                } else {
                    infoSection.removeView(whyInfoView);
                    infoSection.removeView(whyInfoTextView);
                }

                final TextView expandableView = (TextView) infoSection.findViewById(h_2.h);
                final TextView expandableTextView = (TextView) infoSection.findViewById(h_2.i);
                // Same toggle as the why section. Gravity 16 (CENTER_VERTICAL) and 20 px icon
                // padding are applied to both headers, but only when this section is shown.
                if (session.getError().length() > 0) {
                    this.setDrawableAt(expandableView, collapsedIcon, alignment);
                    expandableView.setText(session.getError());
                    expandableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int visibility = expandableTextView.getVisibility();
                            if (visibility == 0) {
                                ChallengeActivity.applyCompoundDrawable(ChallengeActivity.this, expandableView, collapsedIcon, alignment);
                                expandableTextView.setVisibility(8);
                            } else if (expandableTextView.getVisibility() == 8) {
                                ChallengeActivity.applyCompoundDrawable(ChallengeActivity.this, expandableView, expandedIcon, alignment);
                                expandableTextView.setVisibility(0);
                            }

                        }
                    });
                    String expandableText = session.client == null ? "" : session.client.content.expandableText.text();
                    expandableTextView.setText(replaceNewlines(expandableText));
                    expandableTextView.setVisibility(8);
                    whyInfoView.setGravity(16);
                    expandableView.setGravity(16);
                    whyInfoView.setCompoundDrawablePadding(20);
                    expandableView.setCompoundDrawablePadding(20);
                } else {
                    infoSection.removeView(expandableView);
                    infoSection.removeView(expandableTextView);
                }

                // Styling runs whether or not the views were removed above, because the references
                // are still valid objects.
                AddressUtils.styleLabel(status, whyInfoView, f_2.b.WHY_INFO);
                AddressUtils.styleLabel(status, whyInfoTextView, f_2.b.WHY_INFO_TEXT);
                AddressUtils.styleLabel(status, expandableView, f_2.b.EXPANDABLE_INFO);
                AddressUtils.styleLabel(status, expandableTextView, f_2.b.EXPANDABLE_INFO_TEXT);
                // Mode 2 is SOFT_INPUT_STATE_HIDDEN, so the keyboard does not open on entry even
                // for a text field.
                activity.getWindow().setSoftInputMode(2);
                // The timeout timer starts only after a build that completed without throwing.
                this.startTimer(activity, session);
                return;
            }
        } catch (Exception ex) {
            SecurityCore.INSTANCE.getLogger().onError(new ErrorDetails(AddressUtils.decodeText(110, 4, 51), AddressUtils.stackTraceToString(ex)));
        }

    }

    public final void setDrawableAt(TextView textView, Drawable drawable, int orientation) {
        // Orientation 1 sets the start (left) slot and 0 sets the end (right) slot. Any other
        // value clears all four slots.
        if (orientation == 1) {
            textView.setCompoundDrawables(drawable, (Drawable) null, (Drawable) null, (Drawable) null);
        } else if (orientation == 0) {
            textView.setCompoundDrawables((Drawable) null, (Drawable) null, drawable, (Drawable) null);
        } else {
            textView.setCompoundDrawables((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
        }

    }

    /**
     * Static forwarder used by the expand/collapse click listeners.
     */
    public static void applyCompoundDrawable(ChallengeActivity challengeActivity, TextView textView, Drawable drawable, int orientation) {
        challengeActivity.setDrawableAt(textView, drawable, orientation);
    }

    public final void showProgress(AppCompatActivity handle) {
        // A new dialog is stored on each call, so checkTimeout can see a request in flight and
        // ChallengeHandler can close it.
        LoadingDialog progressDialog = new LoadingDialog(handle);
        progressDialog.setDelay(1);
        this.progressDialog = progressDialog;
        this.progressDialog.show();
    }

    public static String replaceNewlines(String text) {
        // For example, "a\\nb" becomes "a", the property value, then "b". The text must not be
        // null.
        return text.replace("\\n", newline);
    }

    public void submit(String response, AppCompatActivity activity) {
        // Submit passes the entered response with resend false.
        this.submitChallenge(response, activity, false);
    }

    public void resend(AppCompatActivity activity) {
        // Resend passes a null response and sets the resend flag. The response is not read on that
        // path.
        this.submitChallenge((String) null, activity, true);
    }

    public static void notifyHandler(ChallengeActivity activity) {
        // The message contents are ignored; ChallengeHandler only closes the progress dialog.
        activity.handler.sendEmptyMessage(0);
    }

    /**
     * Called on background threads. Returns true when there is no client or validation passes. On
     * a ProtocolException it logs the error, closes the dialog through the handler, and returns
     * false, reporting to the logger when one exists.
     */
    public static boolean submitRequest(Handler handler) {
        ProtocolSession session = SecurityCore.INSTANCE.getSession();

        try {
            if (session.client != null) {
                session.client.validate();
            }

            return true;
        } catch (ProtocolException ex) {
            SecurityCore.INSTANCE.logError(AddressUtils.stackTraceToString(ex));
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }

            CallbackForwarder logger = SecurityCore.INSTANCE.getLogger();
            if (logger == null) {
                return false;
            }

            // Codes above 1000 read an attempt count from the session. If the value fails to parse
            // or the read throws, it counts as 1. A count of zero or less together with code 1402
            // goes to onBlocked. Codes of 1000 or less go to onError.
            if (ex.code > 1000) {
                int attempt;
                try {
                    attempt = Integer.parseInt(session.execute(AddressUtils.decodeText(317, 22, 37)));
                } catch (ProtocolException ignored) {
                    attempt = 1;
                } catch (NumberFormatException ignored) {
                    attempt = 1;
                }

                if (attempt <= 0 && ex.code == 1402) {
                    logger.onBlocked();
                } else {
                    String errorCode = "";
                    String errorMessage = "";
                    String errorDetail = "";

                    try {
                        errorCode = session.execute(AddressUtils.decodeText(339, 9, 15));
                        errorMessage = session.execute(AddressUtils.decodeText(348, 16, 17));
                        errorDetail = session.execute(AddressUtils.decodeText(364, 11, 107));
                    } catch (ProtocolException ignored) {
                    }

                    // When the session provides no error code, the numeric exception code is used
                    // instead, and the stack trace is appended to the detail. For example, code
                    // 1201 becomes "1201".
                    if (errorCode.length() == 0) {
                        errorCode = "" + ex.code;
                        errorDetail = errorDetail + AddressUtils.stackTraceToString(ex);
                    }

                    InfoRecord info = new InfoRecord(session.getSessionKey(), errorCode, errorMessage, errorDetail);
                    logger.onChallenge(new ChallengeEvent(session.getSessionKey(), info));
                }
            } else {
                logger.onError(new ErrorDetails(ex));
            }

            return false;
        }
    }

    /**
     * On the calling thread it blocks the leaving toast, disables the buttons, shows the dialog
     * and calls IntegrityGuard.applyChecks with 4 and then 1. Network work then runs on a new
     * thread.
     */
    public void submitChallenge(final String response, final AppCompatActivity activity, final boolean resend) {
        final ProtocolSession session = SecurityCore.INSTANCE.getSession();
        this.toastEnabled = false;
        this.disableButtons(activity);
        this.showProgress(activity);
        IntegrityGuard.applyChecks(4);
        IntegrityGuard.applyChecks(1);
        (new Thread() {
            @Override
            public void run() {
                try {
                    // The type is read on the worker thread. OOB only enables the session, resend
                    // runs a session command, and other types pass the response to the client.
                    boolean ex = ChallengeType.OOB == app.device.info.ChallengeHandler.getChallengeType();

                    try {
                        if (ex) {
                            session.setEnabled(true);
                        } else if (resend) {
                            session.execute(AddressUtils.decodeText(114, 21, 7));
                        } else {
                            if (session.client != null) {
                                session.client.setInput(response);
                            }

                        }
                    } catch (ProtocolException e) {
                        // A failed first step closes the dialog but leaves the activity open. The
                        // buttons disabled above stay disabled.
                        SecurityCore.INSTANCE.reportException(e);
                        ChallengeActivity.notifyHandler(ChallengeActivity.this);
                        return;
                    }

                    boolean requestSuccess;

                    try {
                        requestSuccess = ChallengeActivity.submitRequest(ChallengeActivity.this.handler);
                        // A failed request finishes the screen. The finally block still runs
                        // first, so a resend runs its follow-up command and the session is
                        // disabled in every case.
                        if (!requestSuccess) {
                            activity.finish();
                        }
                    } finally {
                        if (resend) {
                            try {
                                session.execute(AddressUtils.decodeText(135, 20, 63));
                            } catch (Exception ignored) {
                            }
                        }

                        session.setEnabled(false);
                    }

                    if (!requestSuccess) {
                        return;
                    }

                    ChallengeActivity.notifyHandler(ChallengeActivity.this);

                    // With no client, or when the content says to skip the challenge, the result
                    // text is reported straight to the logger. Otherwise the next challenge screen
                    // is started with request code 1, marked by a boolean extra for OOB.
                    if (session.client == null || session.client.content.skipChallenge) {
                        ChallengeActivity.this.reportResult(session.getSessionKey(), session.client == null ? "" : session.client.content.resultText.text());
                    } else {
                        Intent intent = AddressUtils.createChallengeIntent(activity);
                        if (ex) {
                            intent.putExtra(AddressUtils.decodeText(155, 21, 17), true);
                        }

                        activity.startActivityForResult(intent, 1);
                    }

                    // This screen finishes after handing off, so it does not stay behind the next
                    // one.
                    activity.finish();
                } catch (Exception e) {
                    // An unexpected exception on the worker thread goes to the logger's onError
                    // and does not finish the activity.
                    SecurityCore.INSTANCE.getLogger().onError(new ErrorDetails(AddressUtils.decodeText(176, 4, 62), AddressUtils.stackTraceToString(e)));
                }
            }
        }).start();
    }

    public void reportResult(String id, String result) {
        // Forwards the session key and result text to the logger's onResult.
        SecurityCore.INSTANCE.getLogger().onResult(new NamedValue(id, result));
    }

    /**
     * Shows the dialog, then runs a session command and submitRequest on a new thread. The finally
     * block closes the dialog and finishes the activity on every path, including the early return
     * after a failed command.
     */
    public void cancelChallenge(final AppCompatActivity act) {
        this.toastEnabled = false;
        this.showProgress(act);
        (new Thread() {
            @Override
            public void run() {
                try {
                    SecurityCore core = SecurityCore.INSTANCE;
                    ProtocolSession session = core.getSession();

                    try {
                        session.execute(AddressUtils.decodeText(180, 33, 56));
                    } catch (ProtocolException e) {
                        SecurityCore.INSTANCE.reportException(e);
                        return;
                    }

                    // A failed request only logs an info line, because submitRequest has already
                    // reported the error to the logger. Success calls onSuccess.
                    boolean triggered = ChallengeActivity.submitRequest(ChallengeActivity.this.handler);
                    if (!triggered) {
                        core.logInfo(AddressUtils.decodeText(213, 50, 15));
                    } else {
                        core.getLogger().onSuccess();
                    }
                } finally {
                    ChallengeActivity.notifyHandler(ChallengeActivity.this);
                    act.finish();
                }

            }
        }).start();
    }

    /**
     * Every lookup is null-checked because views may have been removed or never laid out. The
     * resend button (h_2.r) is disabled only for TEXT challenges, which is the only type that can
     * keep it.
     */
    public void disableButtons(AppCompatActivity activity) {
        LinearLayout fieldContainer = (LinearLayout) activity.findViewById(h_2.d);
        if (fieldContainer != null) {
            Button submitButton = (Button) fieldContainer.findViewById(h_2.t);
            if (submitButton != null) {
                submitButton.setEnabled(false);
                submitButton.setClickable(false);
            }

            if (ChallengeType.TEXT == app.device.info.ChallengeHandler.getChallengeType()) {
                Button dismissButton = (Button) fieldContainer.findViewById(h_2.r);
                if (dismissButton != null) {
                    dismissButton.setEnabled(false);
                    dismissButton.setClickable(false);
                }

            }
        }
    }
}
