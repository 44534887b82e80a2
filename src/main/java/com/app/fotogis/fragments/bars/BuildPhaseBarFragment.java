/*
 * Shows three buttons for the before, during and after build phases, with images that follow a
 * shared PhotoWizardState. If the state has a build type id, each image is a PNG in the app's
 * external pictures folder named typeId_PHASE_FILLED.png or typeId_PHASE_NOT_FILLED.png, and only
 * the current phase is filled. With an empty type id it uses bundled drawables instead. EventBus
 * events redraw the buttons when a type or phase is chosen, and shake the buttons when a phase
 * step is validated with no phase picked.
 */
package com.app.fotogis.fragments.bars;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingUtil;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.databinding.FragmentBuildPhaseBarBinding;
import com.app.fotogis.model.PhotoWizardState;
import com.app.fotogis.modules.bus.events.BuildPhaseSelectedEvent;
import com.app.fotogis.modules.bus.events.BuildTypeSelectedEvent;
import com.app.fotogis.modules.bus.events.OnSwipeValidateEvent;
import com.inverce.mod.core.IM;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuildPhaseBarFragment extends BaseFragment {

    FragmentBuildPhaseBarBinding binding;
    /**
     * Must be set through newInstance or setState before onCreateView; otherwise the binding gets
     * no state and the buttons keep their layout defaults.
     */
    PhotoWizardState state;


    public static BuildPhaseBarFragment newInstance(PhotoWizardState state) {
        return new BuildPhaseBarFragment().setState(state);
    }

    /**
     * Returns this so newInstance can build the fragment and set the state in one expression.
     */
    public BuildPhaseBarFragment setState(PhotoWizardState state) {
        this.state = state;

        return this;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_build_phase_bar, container, false);

        if (state != null) {
            binding.setState(state);
            setupTypeButtons(binding.getState().buildTypeId.get());
        }


        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Builds file names from the given typeId, but requires the state's own type id to be
     * non-empty and its phase non-null. For example, with typeId "T1" and phase "DURING", left
     * loads T1_BEFORE_NOT_FILLED.png and mid loads T1_DURING_FILLED.png. A phase of "UNKNOWN"
     * leaves all three NOT_FILLED.
     */
    private void setupTypeButtons(String typeId) {
        AppCompatImageButton left = binding.buildPhaseBarLeftButton;
        AppCompatImageButton mid = binding.buildPhaseBarMiddleButton;
        AppCompatImageButton right = binding.buildPhaseBarRightButton;

        if (binding != null && binding.getState() != null && binding.getState().buildPhase != null && binding.getState().buildPhase.get() != null &&
                state.buildTypeId.get() != null && !state.buildTypeId.get().equals("")) {

            String before = binding.getState().buildPhase.get().equals("BEFORE") ? "FILLED" : "NOT_FILLED";
            File externalFilesImages = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, so that
            // button shows no image.
            left.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, typeId + "_BEFORE_" + before + ".png").getAbsolutePath()));

            String during = binding.getState().buildPhase.get().equals("DURING") ? "FILLED" : "NOT_FILLED";
            mid.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, typeId + "_DURING_" + during + ".png").getAbsolutePath()));

            String after = binding.getState().buildPhase.get().equals("AFTER") ? "FILLED" : "NOT_FILLED";
            right.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, typeId + "_AFTER_" + after + ".png").getAbsolutePath()));
        }
    }

    /**
     * Does nothing until the state's stored phase is set to something other than "UNKNOWN"; the
     * images then follow the phaseId argument, not the stored phase.
     */
    private void setupPhaseButtons(String phaseId) {
        AppCompatImageButton left = binding.buildPhaseBarLeftButton;
        AppCompatImageButton mid = binding.buildPhaseBarMiddleButton;
        AppCompatImageButton right = binding.buildPhaseBarRightButton;

        if (binding != null && binding.getState() != null && binding.getState().buildPhase != null && binding.getState().buildPhase.get() != null &&
                !"UNKNOWN".equals(binding.getState().buildPhase.get())) {

            // An empty type id means no type images are used, so all three buttons are reset to
            // plain drawables before one is swapped to its selected version.
            if (state.buildTypeId.get() != null && state.buildTypeId.get().equals("")) {
                left.setImageResource(R.drawable.before);
                mid.setImageResource(R.drawable.during);
                right.setImageResource(R.drawable.after);

                if (phaseId.equals("BEFORE")) {
                    left.setImageResource(R.drawable.before_selected);
                } else if (phaseId.equals("DURING")) {
                    mid.setImageResource(R.drawable.during_selected);
                } else if (phaseId.equals("AFTER")) {
                    right.setImageResource(R.drawable.after_selected);
                }
            } else {

                String before = phaseId.equals("BEFORE") ? "FILLED" : "NOT_FILLED";
                File externalFilesImages = IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                left.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, state.buildTypeId.get() + "_BEFORE_" + before + ".png").getAbsolutePath()));

                String during = phaseId.equals("DURING") ? "FILLED" : "NOT_FILLED";
                mid.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, state.buildTypeId.get() + "_DURING_" + during + ".png").getAbsolutePath()));

                String after = phaseId.equals("AFTER") ? "FILLED" : "NOT_FILLED";
                right.setImageBitmap(BitmapFactory.decodeFile(new File(externalFilesImages, state.buildTypeId.get() + "_AFTER_" + after + ".png").getAbsolutePath()));
            }
        }
    }

    /**
     * These subscribers use the default thread mode, so they run on the thread that posts the
     * event.
     */
    @Subscribe
    public void onBuildTypeSelected(BuildTypeSelectedEvent buildTypeSelectedEvent) {
        setupTypeButtons(buildTypeSelectedEvent.getBuildType());
    }

    @Subscribe
    public void onBuildPhaseSelected(BuildPhaseSelectedEvent buildPhaseSelectedEvent) {
        setupPhaseButtons(buildPhaseSelectedEvent.getBuildPhase());
    }

    /**
     * Reacts only to validation of the phase step while no phase is chosen (null or "UNKNOWN").
     * The three buttons and their three percentage labels all run one shared shake animation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeValidateEvent(OnSwipeValidateEvent event) {
        if (state != null && event.isStepPhase() && (state.buildPhase == null || "UNKNOWN".equals(state.buildPhase.get()))) {

            AppCompatImageButton left = binding.buildPhaseBarLeftButton;
            AppCompatImageButton mid = binding.buildPhaseBarMiddleButton;
            AppCompatImageButton right = binding.buildPhaseBarRightButton;

            TextView percentBefore = binding.textView5;
            TextView percentDuring = binding.textView8;
            TextView percentAfter = binding.textView10;

            Animation animShake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
            left.startAnimation(animShake);
            mid.startAnimation(animShake);
            right.startAnimation(animShake);
            percentBefore.startAnimation(animShake);
            percentDuring.startAnimation(animShake);
            percentAfter.startAnimation(animShake);
        }
    }
}
