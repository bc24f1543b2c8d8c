package wdtc.com.app.equalizer.view;

import android.content.Context;
import android.util.AttributeSet;

/** The right-hand level bar, fed from the second waveform byte. */
public class RightVisualizerView extends LeftVisualizerView {
    public RightVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
