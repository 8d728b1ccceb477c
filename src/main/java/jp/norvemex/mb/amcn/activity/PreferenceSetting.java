/*
 * Hosts the preference screen. onCreate sets the layout, turns on the action-bar up arrow, picks
 * the volume-key stream from the audio route setting and places a PreferenceSettingFragment in the
 * frame. The home item closes the activity.
 */
package jp.norvemex.mb.amcn.activity;

import app.settings.AudioRouteSettings;

import app.preferences.PreferenceSettingFragment;

import app.log.Logger;
import app.log.LoggerFactory;

import android.app.FragmentTransaction;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;

import jp.norvemex.mb.amcn.R;

/*
 * Preference configuration UI
 */
public class PreferenceSetting extends BaseActivity {

    public static Logger logger = LoggerFactory.getLogger(PreferenceSetting.class, "PreferenceSetting");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            logger.debug("START");
            setContentView(R.layout.setting);
            if (getActionBar() != null) {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            super.onCreate(savedInstanceState);
            if (AudioRouteSettings.getInstance().isVoiceCallStream()) {
                logger.debug("onCreate : STREAM_VOICE_CALL");
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            } else {
                logger.debug("onCreate : STREAM_MUSIC");
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            PreferenceSettingFragment prefFragment = new PreferenceSettingFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // replace swaps out any fragment already in the frame; savedInstanceState is not
            // checked, so a new fragment is committed on every onCreate, including recreation.
            transaction.replace(R.id.prefference_frame,prefFragment);
            transaction.commit();
        } finally {
            logger.debug("END");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("onOptionsItemSelected itemId:" + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true marks home as handled; any other item is passed to the
                // superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
