/*
 * Detail screen for one record. It takes a ServerSettings object from the saved state or the
 * launching Intent, then on every resume finds its views again and fills them with the record's
 * date, the caller's number and any matching contact. Numbers that are empty or are one of the
 * markers unknown, publictel or restrictednumber get a labelled placeholder, and the dial, SMS and
 * contact buttons are disabled. Other numbers are looked up in ContactInfoCache. onCreate must set
 * selection before onResume calls updateViews, and the button handler reads the same selection.
 */
package jp.norvemex.mb.amcn.activity;

import app.settings.AudioRouteSettings;

import app.contact.ContactIntentUtil;
import app.contact.ContactInfo;
import app.contact.ContactInfoCache;
import app.contact.ContactPhotoUtil;
import app.model.ServerSettings;
import app.telephony.ui.AppUtils;
import app.util.PhotoResizeUtil;
import app.util.TimeFormat;

import app.log.Logger;
import app.log.LoggerFactory;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import jp.norvemex.mb.amcn.R;

public class DetailedScreen extends BaseActivity {
    public static Logger logger = LoggerFactory.getLogger(DetailedScreen.class, "DetailedScreen");

    /**
     * The record shown by this screen; it is set in onCreate, and a clone of it is put into the
     * saved state so it survives recreation.
     */
    private ServerSettings selection;

    private ImageView photoView;

    private TextView nameView;
    private TextView numberView;
    private Button dialButton;
    private Button smsButton;
    private Button contactButton;

    /**
     * onResume calls this, so the view fields stay null until the first resume; showContact and
     * showUnknown depend on those fields being set here first.
     */
    private void updateViews() {
        photoView = (ImageView)findViewById(R.id.detailed_contact_photo);

        nameView = (TextView)findViewById(R.id.detailed_name);
        numberView = (TextView)findViewById(R.id.detailed_number);

        TextView startDateView = (TextView)findViewById(R.id.detailed_start_date);

        dialButton = (Button)findViewById(R.id.detailed_dial_btn);
        smsButton = (Button)findViewById(R.id.detailed_sms_btn);
        contactButton = (Button)findViewById(R.id.detailed_contact_btn);

        // The date and the time both come from the same record date and are joined by a space.
        startDateView.setText(TimeFormat.formatDate(selection.getRecordDate()) + " " + TimeFormat.formatTime(selection.getRecordDate()));
        String number = selection.getPhoneNumberFrom();
        // Null or empty numbers become the unknown marker so they take the placeholder path; for
        // example "" becomes "unknown" and is shown with the unknown label.
        if (TextUtils.isEmpty(number)) {
            number = "unknown";
        }
        if ("unknown".equals(number) ||
                "publictel".equals(number) ||
                "restrictednumber".equals(number)) {
            showUnknown(number);
        } else {
            showContact(number);
        }
    }
    /**
     * Handles the three detail buttons by view id; dial and SMS pass the raw number from the
     * record, not the text that is shown.
     */
    public void onClick(View v) {
        AppUtils util = AppUtils.getInstance();
        switch (v.getId()) {
            case R.id.detailed_dial_btn:
                logger.debug("Click dial");
                util.dialPhone(getApplicationContext(), selection.getPhoneNumberFrom());
                break;

            case R.id.detailed_sms_btn:
                logger.debug("Click sms");
                util.sendSms(getApplicationContext(), selection.getPhoneNumberFrom());
                break;

            case R.id.detailed_contact_btn:
                String number = selection.getPhoneNumberFrom();
                // The cache lookup picks the action: with no match, an insert intent is built from
                // the number; with a match, the existing contact is opened.
                ContactInfo info = ContactInfoCache.getInstance().getContact(getApplicationContext(), number);
                if (info == null) {
                    Intent intentInsert = ContactIntentUtil.getInsertIntent(number);
                    intentInsert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentInsert);
                } else {
                    Intent intentView = ContactIntentUtil.getViewIntent(DetailedScreen.this, number);
                    intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentView);
                }
                break;
        }
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate START");

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.detailed_screen);
        // The hardware volume keys control either the voice-call stream or the music stream,
        // following the audio route setting.
        if (AudioRouteSettings.getInstance().isVoiceCallStream()) {
            logger.debug("onCreate : STREAM_VOICE_CALL");
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } else {
            logger.debug("onCreate : STREAM_MUSIC");
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Get data from the saved state or the Intent
        Serializable data;
        // A restored state comes before the Intent, so after recreation the clone saved in
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            data = savedInstanceState.getSerializable("detailData");
        } else {
            Intent intent = getIntent();
            data = intent.getSerializableExtra("selectionData");
        }
        // A missing payload, or one that is not a ServerSettings, finishes the screen at once, so
        // it is never shown with a null selection.
        if (data == null) {
            finish();
            return;
        }
        if (data instanceof  ServerSettings) {
            selection = (ServerSettings) data;
            ContactInfoCache.getInstance().clear();
        } else {
            finish();
            return;
        }
        logger.debug("onCreate END");
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy START");
        // photoView is still null if the screen finished in onCreate before any resume; otherwise
        // the bitmap is detached from the view.
        if (photoView != null) {
            photoView.setImageBitmap(null);
        }
        super.onDestroy();
        logger.debug("onDestroy END");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action-bar home item is handled, by closing the screen; false is returned for
        // every item, home included.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return false;
    }

    /**
     * Called every time when the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("onResume START");

        // Clearing the cache before updateViews makes each return to the foreground look the
        // contact up again, for example after one was added through the contact button.
        ContactInfoCache.getInstance().clear();

        updateViews();
        logger.debug("onResume END");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // If cloning fails the error is only logged and nothing is stored; a later recreation
            // then finds a bundle without detailData, so data is null and the screen finishes.
            outState.putSerializable("detailData", selection.clone());
        } catch (CloneNotSupportedException e) {
            logger.error(e.toString());
        }
    }

    /**
     * Fills the views for a real number: the number is shown as it is, and the name, the contact
     * button label and the photo depend on whether ContactInfoCache finds a contact.
     */
    public void showContact(String callerNumber) {
        ContactInfo info = ContactInfoCache.getInstance().getContact(getApplicationContext(), callerNumber);
        AppUtils util = AppUtils.getInstance();
        numberView.setText(callerNumber);
        if (info != null) {
            nameView.setText(info.getDisplayName());
            contactButton.setText(R.string.show_contact);
            // A stored photo is loaded only when the contact has a photo id; if that id is empty
            // or loading returns null, the default contact icon is used instead.
            if (!TextUtils.isEmpty(info.getPhotoId())) {
                Bitmap bitmap = ContactPhotoUtil.loadPhoto(getContentResolver(), info);
                if (bitmap != null) {
                    // Every branch scales its bitmap to 84 by 84 before rounding, so the stored
                    // photo and the default icon appear at the same size.
                    Bitmap sResizeBmp = PhotoResizeUtil.resizeBitmap(bitmap,
                            84.0F, 84.0F);
                    photoView.setImageDrawable(util.getRoundedBitmapDrawable(getApplicationContext(), sResizeBmp));
                } else {
                    Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.ico_list_contact_1);
                    Bitmap sResizeBmp = PhotoResizeUtil.resizeBitmap(bitmap1,
                            84.0F, 84.0F);
                    photoView.setImageDrawable(util.getRoundedBitmapDrawable(getApplicationContext(), sResizeBmp));
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_list_contact_1);
                Bitmap sResizeBmp = PhotoResizeUtil.resizeBitmap(bitmap,
                        84.0F, 84.0F);
                photoView.setImageDrawable(util.getRoundedBitmapDrawable(getApplicationContext(), sResizeBmp));
            }
        } else {
            // With no contact, the name shows the not-in-contacts text and the button is labelled
            // for adding, which matches the insert branch in onClick.
            nameView.setText(R.string.not_in_contacts);
            contactButton.setText(R.string.add_contact);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_list_contact_1);
            Bitmap sResizeBmp = PhotoResizeUtil.resizeBitmap(bitmap,
                    84.0F, 84.0F);
            photoView.setImageDrawable(util.getRoundedBitmapDrawable(getApplicationContext(), sResizeBmp));
        }
    }

    /**
     * Maps each marker to its localized label in parentheses; for example publictel shows as the
     * public telephone string in brackets. The number line is blanked and all three buttons are
     * disabled, since there is no usable number.
     */
    public void showUnknown(String callerNumber) {
        AppUtils util = AppUtils.getInstance();
        String number;
        if ("unknown".equals(callerNumber)) {
            number = getString(R.string.unknown);
        } else if ("publictel".equals(callerNumber)) {
            number = getString(R.string.public_telephone);
        } else if ("restrictednumber".equals(callerNumber)) {
            number = getString(R.string.restricted_number);
        } else {
            // updateViews calls this method only with one of the three markers, so this branch is
            // not reached from there.
            number = null;
        }
        number = "(" + number + ")";
        nameView.setText(number);
        numberView.setText("");
        dialButton.setEnabled(false);
        smsButton.setEnabled(false);
        contactButton.setEnabled(false);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ico_list_contact_1);
        Bitmap sResizeBmp = PhotoResizeUtil.resizeBitmap(bitmap,
                84.0F, 84.0F);
        photoView.setImageDrawable(util.getRoundedBitmapDrawable(getApplicationContext(), sResizeBmp));
    }

}
