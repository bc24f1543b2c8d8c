package wdtc.com.app.equalizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import wdtc.com.app.equalizer.R;

/**
 * A level bar rising from the bottom: one 8-bit waveform byte (128 is silence) sets how much of
 * its height shows.
 */
public class LeftVisualizerView extends View {
    public LeftVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.colorTextGreen);
        setScaleY(0f);
    }

    public void update(byte sample) {
        setPivotY(getHeight());
        setScaleY(Math.abs((sample & 0xFF) - 128) / 128f);
    }
}
