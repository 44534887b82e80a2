/*
 * Lets the user draw, add shapes and place text on an image, then writes the edited image back to
 * disk and moves on to the next screen. The newInstance factories store a photo path and/or
 * protocol ids as arguments, onCreate reads them into fields, and onCreateView loads and rotates
 * the bitmap, wraps it in the doodle view and wires every button to that view. The fields
 * photoPath, protocolId, dynamicProtocolId and fieldId are read by loading, saving and back
 * navigation alike: they pick the file that is read, the file that is written and the fragment
 * shown next. Saving runs from the save button through the doodle view's onSaved callback into a
 * background task that encodes and writes the image, then posts navigation back to the UI thread.
 */
package com.app.fotogis.fragments;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleText;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.dialog.DialogController;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.Photo;
import com.app.fotogis.model.Photo_Table;
import com.app.fotogis.tools.Tools;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.views.DoodleOnTouchGestureListenerLocal;
import com.app.fotogis.views.DoodleViewLocal;
import com.bumptech.glide.Glide;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements View.OnTouchListener so that one onTouch handler serves both the doodle view and the
 * main layout, closing any open picker when either is touched.
 */
public class EditPhotoFragmentDoodle extends BaseFragment implements View.OnTouchListener {
    /**
     * Layout the doodle view is added to in initImage; it stays empty until then.
     */
    ViewGroup container;
    DoodleViewLocal mDoodleView;
    DoodleOnTouchGestureListenerLocal mTouchGestureListener;

    ImageButton saveBtn, colorButton, penButton, undoButton, textButton, eraserBtn, mosaicBtn, handBtn;
    Button backButton, colorRed, colorGreen, colorBlue, colorBlack, colorWhite, colorOrange, colorPurple, colorTeal, colorYellow;

    ImageButton arrowBtn, lineBtn, hollowCircleBtn, fillCircleBtn, hollowRectBtn, fillRectBtn;
    ImageButton penBtn, optionsButton, penChooserButton;
    RelativeLayout colorPicker;
    LinearLayout optionsPicker;
    LinearLayout penPicker;
    RelativeLayout mainLayout;
    TextView selectedColor;
    /**
     * Pen size dialog, built on the first tap of the pen button and then reused, so the seek bar
     * keeps its listener and last position.
     */
    private Dialog dialog_pen;
    private String photoPath;
    private String protocolType;
    /**
     * The -1 and null defaults mean "not given"; navigateBack, initBitmap and saveImage test the
     * ids with > -1 and the path against null.
     */
    private String photoNumber = null;
    private int protocolId = -1;
    private int dynamicProtocolId = -1;
    private Long fieldId = -1L;
    /**
     * Stroke width, default 15. It is saved in onSaveInstanceState and restored in onCreate, and
     * reapplied to the doodle view in onReady and whenever an item is selected or created.
     */
    int penSize = 15;
    /**
     * Current drawing color as an ARGB int, default red. It survives recreation in the same way as
     * penSize, and initColor and the plain pen button push it back into the doodle view.
     */
    int color = Color.RED;
    /**
     * Bitmap handed to the doodle view, possibly scaled down from adjustedBitmap. It stays null if
     * loading threw an IOException, and because initBitmap only loads while it is null, it is kept
     * when the view is recreated on the same fragment instance.
     */
    Bitmap bitmap = null;
    /**
     * Decoded image after rotation and before any scaling. Below API 23 saveImage scales the
     * edited result back up to this size.
     */
    Bitmap adjustedBitmap;


    /**
     * The factories differ only in which arguments they store; the keys must match those read in
     * onCreate. Without a photo path the fragment edits the protocol image file rather than a
     * photo.
     */
    public static BaseFragment newInstance(String photoPath) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("photoPath", photoPath);
    }

    public static BaseFragment newInstance(int protocolId, String protocolType) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("protocolType", protocolType)
                .addArgumentInt("protocolId", protocolId);
    }

    public static BaseFragment newInstance(int protocolId, String protocolType, String photoNumber) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("protocolType", protocolType)
                .addArgumentString("photoNumber", photoNumber)
                .addArgumentInt("protocolId", protocolId);

    }

    public static BaseFragment newInstance(String photoPath, int protocolId, String protocolType) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("photoPath", photoPath)
                .addArgumentString("protocolType", protocolType)
                .addArgumentInt("protocolId", protocolId);
    }

    public static BaseFragment newInstance(String photoPath, int protocolId, String protocolType, String photoNumber) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("photoPath", photoPath)
                .addArgumentString("protocolType", protocolType)
                .addArgumentString("photoNumber", photoNumber)
                .addArgumentInt("protocolId", protocolId);
    }


    /**
     * Dynamic-protocol variants store fieldId, which becomes part of the protocol image file name
     * built in initBitmap and saveImage.
     */
    public static BaseFragment newInstance(String photoPath, int dynamicProtocolId, Long fieldId) {
        return new EditPhotoFragmentDoodle()
                .addArgumentString("photoPath", photoPath)
                .addArgumentInt("dynamicProtocolId", dynamicProtocolId)
                .addArgumentLong("fieldId", fieldId);
    }

    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId) {
        return new EditPhotoFragmentDoodle()
                .addArgumentInt("dynamicProtocolId", dynamicProtocolId)
                .addArgumentLong("fieldId", fieldId);
    }


    /**
     * With no arguments photoPath is null and both ids are -1, so initBitmap builds the name
     * "satellite_-1.png" from protocolId.
     */
    public static EditPhotoFragmentDoodle newInstance() {
        return new EditPhotoFragmentDoodle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read here, before onCreateView needs them. protocolType and photoNumber
        // fall back to the current field values, which are null at this point.
        photoPath = getArgumentString("photoPath", null);
        protocolId = getArgumentInt("protocolId", -1);
        dynamicProtocolId = getArgumentInt("dynamicProtocolId", -1);
        fieldId = getArgumentLong("fieldId", -1L);
        protocolType = getArgumentString("protocolType", protocolType);
        photoNumber = getArgumentString("photoNumber", photoNumber);

        // Only pen size and color are restored; the strokes themselves are not part of the saved
        // state.
        if (savedInstanceState != null) {
            penSize = savedInstanceState.getInt("penSize");
            color = savedInstanceState.getInt("color");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: views must be found before listeners are set, the bitmap must be loaded
        // before initImage builds the doodle view around it, and initColor needs the doodle view
        // that initImage creates.
        View view = inflater.inflate(R.layout.fragment_edit_photo_doodle, container, false);
        findViewsById(view);
        setOnClickListeners();
        initBitmap();
        initImage();
        initColor();
        // When a protocol type was given the tool chooser (pen, mosaic, eraser) is hidden, and the
        // undo button is re-anchored below the options button to take its place.
        if (protocolType != null) {
            penChooserButton.setVisibility(View.INVISIBLE);
            ((RelativeLayout.LayoutParams) undoButton.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.fragment_edit_photo_options);

        }

        // Glide's clearDiskCache must not be called on the main thread, so it runs on a separate
        // thread.
        Thread clearDiskCacheThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(IM.activity()).clearDiskCache();
            }
        });
        clearDiskCacheThread.start();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause; EventBus throws if the same
        // subscriber registers twice. While resumed this fragment receives OnBackPressedEvent.
        EventBus.getDefault().register(this);
        // Tells other subscribers the current screen is "protocol"; any reaction to it happens in
        // their handlers.
        EventBus.getDefault().post(new NavigateToEvent("protocol"));
        if (getActions() != null)
            getActions().bottomBar().hide();
        // Locks portrait while editing; onPause sets the orientation back to unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        //enable rotation again
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onDestroy() {
        // Resets the argument fields to their "not given" values when the fragment is destroyed.
        photoPath = null;
        protocolId = -1;
        dynamicProtocolId = -1;
        fieldId = null;
        protocolType = null;
        photoNumber = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read back in onCreate.
        outState.putInt("penSize", penSize);
        outState.putInt("color", color);
    }

    //Initialize all views with their respective elements from the layout
    private void findViewsById(View view) {
        // The casts must match the widget types in the layout, or findViewsById throws
        // ClassCastException.
        container = (ViewGroup) view.findViewById(R.id.doodle_container);
        saveBtn = (ImageButton) view.findViewById(R.id.fragment_edit_photo_doodle_save_button);
        backButton = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_back_button);
        colorButton = (ImageButton) view.findViewById(R.id.fragment_edit_photo_doodle_color);
        penButton = (ImageButton) view.findViewById(R.id.fragment_edit_photo_doodle_pen);
        optionsButton = view.findViewById(R.id.fragment_edit_photo_options);
        penChooserButton = view.findViewById(R.id.fragment_edit_photo_pen);
        undoButton = view.findViewById(R.id.fragment_edit_photo_undo);
        textButton = view.findViewById(R.id.fragment_edit_photo_text);
        colorPicker = (RelativeLayout) view.findViewById(R.id.fragment_edit_photo_doodle_color_picker);
        optionsPicker = view.findViewById(R.id.fragment_edit_photo_doodle_options_picker);
        penPicker = view.findViewById(R.id.fragment_edit_photo_doodle_pen_picker);
        colorRed = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_red);
        colorGreen = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_green);
        colorBlue = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_blue);
        colorBlack = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_black);
        colorWhite = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_white);
        colorOrange = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_orange);
        colorPurple = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_purple);
        colorTeal = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_teal);
        colorYellow = (Button) view.findViewById(R.id.fragment_edit_photo_doodle_color_yellow);
        selectedColor = (TextView) view.findViewById(R.id.fragment_edit_photo_doodle_color_selected);
        mainLayout = (RelativeLayout) view.findViewById(R.id.fragment_edit_photo_doodle_main_layout);
        handBtn = view.findViewById(R.id.btn_hand_write);
        penBtn = view.findViewById(R.id.btn_pen);
        mosaicBtn = view.findViewById(R.id.btn_mosaic);
        eraserBtn = view.findViewById(R.id.btn_eraser);
        arrowBtn = view.findViewById(R.id.btn_arrow);
        lineBtn = view.findViewById(R.id.btn_line);
        hollowCircleBtn = view.findViewById(R.id.btn_holl_circle);
        fillCircleBtn = view.findViewById(R.id.btn_fill_circle);
        hollowRectBtn = view.findViewById(R.id.btn_holl_rect);
        fillRectBtn = view.findViewById(R.id.btn_fill_rect);
    }

    //Set all onClick listeners
    private void setOnClickListeners() {
        //Save button
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save() renders the drawing; the result arrives in the onSaved callback set up in
                // initImage, which starts saveImage.
                mDoodleView.save();
            }
        });
        //Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        //Color chooser UI button
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picker is shown by making it VISIBLE and animating it to translationX 0 and
                // alpha 1. The hide methods only animate it off to the side and to alpha 0, so
                // onTouch uses alpha == 1 to tell whether it is open.
                colorPicker.setVisibility(View.VISIBLE);
                colorPicker.animate().translationX(0).setDuration(300).alpha(1).start();
            }
        });
        //Shape chooser UI button
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsPicker.setVisibility(View.VISIBLE);
                optionsPicker.animate().translationX(0).setDuration(300).alpha(1).start();
            }
        });
        //Tool chooser UI button
        penChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                penPicker.setVisibility(View.VISIBLE);
                penPicker.animate().translationX(0).setDuration(300).alpha(1).start();
            }
        });
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built only once; later taps just show it again.
                if (dialog_pen == null) {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.change_pen_size);

                    Button cancelResBtn = (Button) dialog.findViewById(R.id.cancelResBtn);
                    cancelResBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismisses through the field, which is assigned further down before
                            // the dialog can be shown and clicked.
                            dialog_pen.dismiss();
                        }
                    });

                    final TextView seekbarValue = (TextView) dialog.findViewById(R.id.seekbarValue);
                    seekbarValue.setText(Integer.toString(penSize));

                    AppCompatSeekBar penBar = (AppCompatSeekBar) dialog.findViewById(R.id.penBar);
                    penBar.setProgress(penSize);
                    penBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // A progress of 0 is clamped to 1, so the label, the doodle view and
                            // penSize never hold a zero width; dragging to 0 shows "1" and draws
                            // with width 1.
                            if (progress < 1) {
                                seekbarValue.setText(Integer.toString(1));
                                mDoodleView.setSize(1);
                                penSize = 1;

                            } else {
                                seekbarValue.setText(Integer.toString(progress));
                                mDoodleView.setSize(progress);
                                penSize = progress;
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    dialog_pen = dialog;

                    // The activity's system UI visibility flags are copied onto the dialog's decor
                    // view so it uses the same bar settings; the not-focusable flag is set around
                    // that copy and then cleared again.
                    dialog_pen.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog_pen.getWindow().getDecorView().setSystemUiVisibility(
                            getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    dialog_pen.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }

                // Shows the dialog only if it is not already showing, so repeated taps do nothing
                // while it is open.
                if (dialog_pen != null && !dialog_pen.isShowing()) {
                    dialog_pen.show();
                }
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.undo();
            }
        });
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text button works as a toggle: if an item is selected it acts as the confirm
                // tick and restores the normal controls; otherwise it starts text entry.
                if (mTouchGestureListener.getSelectedItem() != null) {
                    turnOffTextOption();
                } else {
                    mDoodleView.setPen(DoodlePen.TEXT);
                    createDoodleText();
                    // While entering text only the text button (now a tick) is left to tap;
                    // turnOffTextOption makes the same six views visible again.
                    undoButton.setVisibility(View.INVISIBLE);
                    penChooserButton.setVisibility(View.INVISIBLE);
                    optionsButton.setVisibility(View.INVISIBLE);
                    penButton.setVisibility(View.INVISIBLE);
                    colorButton.setVisibility(View.INVISIBLE);
                    selectedColor.setVisibility(View.INVISIBLE);
                    textButton.setImageResource(R.drawable.button_tick);
                }
            }
        });
        //Color options button
        colorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.RED);
                colorRed.setText("✔");
            }
        });
        colorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.GREEN);
                colorGreen.setText("✔");
            }
        });
        colorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.BLUE);
                colorBlue.setText("✔");
            }
        });
        colorBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.BLACK);
                colorBlack.setText("✔");
            }
        });
        colorWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.WHITE);
                colorWhite.setText("✔");
            }
        });
        colorOrange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three non-constant colors are parsed from hex strings; initColor compares
                // against the same strings, so the two places must stay in step.
                changeColor(Color.parseColor("#FF9800"));
                colorOrange.setText("✔");
            }
        });
        colorPurple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.parseColor("#9C27B0"));
                colorPurple.setText("✔");
            }
        });
        colorTeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.parseColor("#00BCD4"));
                colorTeal.setText("✔");
            }
        });
        colorYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeColor(Color.YELLOW);
                colorYellow.setText("✔");
            }
        });
        //Shape picker
        handBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each shape button sets the doodle shape and puts that shape's icon on the
                // options button, so the button shows the current shape.
                mDoodleView.setShape(DoodleShape.HAND_WRITE);
                optionsButton.setImageResource(R.drawable.doodle_ic_handwrite);
                hideOptionsPicker();
            }
        });
        arrowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.ARROW);
                optionsButton.setImageResource(R.drawable.doodle_ic_arrow);
                hideOptionsPicker();
            }
        });
        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.LINE);
                optionsButton.setImageResource(R.drawable.doodle_ic_line);
                hideOptionsPicker();
            }
        });
        hollowCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.HOLLOW_CIRCLE);
                optionsButton.setImageResource(R.drawable.doodle_ic_hollow_circle);
                hideOptionsPicker();
            }
        });
        fillCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.FILL_CIRCLE);
                optionsButton.setImageResource(R.drawable.doodle_ic_fill_circle);
                hideOptionsPicker();
            }
        });
        hollowRectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.HOLLOW_RECT);
                optionsButton.setImageResource(R.drawable.doodle_ic_hollow_rect);
                hideOptionsPicker();
            }
        });
        fillRectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.setShape(DoodleShape.FILL_RECT);
                optionsButton.setImageResource(R.drawable.doodle_ic_fill_rect);
                hideOptionsPicker();
            }
        });
        //Pen picker
        penBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain pen re-enables the color button and reapplies the stored color,
                // because mosaic replaces the view's color with a bitmap color.
                colorButton.setEnabled(true);
                mDoodleView.setPen(DoodlePen.BRUSH);
                mDoodleView.setColor(new DoodleColor(color));
                penChooserButton.setImageResource(R.drawable.doodle_ic_pen);
                hidePenPicker();
            }
        });
        mosaicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorButton.setEnabled(false);
                mDoodleView.setPen(DoodlePen.BRUSH);
                // Mosaic is a brush whose color is a scaled copy of the image with level 20. The
                // color button is disabled because picking a color would call setColor and replace
                // the mosaic.
                mDoodleView.setColor(getMosaicColor(20));
                penChooserButton.setImageResource(R.drawable.doodle_ic_mosaic);
                hidePenPicker();
            }
        });
        eraserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorButton.setEnabled(false);
                // The eraser does not use a color, so the color button is disabled.
                mDoodleView.setPen(DoodlePen.ERASER);
                penChooserButton.setImageResource(R.drawable.doodle_ic_eraser);
                hidePenPicker();
            }
        });
        //Close the pickers when touching the main layout
        mainLayout.setOnTouchListener(this);
    }

    /**
     * Stores the color, clears all check marks, applies the color to the view and the label, then
     * hides the picker; the calling button adds its own check mark afterwards.
     */
    private void changeColor(int color) {
        this.color = color;
        resetColorSelection();
        mDoodleView.setColor(new DoodleColor(color));
        selectedColor.setTextColor(color);
        hidePicker();
    }

    private void resetColorSelection() {
        colorRed.setText("");
        colorGreen.setText("");
        colorBlue.setText("");
        colorBlack.setText("");
        colorWhite.setText("");
        colorOrange.setText("");
        colorPurple.setText("");
        colorTeal.setText("");
        colorYellow.setText("");
    }

    private void hidePicker() {
        // Slides the picker out by its current width and fades it to alpha 0; its visibility stays
        // VISIBLE.
        colorPicker.animate().translationX(colorPicker.getWidth()).alpha(0).setDuration(300).start();
    }

    private void hideOptionsPicker() {
        optionsPicker.animate().translationX(optionsPicker.getWidth()).alpha(0).setDuration(300).start();
    }

    private void hidePenPicker() {
        penPicker.animate().translationX(penPicker.getWidth()).alpha(0).setDuration(300).start();
    }

    //Initialize the image
    private void initImage() {
        // The doodle view is built from the loaded bitmap. onSaved gets the rendered bitmap, shows
        // the busy animation and passes the bitmap to saveImage.
        mDoodleView = new DoodleViewLocal(IM.context(), bitmap, true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable runnable) {
                if (getActions() != null) {
                    getActions().showAnimation();
                }
                saveImage(bitmap);
            }

            @Override
            public void onReady(IDoodle doodle) {
                // Applies the stored pen size once the view is ready.
                mDoodleView.setSize(penSize);
            }
        }, null);
        // Each selection or creation of a selectable item sets the size back to penSize, so
        // changing items never leaves a different width active.
        mTouchGestureListener = new DoodleOnTouchGestureListenerLocal(mDoodleView,
                new DoodleOnTouchGestureListener.ISelectionListener() {
                    @Override
                    public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
                        mDoodleView.setSize(penSize);
                    }

                    @Override
                    public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                        mDoodleView.setSize(penSize);
                    }

                });
        // The detector feeds gestures to the gesture listener. The fragment's onTouch is also set
        // on the view and returns false, so the view still handles the touch and drawing goes on.
        DoodleTouchDetector touchDetector = new DoodleTouchDetector(IM.context(), mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(touchDetector);
        mDoodleView.setOnTouchListener(this);
        // Starts with the brush, freehand shape and the stored color.
        mDoodleView.setPen(DoodlePen.BRUSH);
        mDoodleView.setShape(DoodleShape.HAND_WRITE);
        mDoodleView.setColor(new DoodleColor(color));
        container.addView(mDoodleView);
    }

    /**
     * Shrinks the current image by 1/level, then gives the color a matrix scaling it back up by
     * level, so each small pixel covers a level×level block. With level 20 a 2000×1000 image
     * becomes 100×50, and each pixel is drawn over a 20×20 area.
     */
    private DoodleColor getMosaicColor(int level) {
        Matrix mosaicMatrix = new Matrix();
        mosaicMatrix.setScale(1F / level, 1F / level);
        final Bitmap mosaicBitmap = Bitmap.createBitmap(mDoodleView.getBitmap(), 0, 0,
                mDoodleView.getBitmap().getWidth(),
                mDoodleView.getBitmap().getHeight(),
                mosaicMatrix, true);
        // The matrix is reset before reuse so the upscale does not combine with the earlier
        // downscale.
        mosaicMatrix.reset();
        mosaicMatrix.setScale(level, level);
        DoodleColor color = new DoodleColor(mosaicBitmap, mosaicMatrix);
        color.setLevel(level);
        return color;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a picker at exactly alpha 1, fully shown after its animation, is closed; one still
        // fading in or out is left alone.
        if (colorPicker.getAlpha() == 1) {
            hidePicker();
        }
        if (optionsPicker.getAlpha() == 1) {
            hideOptionsPicker();
        }
        if (penPicker.getAlpha() == 1) {
            hidePenPicker();
        }
        // Returning false lets the touched view handle the event itself, so drawing and layout
        // touches still work.
        return false;
    }

    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        navigateBack();
    }

    /**
     * The target depends on the fields: without a photo path it returns to the map for the dynamic
     * or plain protocol; with one it returns to the photo wizard with the protocol context. For
     * example, photoPath set, protocolId 5 → wizard with protocol 5; photoPath set and both ids -1
     * → wizard with the path only.
     */
    private void navigateBack() {
        if (photoPath == null) {
            if (dynamicProtocolId > -1) {
                getActions().navigateTo(FragmentMapboxMap.newInstance(dynamicProtocolId, fieldId), false);
            } else {
                getActions().navigateTo(FragmentMapboxMap.newInstance(protocolId, protocolType), false);
            }

        } else {
            if (protocolId > -1) {
                getActions().navigateTo(
                        PhotoWizardFragment.newInstance(photoPath, protocolId, protocolType, photoNumber),
                        false);
            } else if (dynamicProtocolId > -1) {
                getActions().navigateTo(
                        PhotoWizardFragment.newInstance(photoPath, dynamicProtocolId, fieldId),
                        false);
            } else {
                getActions().navigateTo(PhotoWizardFragment.newInstance(photoPath), false);
            }
        }
    }

    public void initBitmap() {

        // Loads only once per fragment instance; a later onCreateView reuses the bitmap already
        // loaded.
        if (bitmap == null) {
            try {
                File f = null;

                Matrix matrix = new Matrix();
                // A photo is rotated according to its EXIF orientation; the protocol image file is
                // used as it is.
                if (photoPath != null) {
                    f = new File(photoPath);
                    Uri uri = Uri.fromFile(new File(photoPath));
                    ExifInterface exif = new ExifInterface(uri.getPath());
                    // Defaults to 1 (normal) when the tag is missing, which exifToDegrees maps to
                    // 0 degrees.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    int currentbitmapRotation = exifToDegrees(orientation);

                    if (orientation != 0) {
                        matrix.preRotate(currentbitmapRotation);
                    }
                } else {
                    // The file name must match the one saveImage writes, e.g. protocolId 7 →
                    // "satellite_7.png", dynamic id 3 with field 12 →
                    // "satellite_3dynamicProtocol12.png".
                    String protocolIdPath = protocolId + "";

                    if (dynamicProtocolId > -1) {
                        protocolIdPath = dynamicProtocolId + "dynamicProtocol" + fieldId;
                    }

                    f = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            "satellite_" + protocolIdPath + ".png");
                }

                // Decodes the file at full size through the content resolver.
                Bitmap rotateBitmap = MediaStore.Images.Media.getBitmap(IM.activity().getContentResolver(), Uri.fromFile(f));

                // Applies the rotation; for a 0-degree matrix the result has the same size as the
                // decoded image.
                adjustedBitmap = Bitmap.createBitmap(rotateBitmap, 0, 0, rotateBitmap.getWidth(), rotateBitmap.getHeight(), matrix, true);

                // From API 23, images on devices whose lowercased brand contains one fixed string
                // are halved (4000×3000 → 2000×1500) and others are used as they are; below API 23
                // each side loses 50 pixels (4000×3000 → 3950×2950).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.BRAND.toLowerCase().contains("huawei")) {
                        bitmap = Bitmap.createScaledBitmap(adjustedBitmap, adjustedBitmap.getWidth() / 2, adjustedBitmap.getHeight() / 2, true);
                    } else {
                        bitmap = adjustedBitmap;
                    }
                } else {
                    bitmap = Bitmap.createScaledBitmap(adjustedBitmap, adjustedBitmap.getWidth() - 50, adjustedBitmap.getHeight() - 50, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the check mark for the stored color, for example after recreation; it needs
     * mDoodleView, so it runs after initImage.
     */
    public void initColor() {
        resetColorSelection();
        mDoodleView.setColor(new DoodleColor(color));
        selectedColor.setTextColor(color);
        // Only compile-time constants can be case labels, so the three parsed colors are checked
        // in the default branch; a color matching none of them leaves every button unmarked.
        switch (color) {
            case Color.RED:
                colorRed.setText("✔");
                break;
            case Color.GREEN:
                colorGreen.setText("✔");
                break;
            case Color.BLUE:
                colorBlue.setText("✔");
                break;
            case Color.BLACK:
                colorBlack.setText("✔");
                break;
            case Color.YELLOW:
                colorYellow.setText("✔");
                break;
            case Color.WHITE:
                colorWhite.setText("✔");
                break;
            default:
                if (color == Color.parseColor("#FF9800")) {
                    colorOrange.setText("✔");
                } else if (this.color == Color.parseColor("#9C27B0")) {
                    colorPurple.setText("✔");
                } else if (this.color == Color.parseColor("#00BCD4")) {
                    colorTeal.setText("✔");
                }
                break;
        }
    }

    /**
     * Encoding and writing happen off the UI thread. THREAD_POOL_EXECUTOR lets the task run in
     * parallel instead of queuing behind other serial AsyncTasks.
     */
    public void saveImage(final Bitmap bm) {
        AsyncTask<Void, Void, Void> saveImage = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Without a photo path the edited protocol image overwrites its PNG file;
                // otherwise the photo and its thumbnail are rewritten.
                if (EditPhotoFragmentDoodle.this.photoPath == null) {
                    Bitmap adjustedBm;
                    // Below API 23 the result is scaled back to adjustedBitmap's size, undoing the
                    // 50-pixel shrink from initBitmap (3950×2950 → 4000×3000). From API 23 the
                    // bitmap is written at the size it arrived with.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        adjustedBm = Bitmap.createScaledBitmap(bm, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), true);
                    } else {
                        adjustedBm = bm;
                    }

                    // Same naming rule as in initBitmap, so the file read for editing is the one
                    // overwritten.
                    String protocolIdPath = protocolId + "";

                    if (dynamicProtocolId > -1) {
                        protocolIdPath = dynamicProtocolId + "dynamicProtocol" + fieldId;
                    }

                    File file = new File(
                            IM
                                    .context()
                                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                            "satellite_" + protocolIdPath + ".png");

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    // Encoded once as PNG, as the file name says. The bytes are written to the file.
                    adjustedBm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    byte[] byteArray = outputStream.toByteArray();
                    // The bitmap can be recycled once its bytes are in the array. From API 23
                    // adjustedBm is the bitmap passed in by the doodle view, so that bitmap is
                    // recycled too.
                    adjustedBm.recycle();
                    try {
                        // The finally block closes the stream even if the write throws; the
                        // exception still reaches the catch below.
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                            bos.write(byteArray);
                            bos.flush();
                        } finally {
                            bos.close();
                        }

                        // we are not on the ui thread
                        // so, post code on UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // for dynamic protocol
                                if (dynamicProtocolId > -1) {
                                    getActions().navigateTo(
                                            DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
                                } else if (protocolType.equals("ALB")) {
                                    getActions().navigateTo(
                                            PDFFragment.newInstance(protocolId), false);
                                } else if (protocolType.equals("NOKIA")) {
                                    getActions().navigateTo(
                                            NokiaProtocolFragment.newInstance(protocolId), false);
                                } else if (protocolType.equals("ENACO")) {
                                    getActions().navigateTo(
                                            ENACOProtocol.newInstance(protocolId), false);
                                } else if (protocolType.equals("NOLDOR")) {
                                    getActions().navigateTo(
                                            NoldorProtocolFragment.newInstance(protocolId), false);
                                } else if (protocolType.equals("BORTOLAZZI")) {
                                    getActions().navigateTo(
                                            BortolazziProtocolFragment.newInstance(protocolId), false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any failure here, including opening the file, ends in showSaveError.
                        e.printStackTrace();
                        showSaveError();
                    }


                } else {
                    // The Photo row is looked up by its image path to get both the main and
                    // thumbnail file paths.
                    Photo photo = SQLite.select()
                            .from(Photo.class)
                            .where(Photo_Table.imageFilePath.eq(EditPhotoFragmentDoodle.this.photoPath))
                            .querySingle();

                    Bitmap adjustedBm;
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        adjustedBm = Bitmap.createScaledBitmap(bm, adjustedBitmap.getWidth(), adjustedBitmap.getHeight(), true);
                    } else {
                        adjustedBm = bm;
                    }

                    File file = new File(photo.getImageFilePath());
                    File fileSmall = new File(photo.getImageThumbnailPath());

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    // JPEG at quality 100 for the main file.
                    adjustedBm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    byte[] byteArray = outputStream.toByteArray();
                    adjustedBm.recycle();
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                            bos.write(byteArray);
                            bos.flush();
                        } finally {
                            bos.close();
                        }

                        FileOutputStream fos = new FileOutputStream(fileSmall);
                        try {
                            // The thumbnail is decoded from the bytes just written and re-encoded
                            // as JPEG at quality 50; it has the same pixel size and is smaller
                            // only through compression.
                            Bitmap bmSmall = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                            bmSmall.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // we are not on the ui thread
                        // so, post code on UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (protocolId > -1) {
                                    getActions().navigateTo(
                                            PhotoWizardFragment.newInstance(photoPath, protocolId, protocolType, photoNumber),
                                            false);
                                } else if (dynamicProtocolId > -1) {
                                    getActions().navigateTo(
                                            PhotoWizardFragment.newInstance(photoPath, dynamicProtocolId, fieldId),
                                            false);
                                } else {
                                    getActions().navigateTo(
                                            PhotoWizardFragment.newInstance(photoPath),
                                            false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        showSaveError();
                    }
                }
                return null;// End background job
            }
        };

        saveImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writing the edited image failed: the animation goes and the user is told. The editor stays
     * open with the drawing.
     */
    private void showSaveError() {
        // Called from doInBackground, so the UI work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActions() != null) {
                    getActions().hideAnimation();
                }
                Tools.showToast(IM.context(), IM.context().getResources().getString(R.string.default_error_msg));
            }
        });
    }

    /**
     * Opens the text input dialog. Confirming adds a text item from the entered string; cancelling
     * leaves text mode.
     */
    private void createDoodleText() {
        final Dialog dialog = DialogController.showInputTextDialog(IM.activity(), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog hands the text over through the view's tag. It is trimmed, and blank
                // input returns without adding an item.
                String text = (v.getTag() + "").trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // Places the text at (500, 500) with size 500, using copy() of the doodle view's
                // current color.
                DoodleText doodleText = new DoodleText(mDoodleView, text,
                        500,
                        mDoodleView.getColor().copy(),
                        500, 500);
                mDoodleView.addItem(doodleText);
                // Selecting the new item means the next tap on the text button sees a selection
                // and runs turnOffTextOption.
                mTouchGestureListener.setSelectedItem(doodleText);
            }
        }, null);

        ((TextView) dialog.findViewById(R.id.doodle_text_enter_btn)).setText(R.string.confirm);

        TextView cancelButton = (TextView) dialog.findViewById(R.id.doodle_text_cancel_btn);
        cancelButton.setText(R.string.cancel);

        ((EditText) dialog.findViewById(R.id.doodle_selectable_edit)).requestFocus();

        // Cancel restores the normal controls before closing the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnOffTextOption();
                dialog.dismiss();
            }
        });
    }

    /**
     * Clears the selection, switches back to the brush and makes the hidden controls visible
     * again, with the text icon in place of the tick.
     */
    private void turnOffTextOption() {
        mTouchGestureListener.setSelectedItem(null);
        mDoodleView.setPen(DoodlePen.BRUSH);
        undoButton.setVisibility(View.VISIBLE);
        penChooserButton.setVisibility(View.VISIBLE);
        optionsButton.setVisibility(View.VISIBLE);
        penButton.setVisibility(View.VISIBLE);
        colorButton.setVisibility(View.VISIBLE);
        selectedColor.setVisibility(View.VISIBLE);
        textButton.setImageResource(R.drawable.ic_insert_text);
    }

    /**
     * Maps the three rotation values to degrees; every other value, including mirrored
     * orientations, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        } else {
            return 0;
        }
    }

    private static class MosaicPen implements IDoodlePen {

        @Override
        public void drawHelpers(Canvas canvas, IDoodle doodle) {

        }

        @Override
        public void config(IDoodleItem item, Paint paint) {

        }

        @Override
        public IDoodlePen copy() {
            return this;
        }
    }
}
