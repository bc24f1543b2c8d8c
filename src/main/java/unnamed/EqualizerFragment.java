/*
 * Drives the equalizer screen. It binds the layout's controls and restores them from
 * EffectSettings and MusicService, then turns taps, drags, knob turns and tab picks into updates
 * to those same classes. onCreateView fixes the order: presets start loading, views are bound,
 * label strings load, initUi restores values, and only then are listeners attached, so the
 * restoring setProgress calls write nothing back. selectedMode links the mode buttons, the volume
 * slider's per-mode saves and the snackbar action, and the three sliders share userDragging. Every
 * value change shows a small panel that messageHandler hides after messageDelay.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import wdtc.com.app.equalizer.ArcProgressView;
import wdtc.com.app.equalizer.R;
import wdtc.com.app.equalizer.RotatView;
import wdtc.com.app.equalizer.service.MusicService;
import wdtc.com.app.equalizer.view.LeftVisualizerView;
import wdtc.com.app.equalizer.view.RightVisualizerView;
import wdtc.com.app.equalizer.widget.EffectChartView;

import wetc.mylibrary.snackbar.AppSnackbar;

/**
 * Uses presets, bandSeekBars, presetStore, presetIcon and actionColor, which are not declared here
 * and so come from BaseEqualizerFragment. It overrides that class's callbacks, each after calling
 * super, to keep the widgets in step.
 */
public class EqualizerFragment extends BaseEqualizerFragment {


    /** 首次恢复音量时额外增加 5 */
    public static boolean firstAdjust = true;
    // ==================== 界面控件 ====================

    /**
     * 预设标签栏
     */
    private TabLayout presetTabs;
    /**
     * 左侧音频可视化视图
     */
    private LeftVisualizerView leftVisualizer;
    /**
     * 右侧音频可视化视图
     */
    private RightVisualizerView rightVisualizer;
    /**
     * 标题文本
     */
    private TextView titleView;

    /**
     * I0 ~ I4 五个频段的数值显示（TextView）
     */
    private TextView band1Value;
    /**
     * The five band TextViews are gathered in this order into bandValues, whose index is the band
     * index used by restoreSettings, onBandChanged and onBandHighlight.
     */
    private TextView band2Value;
    private TextView band3Value;
    private TextView band4Value;
    private TextView band5Value;
    /**
     * 高音进度条（0~1000，显示为 0~15）
     */
    private SeekBar trebleSeekBar;
    /**
     * 低音进度条（0~1000，显示为 0~15）
     */
    private SeekBar bassSeekBar;

    /**
     * 高音范围显示
     */
    private TextView trebleRange;
    /**
     * 低音范围显示
     */
    private TextView bassRange;
    /**
     * 音量范围显示
     */
    private TextView volumeRange;
    /**
     * 频段增益范围显示
     */
    private TextView gainRange;
    /**
     * 保存预设按钮
     */
    private ImageView saveButton;
    /** 说明按钮 */
    private ImageView infoButton;
    /** 模式提示图标 */
    private ImageView modeHintIcon;
    /** 数值面板中的数值 */
    private TextView levelValue;
    /** 数值面板中的参数名称 */
    private TextView paramTitle;
    /** 数值面板 */
    private RelativeLayout valuePanel;
    /**
     * 声音模式选择按钮
     */
    private RelativeLayout normalModeButton;
    /**
     * The mode controls only receive the shared click listener; their view IDs, not their field
     * order, pick the mode number in onClick.
     */
    private View musicModeButton, outdoorModeButton, meetingModeButton, sleepModeButton, muteModeButton;

    /**
     * Normal Call/Music Mode/Outdoor Mode/Meeting Mode/Night Mode/Mute Mode 的图标和文字（ImageView / TextView）
     */
    private ImageView normalModeIcon, musicModeIcon, outdoorModeIcon, meetingModeIcon, sleepModeIcon, muteModeIcon;
    private TextView normalModeLabel, musicModeLabel, outdoorModeLabel, meetingModeLabel, sleepModeLabel, muteModeLabel;
    /**
     * Both arrays list the modes as normal, music, outdoor, meeting, sleep, mute, which matches
     * mode IDs 0 to 5 in selectMode. highlightModeLabel loops over modeIcons.length but colors
     * modeLabels, so the two arrays must keep the same length.
     */
    private ImageView[] modeIcons;
    private TextView[] modeLabels;

    /**
     * 频段值数组（I0~I4），方便批量操作
     */
    private TextView[] bandValues;

    /** 低音旋钮、底环和进度弧 */
    private RotatView bassKnob;
    /**
     * initUi draws bassRing once as a full 360-degree base. bassArc follows the knob's degree and
     * is recolored green or white by enabled state.
     */
    private ArcProgressView bassRing;
    private ArcProgressView bassArc;
    /** 高音旋钮、底环和进度弧 */
    private RotatView trebleKnob;
    private ArcProgressView trebleRing;
    private ArcProgressView trebleArc;
    /** 音效图表 */
    private EffectChartView effectChart;

    // ==================== 状态变量 ====================
    /** 预设对话框 */
    private PresetDialog presetDialog;

    /** 数值面板标题文字 */
    private String mainLabel;
    /**
     * loadStrings fills these three, and showBandValue picks one of them by its flag.
     */
    private String lowLabel;
    private String highLabel;

    /**
     * 为 true 时，选中标签不会移除末尾的「预设」标签
     */
    private boolean syncingTabs = false;

    /** 音量滑块 */
    private SeekBar volumeSeekBar;

    private final int defaultTab = 0;

    /** 当前选中的模式 ID（-1 = 未选中） */
    private int selectedMode = -1;
    /**  用户是否正在拖动进度条 */
    private boolean userDragging = false;
    /** Snackbar 锚点视图 */
    private View anchorView;

    /** 数值面板自动隐藏延迟（毫秒） */
    private long messageDelay = 2000;
    /** 短时长 Snackbar */
    private Short shortDelay = 2000;
    /** 长时长 Snackbar */
    private Short longDelay = 5000;

    // ==================== 初始化方法 ====================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment hands the view back for the framework to
        // attach.
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        // Preset loading starts before bindViews, whose addPresetTabs builds one tab per entry in
        // presets as the list stands at that moment.
        startLoadPresets();
        bindViews(view);
        bindBandViews(view);
        // Must run before any showBandValue call, since the panel title uses the labels it fills.
        loadStrings();
        // initUi reads every bound view, so it must follow bindViews.
        initUi();
        // Listeners go on last, so setProgress and setDegree calls made while restoring reach none
        // of this fragment's listeners and do not write back to EffectSettings or MusicService.
        bindListeners();
        return view;
    }

    private void bindViews(View v) {
        presetTabs = v.findViewById(R.id.tabs);
        // ===== 预设标签栏 =====
        presetTabs.setSelectedTabIndicatorHeight(0);
        // Tabs are added before onTabSelected is attached, so the TabLayout's automatic selection
        // of the first added tab runs none of the preset-switching logic.
        addPresetTabs();

        // ===== 音频可视化 =====
        leftVisualizer = v.findViewById(R.id.left_visualizer_layout);
        rightVisualizer = v.findViewById(R.id.right_visualizer_layout);

        // ===== 标题 =====
        titleView = v.findViewById(R.id.tv_title);

        // ===== 频段数值显示 =====
        band1Value = v.findViewById(R.id.band_i_0);
        band2Value = v.findViewById(R.id.band_i_1);
        band3Value = v.findViewById(R.id.band_i_2);
        band4Value = v.findViewById(R.id.band_i_3);
        band5Value = v.findViewById(R.id.band_i_4);
        bandValues = new TextView[]{band1Value, band2Value, band3Value, band4Value, band5Value};

        // ===== 进度条 =====
        bassSeekBar = v.findViewById(R.id.sb_bass);       // 低音进度条
        trebleSeekBar = v.findViewById(R.id.sb_treble);   // 高音进度条

        // ===== 范围标签 =====
        bassRange = v.findViewById(R.id.bass_range);           // 低音范围
        trebleRange = v.findViewById(R.id.treble_range);       // 高音范围
        volumeRange = v.findViewById(R.id.sensitivity_range); // 音量范围
        gainRange = v.findViewById(R.id.gain_range);           // 频段增益范围

        // ===== 音量 =====
        volumeSeekBar = v.findViewById(R.id.sb_volume);
        infoButton = v.findViewById(R.id.iv_info);
        modeHintIcon = v.findViewById(R.id.iv_mode);
        levelValue = v.findViewById(R.id.tv_level_value);
        paramTitle = v.findViewById(R.id.tv_param_title);
        valuePanel = v.findViewById(R.id.rl_value_panel);

        normalModeButton = v.findViewById(R.id.rl_normal_mode);
        musicModeButton = v.findViewById(R.id.rl_music_mode);
        outdoorModeButton = v.findViewById(R.id.rl_outdoor_mode);
        meetingModeButton = v.findViewById(R.id.rl_meeting_mode);
        sleepModeButton = v.findViewById(R.id.rl_sleep_mode);
        muteModeButton = v.findViewById(R.id.rl_mute_mode);
        // Snackbars from showModeSnackbar are anchored to this divider.
        anchorView=v.findViewById(R.id.divider_center_vertical);

        saveButton = v.findViewById(R.id.iv_save);

        normalModeIcon = v.findViewById(R.id.iv_normal);
        musicModeIcon = v.findViewById(R.id.iv_music);
        outdoorModeIcon = v.findViewById(R.id.iv_outdoor);
        meetingModeIcon = v.findViewById(R.id.iv_meeting);
        sleepModeIcon = v.findViewById(R.id.iv_sleep);
        muteModeIcon = v.findViewById(R.id.iv_mute);
        modeIcons = new ImageView[]{normalModeIcon, musicModeIcon, outdoorModeIcon, meetingModeIcon, sleepModeIcon, muteModeIcon};

        normalModeLabel = v.findViewById(R.id.tv_normal);
        musicModeLabel = v.findViewById(R.id.tv_music);
        outdoorModeLabel = v.findViewById(R.id.tv_outdoor);
        meetingModeLabel = v.findViewById(R.id.tv_meeting);
        sleepModeLabel = v.findViewById(R.id.tv_sleep);
        muteModeLabel = v.findViewById(R.id.tv_mute);
        modeLabels = new TextView[]{normalModeLabel, musicModeLabel, outdoorModeLabel, meetingModeLabel, sleepModeLabel, muteModeLabel};

        bassKnob = v.findViewById(R.id.rv_bass);            // 低音旋钮
        bassRing = v.findViewById(R.id.apv_bass_ring); // 低音旋钮底环
        bassArc = v.findViewById(R.id.apv_bass_arc);   // 低音旋钮进度弧

        trebleKnob = v.findViewById(R.id.rv_treble);         // 高音旋钮
        trebleRing = v.findViewById(R.id.apv_treble_ring); // 高音旋钮底环
        trebleArc = v.findViewById(R.id.apv_treble_arc);   // 高音旋钮进度弧
        effectChart = v.findViewById(R.id.effect_chart);  // 音效图表
        // One chart point per band; initUi and onBandChanged address them as 1 to 5, that is, band
        // index plus one.
        effectChart.setPointNum(5);
    }

    // ==================== 辅助方法 ====================

    private void bindListeners() {
        // ==================== 按钮点击监听器 ====================
        // 根据不同的模式执行对应的初始化：正常通话/音乐/户外/会议/夜间/静音
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // View IDs map to mode numbers as normal 0, music 1, outdoor 2, meeting 3, sleep 4
                // and mute 5, the same order as modeIcons and modeLabels. Passing fromUser true
                // lets a second tap on the active mode turn it off.
                switch (v.getId()) {
                    case R.id.rl_normal_mode:
                        selectMode(0, true, false);
                        break;
                    case R.id.rl_music_mode:
                        selectMode(1, true, false);
                        break;
                    case R.id.rl_meeting_mode:
                        selectMode(3, true, false);
                        break;
                    case R.id.rl_outdoor_mode:
                        selectMode(2, true, false);
                        break;
                    case R.id.rl_sleep_mode:
                        selectMode(4, true, false);
                        break;
                    case R.id.rl_mute_mode:
                        selectMode(5, true, false);
                        break;
                    // Save and info return early, so only the mode buttons reach
                    // updateVolumeProgress below.
                    case R.id.iv_save:
                        showPresetDialog();
                        return;
                    case R.id.iv_info:
                        showToast();
                        return;
                    default:
                        return;
                }
                // After a mode switch the slider is reset to EffectSettings.getVolume(). That
                // setProgress also runs volumeListener, which records the value under the
                // selectedMode that selectMode has just set.
                updateVolumeProgress();
            }
        };

        // ==================== 标签栏选中监听 ====================
        // 切换预设标签时，加载对应参数、更新图标和进度条
        TabLayout.OnTabSelectedListener onTabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // The tab's text, not its position, becomes MusicService.presetName, and
                    // notifyPresetChanged(true) then announces the change.
                    String selectedPreset = tab.getText().toString();

                    MusicService.presetName=selectedPreset;
                    EffectSettings.notifyPresetChanged(true);

                    int i = tab.getPosition();
                    // The range check keeps the extra preset tab, whose position equals
                    // presets.size(), from indexing past the list. For a real preset, each band
                    // seek bar gets its level plus 15, so a level of -3 becomes progress 12.
                    if (i >= 0 && i < presets.size()) {
                        syncingTabs = false;
                        // With false, modeHintIcon shows for the first PresetStore.BUILT_IN_COUNT
                        // positions and saveButton for later ones, and presetIcon is hidden.
                        updateModeIcons(false, i);

                        for (int j = 0; j < bandSeekBars.length; j++) {
                            int progress = presets.get(i).getBands()[j]+15;
                            bandSeekBars[j].setProgress(progress);
                        }
                    }

                    // 末尾是「预设」标签时将其移除
                    if (!syncingTabs && presetTabs.getTabAt(presetTabs.getTabCount() - 1)
                            .getText().toString().trim().equals(getResources().getString(R.string.preset))) {
                        presetTabs.removeTabAt(presetTabs.getTabCount() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };


        trebleSeekBar.setOnSeekBarChangeListener(trebleSeekListener);
        bassSeekBar.setOnSeekBarChangeListener(bassSeekListener);

        presetTabs.setOnTabSelectedListener(onTabListener);

        volumeSeekBar.setOnSeekBarChangeListener(volumeListener);

        infoButton.setOnClickListener(onClickListener);
        normalModeButton.setOnClickListener(onClickListener);
        musicModeButton.setOnClickListener(onClickListener);
        meetingModeButton.setOnClickListener(onClickListener);
        outdoorModeButton.setOnClickListener(onClickListener);
        sleepModeButton.setOnClickListener(onClickListener);
        muteModeButton.setOnClickListener(onClickListener);
        saveButton.setOnClickListener(onClickListener);
        bassKnob.setOnChangeListener(bassKnobListener);
        trebleKnob.setOnChangeListener(trebleKnobListener);
    }

    /**
     * 添加预设标签到 TabLayout
     */
    private void addPresetTabs() {
        // Plain addTab selects the first tab added to an empty TabLayout. The order of presets
        // becomes the tab positions, which onTabSelected uses as indexes into presets.
        for (int i = 0; i < presets.size(); i++) {
            presetTabs.addTab(presetTabs.newTab().setText(presets.get(i).getName()));
        }
    }
    // ==================== 事件监听 ====================

    /**
     * 重新添加预设标签（不选中）
     */
    private void addPresetTabsUnselected() {
        // Passing false leaves every re-added tab unselected, so rebuilding fires no onTabSelected
        // for the first tab; the caller then chooses what to select.
        for (int i = 0; i < presets.size(); i++) {
            presetTabs.addTab(presetTabs.newTab().setText(presets.get(i).getName()), false);
        }
    }

    /**
     * 取消数值面板的自动隐藏
     */
    public void cancelHideTimer() {
        // A null token removes every pending message, so any scheduled hide is cancelled.
        // scheduleHide calls this first, so only the latest delay counts.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void startLoadPresets() {
        super.startLoadPresets();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies enabled state on every resume, so the controls follow
        // EffectSettings.isEnabled() as it stands at that moment.
        updateEnabledState();
    }

    /**
     * 清除所有标签
     */
    private void clearTabs() {
        // The null check covers calls before bindViews has set the tab bar; the count check skips
        // removeAllTabs when it is already empty.
        if (presetTabs != null && presetTabs.getTabCount() > 0) {
            presetTabs.removeAllTabs();
        }
    }

    /**
     * 显示预设对话框
     */
    private void showPresetDialog() {
        try {
            presetDialog = new PresetDialog(getActivity());

            presetDialog.setup(getActivity(), this.presetStore, new PresetDialogListener() {
                @Override
                public void onResult(int button) {
                    try {
                        // The list is refilled in place, or created if it is null, from
                        // presetStore, so presets matches what the dialog stored before any tabs
                        // are rebuilt.
                        if (presets != null) {
                            presets.clear();
                        } else {
                            presets = new ArrayList<>();
                        }

                        presets.addAll(presetStore.getPresets());


                        // Result 0 rebuilds the tabs unselected and runs onPresetsLoaded(true),
                        // which appends the preset tab and selects it. Result 1 rebuilds the tabs
                        // and reselects the position that was current. Any other result only
                        // refreshes the list.
                        if (button == 0) {
                            clearTabs();
                            addPresetTabsUnselected();
                            onPresetsLoaded(true);
                        } else if (button == 1 && presetTabs != null) {
                            // 重建标签并保持当前选中位置
                            int currentPosition = presetTabs.getSelectedTabPosition();
                            clearTabs();
                            addPresetTabsUnselected();
                            presetTabs.getTabAt(currentPosition).select();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });

            // prepare is called before show, so the dialog's content is set up before it appears.
            presetDialog.prepare();
            presetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast() {
        Toast toast = Toast.makeText(getActivity(), R.string.bubble
                , Toast.LENGTH_LONG);
        // Gravity.CENTER with zero offsets places the toast in the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 延迟选中指定的预设标签
     */
    private void selectTabDelayed(final int index) {
        // The selection runs 200 ms later on the UI thread through the tab bar's message queue,
        // after the calls that rebuilt the tabs have returned.
        presetTabs.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final TabLayout.Tab tab = presetTabs.getTabAt(index);
                    tab.select();

                    // If the tab was already selected, select() goes to onTabReselected, which
                    // does nothing, so in that case these two lines alone set presetName and
                    // announce the change.
                    MusicService.presetName = presetTabs.getTabAt(index).getText().toString();
                    EffectSettings.notifyPresetChanged(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
    }

    /**
     * 加载数值面板的标题文字
     */
    public void loadStrings() {
        // Resources are read once here and cached, so showBandValue does no lookups while the user
        // is dragging.
        mainLabel = getResources().getString(R.string.main);
        lowLabel = getResources().getString(R.string.low);
        highLabel = getResources().getString(R.string.high);
    }

    /**
     * 高亮当前选中模式的文字，其余文字恢复灰色
     */
    private void highlightModeLabel(int activeMode) {
        try {
            for (int i = 0; i < modeIcons.length; i++) {
                // An activeMode of -1 grays every label; otherwise only the label at activeMode
                // turns green. An activeMode of 6 or more matches no label and grays them all.
                if (activeMode >= 0 && activeMode == i) {
                    // Highlight active label
                    modeLabels[i].setTextColor(getResources().getColor(R.color.colorTextGreen));
                } else if (activeMode >= 0 && activeMode != i) {
                    // Reset other labels to gray
                    modeLabels[i].setTextColor(getResources().getColor(R.color.colorTextGray));
                } else if (activeMode < 0) {
                    modeLabels[i].setTextColor(getResources().getColor(R.color.colorTextGray));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据预设加载状态和标签位置切换图标与保存按钮的显示
     */
    private void updateModeIcons(boolean presetsLoaded, int index) {
        // presetsLoaded true is the state after onPresetsLoaded, where only presetIcon shows.
        // Otherwise an index from 0 up to PresetStore.BUILT_IN_COUNT shows modeHintIcon, and any
        // other index, including -1, shows saveButton.
        if (!presetsLoaded) {
            if (index >= 0 && index < PresetStore.BUILT_IN_COUNT) {
                modeHintIcon.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
            } else {
                modeHintIcon.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.VISIBLE);
            }
            presetIcon.setVisibility(View.INVISIBLE);
        } else {
            presetIcon.setVisibility(View.VISIBLE);
            modeHintIcon.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 按当前音效设置恢复低音/高音控件和频段数值
     */
    private void restoreSettings() {
        // Strengths use the same 0 to 1000 scale as the seek bars, and the knob and arc degrees
        // scale that to RotatView.MAX_DEGREE. A strength of 500, for example, maps to half of
        // MAX_DEGREE.
        float bass = EffectSettings.getBassStrength();
        float treble = EffectSettings.getTrebleStrength();
        bassSeekBar.setProgress((int) bass);
        bassKnob.setDegree(bass * RotatView.MAX_DEGREE / 1000);
        bassArc.setDegree(bass * RotatView.MAX_DEGREE / 1000);

        trebleSeekBar.setProgress((int) treble);
        trebleKnob.setDegree(treble * RotatView.MAX_DEGREE / 1000);
        trebleArc.setDegree(treble * RotatView.MAX_DEGREE / 1000);


        // Positive levels get an explicit plus sign, so 4 shows as +4, 0 as 0 and -4 as -4.
        for (int i = 0; i < bandValues.length; i++) {
            int value = EffectSettings.getBandLevel(i);
            bandValues[i].setText(value > 0 ? "+" + value : String.valueOf(value));
        }

        // The maximum is set before updateVolumeProgress, because a SeekBar clamps progress to its
        // current maximum.
        volumeSeekBar.setMax(MusicService.maxMusicVolume);

        updateVolumeProgress();
    }

    /**
     * 控制左右可视化视图的显示/隐藏
     *
     * @param visible 是否显示
     */
    public void setVisualizerVisible(boolean visible) {
        // The null checks let this run before bindViews has found the views.
        if (leftVisualizer != null) {
            leftVisualizer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (rightVisualizer != null) {
            rightVisualizer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void dismissValuePanel() {
        if (valuePanel.getVisibility() != View.GONE) {
            valuePanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabsChanged(int currentPosition) {
        // Rebuilds the tabs from presets. Because removeAllTabs clears the selection,
        // addPresetTabs selects the first tab again, which now reaches onTabSelected. The last tab
        // is then selected after the delay.
        super.onTabsChanged(currentPosition);

        clearTabs();
        addPresetTabs();
        selectTabDelayed(presetTabs.getTabCount() - 1);
    }

    @Override
    public void onPresetsLoaded(boolean success) {
        super.onPresetsLoaded(success);
        // syncingTabs true keeps onTabSelected from removing the preset tab when selectTabDelayed
        // selects it.
        syncingTabs = true;
        updateModeIcons(true, -1);

        // The preset tab is appended only when the last tab is not already one, so repeated loads
        // do not stack copies; either way the last tab is selected. With no tabs at all, nothing
        // happens.
        if (presetTabs.getTabAt(presetTabs.getTabCount() - 1) != null) {
            if (!presetTabs.getTabAt(presetTabs.getTabCount() - 1).getText().toString().trim()
                    .equals(getResources().getString(R.string.preset))) {
                presetTabs.addTab(presetTabs.newTab().setText(R.string.preset));
            }
            selectTabDelayed(presetTabs.getTabCount() - 1);
        }
    }

    /**
     * 显示数值面板
     *
     * @param flag  参数标志（0=音量, 1=低音, 2=高音）
     * @param value 数值
     */
    private void showBandValue(int flag, int value) {
        // flag picks the panel title: 0 gives main, 1 low and 2 high. Any other flag leaves the
        // previous title.
        if (flag == 0) {
            paramTitle.setText(mainLabel);
        } else if (flag == 1) {
            paramTitle.setText(lowLabel);
        } else if (flag == 2) {
            paramTitle.setText(highLabel);
        }
        levelValue.setText(String.valueOf(value));
        if (valuePanel.getVisibility() != View.VISIBLE) {
            valuePanel.setVisibility(View.VISIBLE);
        }
        // Each call restarts the hide timer, so the panel stays up while values keep changing.
        scheduleHide();
    }

    @Override
    public void onWaveformData(byte[] waveform) {
        super.onWaveformData(waveform);

        if (leftVisualizer != null) {
            // Only the first two bytes are read: byte 0 feeds the left view and byte 1 the right,
            // so the array needs at least two entries.
            leftVisualizer.update(waveform[0]);
        }

        if (rightVisualizer != null) {
            rightVisualizer.update(waveform[1]);
        }
    }

    @Override
    public void onPresetChanged(int preset, boolean isManuallyChanged) {
        super.onPresetChanged(preset, isManuallyChanged);
        // A preset chosen by index resets syncingTabs, so onTabSelected can drop the trailing
        // preset tab. The icons follow the index, and the matching tab is selected after the
        // delay.
        syncingTabs = false;
        updateModeIcons(false, preset);
        selectTabDelayed(preset);
    }

    private void initUi() {
        // Restores the seek bars, knobs, band texts and volume slider maximum before anything that
        // depends on them.
        restoreSettings();

        // Next comes the saved-mode restore, with fromUser false, which skips toggling and the
        // snackbar. refreshVolume true makes a saved mode of -1 restore the volume instead of
        // clearing the mode.
        updateEnabledState();

        // Set the selected mode button based on the saved mode
        selectMode(EffectSettings.getMode(), false, true);

        // The visualizer preference defaults to true, so both visualizers show until it is turned
        // off.
        boolean visualizerVisible=(Boolean) PrefUtils.get(getContext(),
                "visualizer", true);
        setVisualizerVisible(visualizerVisible);

        // 初始化旋转按钮底环
        bassRing.setImageResource(R.drawable.effect_arc);
        // The base rings are drawn once at a full 360 degrees; only the arcs above them change
        // with the knobs.
        bassRing.setDegree(360f);
        trebleRing.setImageResource(R.drawable.effect_arc);
        trebleRing.setDegree(360f);

        // 启用时使用绿色进度弧，否则使用白色
        bassArc.setImageResource(EffectSettings.isEnabled() ? R.drawable.effect_arc_green : R.drawable.effect_arc_white);
        trebleArc.setImageResource(EffectSettings.isEnabled() ? R.drawable.effect_arc_green : R.drawable.effect_arc_white);

        // 音效图表更新（转换为 0-100 百分比 scale）
        effectChart.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 5; i++) {
                    final int posY = (EffectSettings.getBandLevel(i) + 15) * 100 / 30;
                    effectChart.setPointValue(i + 1, posY);
                }
            }
        });
    }

    // fromUser: 用户拖动还是自动变化
    @Override
    public void onBandChanged(int index, int value, boolean fromUser) {
        super.onBandChanged(index, value, fromUser);
        // A user change turns the value green, while automatic changes leave its color as it is.
        // The chart point uses the same mapping as initUi, so -15 goes to 0 and 15 to 100.
        bandValues[index].setText(value > 0 ? "+" + value : String.valueOf(value));
        if (fromUser) {
            bandValues[index].setTextColor(getResources().getColor(R.color.colorTextGreen));
        }
        effectChart.setPointValue(index + 1, (value + 15) * 100 / 30);
    }

    /**
     * 显示 Snackbar 提示已启用的模式名称
     */
    private void showModeSnackbar(boolean fromUser, String modeName) {
        // Only user-triggered switches show a snackbar. While a mode is active, the undo action
        // opens mode settings with request code 1002; it reads selectedMode when tapped, not when
        // built.
        if (fromUser) {
            AppSnackbar.Builder builder = new AppSnackbar.Builder(getActivity().getApplicationContext(),
                    anchorView).setMessage(getString(R.string.activated) + " " + modeName)
                    .setColor(R.color.colorTextGreen)
                    .setDuration(shortDelay);


            if (selectedMode >= 0) {
                builder.setActionText(getResources().getString(R.string.undo)).setActionColor(actionColor)
                        .setOnActionClickListener(new AppSnackbar.OnActionClickListener() {
                            @Override
                            public void onActionClick(Parcelable token) {
                                Intents.startModeSettings(getActivity(), selectedMode
                                        , 1002);
                            }
                        });
            } else {
                builder.setOnActionClickListener(null);
            }
            builder.show();
        }
    }

    @Override
    public void onBandHighlight(int highlightedBand) {
        super.onBandHighlight(highlightedBand);
        // The highlighted band's value takes the second green, distinct from the color that
        // onBandChanged sets for user changes.
        bandValues[highlightedBand].setTextColor(getResources().getColor(R.color.colorTextGreen_2));
    }

    private void selectMode(int modeId, boolean fromUser, boolean refreshVolume) {
        // Toggling an active mode will disable the mode
        if (fromUser && selectedMode == modeId) {
            modeId = -1;
        }

        String modeName = "";
        switch (modeId) {
            case -1:
                // Deactivate mode
                if (!refreshVolume) {
                    // From a user toggle, -1 clears the mode and is named normal in the snackbar.
                    modeName = getString(R.string.normal);
                    EffectSettings.clearMode(true);
                } else {
                    // This path runs only for the startup restore with no saved mode. The extra 5
                    // is added once: the preference "first_adjust" keeps it from later processes.
                    // For example, a stored volume of 7 is saved and shown as 12 the first time,
                    // and stays 12 after that.
                    int volumeLevel = EffectSettings.getVolume();

                    // 仅第一次恢复音量时额外加 5
                    if (firstAdjust && (Boolean) PrefUtils.get(getContext(), "first_adjust", true)) {
                        // The static flag spares the preference read within this process. commit
                        // writes synchronously, so the stored flag is saved before the volume is
                        // raised.
                        firstAdjust = false;
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean("first_adjust", false).commit();
                        volumeLevel += 5;
                    }
                    // The only caller with refreshVolume true is initUi, which runs before
                    // bindListeners, so this setProgress does not trigger volumeListener.
                    EffectSettings.setVolume(volumeLevel);
                    volumeSeekBar.setProgress(volumeLevel);
                }
                break;
            // Each mode applies its EffectSettings profile and supplies its name to the snackbar.
            // An ID outside -1 to 5 applies nothing but still becomes selectedMode.
            case 0:
                modeName = getString(R.string.normal_call_mode);
                EffectSettings.applyNormalCallMode();
                break;
            case 1:
                modeName = getString(R.string.music_mode);
                EffectSettings.applyMusicMode();
                break;
            case 2:
                modeName = getString(R.string.outdoor_mode);
                EffectSettings.applyOutdoorMode();
                break;
            case 3:
                modeName = getString(R.string.meeting_mode);
                EffectSettings.applyMeetingMode();
                break;
            case 4:
                modeName = getString(R.string.night_pattern);
                EffectSettings.applyNightMode();
                break;
            case 5:
                modeName = getString(R.string.mute_mode);
                EffectSettings.applyMuteMode();
                break;
        }

        // selectedMode must be set before the snackbar and before updateVolumeProgress in onClick,
        // both of which read it.
        selectedMode = modeId;
        highlightModeLabel(modeId);

        showModeSnackbar(fromUser, modeName);
    }


    /**
     * 延迟后自动隐藏数值面板
     * 使用 Handler 发送延迟消息 0，收到后隐藏面板
     */
    public void scheduleHide() {
        // Each call cancels pending hides and queues one message 0 after messageDelay. With 2000
        // ms, the panel hides two seconds after the last change.
        if (messageHandler == null) return;
        cancelHideTimer();
        Message message = new Message();
        message.what = 0;
        messageHandler.sendMessageDelayed(message, messageDelay);
    }


    /**
     * 更新界面控件启用禁用状态
     */
    @Override
    public void updateEnabledState() {
        // Every control is enabled from the same isEnabled() flag. The arcs also switch to green
        // when enabled and white when not, as they do in initUi.
        for (int i = 0; i < bandSeekBars.length; i++) {
            bandSeekBars[i].setEnabled(EffectSettings.isEnabled());
        }
        bassSeekBar.setEnabled(EffectSettings.isEnabled());
        trebleSeekBar.setEnabled(EffectSettings.isEnabled());
        bassKnob.setEnabled(EffectSettings.isEnabled());
        bassArc.setEnabled(EffectSettings.isEnabled());
        // 启用时使用绿色进度弧，否则使用白色
        bassArc.setImageResource(EffectSettings.isEnabled() ? R.drawable.effect_arc_green : R.drawable.effect_arc_white);
        trebleKnob.setEnabled(EffectSettings.isEnabled());
        trebleArc.setEnabled(EffectSettings.isEnabled());
        trebleArc.setImageResource(EffectSettings.isEnabled() ? R.drawable.effect_arc_green : R.drawable.effect_arc_white);

        // 未启用时标签不可点击
        LinearLayout l = (LinearLayout) presetTabs.getChildAt(0);
        for (int i = 0; i < l.getChildCount(); i++) {
            View tab = l.getChildAt(i);
            if (tab != null) {
                tab.setClickable(EffectSettings.isEnabled());
            }
        }

        try {
            // Unselected tab text stays white. The selected tab is green when effects are enabled
            // and the disabled color otherwise, and the chart line follows the same rule.
            presetTabs.setTabTextColors(
                    getResources().getColor(R.color.colorTextWhite),
                    getResources().getColor(EffectSettings.isEnabled()
                            ? R.color.colorTextGreen
                            : R.color.colorTabTextDisabled));

            effectChart.setLineColor(getResources().getColor(EffectSettings.isEnabled()
                    ? R.color.colorTextGreen
                    : R.color.colorChartDisabled));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateVolumeProgress() {
        super.updateVolumeProgress();

        // The null check allows calls before bindViews. Once listeners are attached, this
        // setProgress also runs volumeListener.
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(EffectSettings.getVolume());
        }
    }

    @Override
    public void onVolumeUp(int volume) {
        super.onVolumeUp(volume);
        // Hardware volume steps move the slider, and volumeListener stores the value. Since
        // userDragging is false here, the panel is shown directly.
        volumeSeekBar.setProgress(volume);
        showBandValue(0, volume);
    }

    @Override
    public void onVolumeDown(int volume) {
        super.onVolumeDown(volume);
        volumeSeekBar.setProgress(volume);
        showBandValue(0, volume);
    }

    /**
     * 音量进度条监听器：保存当前模式的音量，松手后写入偏好设置
     */
    private final SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change, whether from the user or from code, marks the effect changed,
            // stores the volume and records it as the live volume of the selected mode. With no
            // mode selected (-1), only the general volume is stored.
            onEffectChanged();
            EffectSettings.setVolume(progress);



            switch (selectedMode) {
                case 0:
                    MusicService.normalMusicVolume = progress;
                    break;
                case 1:
                    MusicService.musicModeMusicVolume = progress;
                    break;
                case 2:
                    MusicService.outdoorMusicVolume = progress;
                    break;
                case 3:
                    MusicService.meetingMusicVolume = progress;
                    break;
                case 4:
                    MusicService.sleepMusicVolume = progress;
                    break;
                case 5:
                    MusicService.muteMusicVolume = progress;
                    break;
            }


            // Only drags show the panel here; hardware volume keys show it through onVolumeUp and
            // onVolumeDown instead.
            if (userDragging) {
                showBandValue(0, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the final value is committed under the selected mode's key, so each mode
            // keeps its own saved volume; with no mode selected nothing is written. The hide timer
            // then starts.
            userDragging = false;
            switch (selectedMode) {
                case 0:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_NORMAL_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
                case 1:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_MUSIC_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
                case 2:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_OUTDOOR_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
                case 3:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_MEETING_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
                case 4:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_SLEEP_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
                case 5:
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("USER_MUTE_MODE_MUSIC_VOLUME_KEY"
                                    , seekBar.getProgress()).commit();
                    break;
            }
            scheduleHide();
        }
    };

    /**
     * 高音旋钮监听器：角度 0~315 度对应 0~1000
     */
    private final RotatView.OnChangeListener trebleKnobListener = new RotatView.OnChangeListener() {
        @Override
        public void onRotate(float degree) {
        }

        @Override
        public void onChange(float degree) {
            // 角度 0~315 度对应 0~1000
            final int strength = (int) (1000f * degree / RotatView.MAX_DEGREE);
            trebleArc.setDegree(trebleKnob.getDegree());
            onEffectChanged();
            EffectSettings.setTrebleStrength(strength);
            int value = (strength * 15) / 1000;
            showBandValue(2, value);
        }
    };

    /**
     * 低音旋钮监听器（逻辑同高音旋钮）
     */
    private final RotatView.OnChangeListener bassKnobListener = new RotatView.OnChangeListener() {
        @Override
        public void onRotate(float degree) {
        }

        @Override
        public void onChange(float degree) {
            // 角度 0~315 度对应 0~1000
            final int strength = (int) (1000f * degree / RotatView.MAX_DEGREE);
            bassArc.setDegree(bassKnob.getDegree());
            onEffectChanged();
            EffectSettings.setBassStrength(strength);
            int value = (strength * 15) / 1000;
            showBandValue(1, value);
        }
    };

    /**
     * 高音进度条监听器
     */
    private final SeekBar.OnSeekBarChangeListener trebleSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Progress is itself the 0 to 1000 strength, so it is stored directly. Integer
            // division shows 1000 as 15 but 999 as 14.
            onEffectChanged();
            EffectSettings.setTrebleStrength(progress);

            int value = (progress * 15) / 1000;
            if (userDragging) {
                showBandValue(2, value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // userDragging is one flag shared by the volume, bass and treble sliders.
            userDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userDragging = false;
        }
    };

    /**
     * 低音进度条监听器
     */
    private final SeekBar.OnSeekBarChangeListener bassSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same handling as treble: progress is stored as bass strength and shown under the low
            // label while dragging.
            onEffectChanged();
            EffectSettings.setBassStrength(progress);

            int value = (progress * 15) / 1000;
            if (userDragging) {
                showBandValue(1, value);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            userDragging = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            userDragging = false;
        }
    };

    /**
     * 数值面板自动隐藏处理器（消息 0 -> 隐藏面板）
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // The no-argument Handler uses the Looper of the thread that creates the fragment. Message
        // 0 from scheduleHide hides the panel, and other codes are ignored.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            if (message.what == 0) {
                dismissValuePanel();
            }
        }
    };
}
