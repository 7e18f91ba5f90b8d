/*
 * Binds an Equalizer taken from the host's MediaPlayerConnection to three things: a column of
 * generated band sliders, a preset list and the toolbar toggle. onStart registers for connection
 * changes, and onServiceStateChanged builds the views once for each new Equalizer instance.
 * updateViews then copies the equalizer's state into the views. User actions flow the other way:
 * toggle and preset changes go through EqualizerManager, while a slider drag sets a band level
 * directly and saves it as the custom preset. updateViews and the slider and toggle callbacks
 * depend on buildViews having set mEqualizer, mBandBars and mToggle.
 */
package com.selnenix.cartunes.fragments;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.GenericActivity;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.utils.EqualizerManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the player's equalizer: the toolbar toggle turns it on and off, the list applies a preset
 * (the last item is the stored custom preset), and one slider per band edits the custom preset.
 */
public class EqualizerFragment extends Fragment implements MediaPlayerConnection.ServiceControllerListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * The equalizer the views were last built for. It is compared by identity, so a new instance
     * triggers a rebuild.
     */
    private Equalizer mEqualizer;
    private TextView mMessage;
    private LinearLayout mBands;
    private SeekBar[] mBandBars;
    private ListView mPresetList;
    private CompoundButton mToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        mMessage = (TextView) view.findViewById(R.id.equalizerMessage);
        mBands = (LinearLayout) view.findViewById(R.id.equalizerBands);
        mPresetList = (ListView) view.findViewById(R.id.equalizerPresets);
        mPresetList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host binds its connection after this, so the equalizer usually arrives in a later call.
        getServiceController().registerListener(this);
        onServiceStateChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters so that state changes after the fragment stops no longer reach its views.
        getServiceController().removeListener(this);
    }

    private MediaPlayerConnection getServiceController() {
        return ((MediaPlayerConnection.ServiceControllerHolder) getActivity()).getServiceController();
    }

    @Override
    public void onServiceStateChanged() {
        MediaPlayerConnection connection = getServiceController();
        Equalizer equalizer = connection.getEqualizer();
        // Track and progress changes land here too; the views are built once per equalizer.
        if (equalizer == null) {
            // A missing equalizer only counts as not found once the connection has an engine;
            // before that, the message is left unchanged.
            if (connection.getEngine() != null) {
                mMessage.setText(R.string.audiofx_not_found);
            }
        } else if (equalizer != mEqualizer) {
            mEqualizer = equalizer;
            buildViews();
        }
    }

    private void buildViews() {
        // SeekBar progress starts at 0, so each bar spans maxLevel - minLevel and a level is shown
        // as level - minLevel. For example, a range of -1500..1500 gives a max of 3000, and level
        // 0 shows as progress 1500.
        short minLevel = mEqualizer.getBandLevelRange()[0];
        short maxLevel = mEqualizer.getBandLevelRange()[1];
        // Clears the bars of any earlier equalizer so that a rebuild does not append a second set.
        mBands.removeAllViews();
        mBandBars = new SeekBar[mEqualizer.getNumberOfBands()];
        for (short band = 0; band < mBandBars.length; band++) {
            TextView label = new TextView(getActivity());
            // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz; for example, 60000
            // shows as 60 Hz.
            label.setText(String.format(Locale.US, "%d Hz", mEqualizer.getCenterFreq(band) / 1000));
            mBands.addView(label);

            mBandBars[band] = new SeekBar(getActivity());
            mBandBars[band].setMax(maxLevel - minLevel);
            // The band index is stored as a Short tag, which onProgressChanged casts back to pick
            // the band.
            mBandBars[band].setTag(band);
            mBandBars[band].setOnSeekBarChangeListener(this);
            mBands.addView(mBandBars[band]);
        }

        ArrayList<String> presets = new ArrayList<>();
        for (short i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
            presets.add(mEqualizer.getPresetName(i));
        }
        // The custom item sits after the presets, at index getNumberOfPresets(); updateViews and
        // onProgressChanged both check that index.
        presets.add(getString(R.string.equalizer_custom_preset_name));
        mPresetList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, presets));

        // The toggle lives in the host's toolbar, so the host must be a GenericActivity. The
        // toggle becomes visible only once an equalizer exists.
        mToggle = ((GenericActivity) getActivity()).getToolbarToggle();
        mToggle.setVisibility(View.VISIBLE);
        mToggle.setOnCheckedChangeListener(this);
        updateViews();
    }

    /**
     * Shows the equalizer's current state; any preset index out of range shows as the custom one.
     */
    private void updateViews() {
        mToggle.setChecked(mEqualizer.getEnabled());
        short minLevel = mEqualizer.getBandLevelRange()[0];
        for (short band = 0; band < mBandBars.length; band++) {
            // Subtracting minLevel maps the band level back into the bar's 0-based progress.
            mBandBars[band].setProgress(mEqualizer.getBandLevel(band) - minLevel);
        }
        short preset = mEqualizer.getCurrentPreset();
        // For example, with 5 presets, a current preset of -1 checks item 5, the custom one.
        mPresetList.setItemChecked(preset >= 0 && preset < mEqualizer.getNumberOfPresets() ? preset : mEqualizer.getNumberOfPresets(), true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // updateViews sets the toggle to the equalizer's own state, which needs no change.
        if (isChecked != mEqualizer.getEnabled()) {
            EqualizerManager.setEqualizerStatus(getActivity(), mEqualizer, isChecked);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The custom item's position is one past the presets, which EqualizerManager takes as custom.
        EqualizerManager.setEqualizerPreset(getActivity(), mEqualizer, position);
        // Reads the equalizer back so that the bars show the levels the chosen preset applied.
        updateViews();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags act here. The setProgress calls from updateViews also arrive, with fromUser
        // false, and must not overwrite the custom preset.
        if (fromUser) {
            short band = (Short) seekBar.getTag();
            // Progress is shifted back by minLevel to give the band level.
            mEqualizer.setBandLevel(band, (short) (progress + mEqualizer.getBandLevelRange()[0]));
            // Each move stores the current properties as the custom preset, then saves the
            // equalizer through EqualizerManager.
            EqualizerManager.saveCustomPreset(getActivity(), mEqualizer, mEqualizer.getProperties());
            EqualizerManager.saveEqualizer(getActivity(), mEqualizer);
            // A band edit departs from whatever preset was selected, so the custom item is checked
            // instead.
            mPresetList.setItemChecked(mEqualizer.getNumberOfPresets(), true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
