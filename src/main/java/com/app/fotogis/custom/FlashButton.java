/*
 * Button that exposes three custom drawable states for flash on, off and auto, so a state-list
 * drawable can pick an icon per mode. Each setter sets its own flag and the inverse value on the
 * other two. onCreateDrawableState merges in the state of every flag that is set.
 */
package com.app.fotogis.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.app.fotogis.R;

public class FlashButton extends Button {

    /**
     * Single-attribute arrays, each merged as one extra drawable state.
     */
    private static final int[] FLASH_ON = { R.attr.state_flash_on };
    private static final int[] FLASH_OFF = { R.attr.state_flash_off };
    private static final int[] FLASH_AUTO = { R.attr.state_flash_auto };

    private boolean flashOn;
    private boolean flashOff;
    private boolean flashAuto;


    public FlashButton(Context context) {
        super(context);
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlashButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are enough, because no sequence of setter calls leaves more than two
        // flags set. For example, setFlashOn(false) sets both flashOff and flashAuto.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (isFlashOn()) {
            mergeDrawableStates(drawableState, FLASH_ON);
        }
        if (isFlashOff()) {
            mergeDrawableStates(drawableState, FLASH_OFF);
        }
        if (isFlashAuto()) {
            mergeDrawableStates(drawableState, FLASH_AUTO);
        }
        return drawableState;
    }

    public boolean isFlashAuto() {
        return flashAuto;
    }

    public boolean isFlashOff() {
        return flashOff;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setFlashAuto(boolean flashAuto) {
        this.flashAuto = flashAuto;
        // setFlashAuto(true) leaves only flashAuto set, while setFlashAuto(false) sets flashOn and
        // flashOff together.
        this.flashOn = !flashAuto;
        this.flashOff = !flashAuto;
    }

    public void setFlashOff(boolean flashOff) {
        this.flashOff = flashOff;
        this.flashOn = !flashOff;
        this.flashAuto = !flashOff;
    }

    /**
     * The last setter called decides all three flags; earlier calls are fully overwritten.
     */
    public void setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
        this.flashOff = !flashOn;
        this.flashAuto = !flashOn;
    }
}
