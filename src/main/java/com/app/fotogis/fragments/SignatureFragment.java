/*
 * Captures a hand-drawn signature and records it for one protocol. The fragment works in one of
 * two modes picked by its factory: a fixed protocol given by protocolId, protocolType and kind, or
 * a dynamic form field given by dynamicProtocolId and fieldId; onCreate reads the arguments with
 * -1 defaults, and both saveSignature and navigateBack treat dynamicProtocolId > -1 as dynamic
 * mode. While resumed the fragment is registered on the EventBus so a back-press event returns
 * without saving. The nested SignaturePad collects the strokes and renders them to the bitmap that
 * is written as PNG.
 */
package com.app.fotogis.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.model.BortolazziProtocol;
import com.app.fotogis.model.BortolazziProtocol_Table;
import com.app.fotogis.model.EnacoProtocol;
import com.app.fotogis.model.EnacoProtocol_Table;
import com.app.fotogis.model.FieldData;
import com.app.fotogis.model.FieldData_Table;
import com.app.fotogis.model.NoldorProtocol;
import com.app.fotogis.model.NoldorProtocol_Table;
import com.app.fotogis.model.Protocol;
import com.app.fotogis.model.Protocol_Table;
import com.app.fotogis.modules.bus.events.NavigateToEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Signature capture for the protocol screens. Saving writes "kind_id.png" (for a dynamic field
 * "signature_<protocol>dynamicProtocol<field>.png") into the app's external Pictures folder, marks
 * the protocol as signed or stores the path in the field's FieldData, and returns to the protocol
 * screen. Back returns there without saving.
 */
public class SignatureFragment extends BaseFragment {

    /**
     * -1 means the fixed-protocol factory was not used; protocolType and kind stay null in dynamic
     * mode.
     */
    private int protocolId = -1;
    private String protocolType;
    private String kind;
    /**
     * Any value above -1 switches saving and navigation to the dynamic field path, whatever
     * protocolType holds.
     */
    private int dynamicProtocolId = -1;
    private Long fieldId = -1L;
    /**
     * Created in onCreateView, so saveSignature and the button listeners rely on the view having
     * been built.
     */
    private SignaturePad signaturePad;

    /**
     * kind is the file prefix and the flag to set: "signature" or "signatureContractor" for ALB,
     * "signature" for ENACO and BORTOLAZZI, "owner" or "worker" for NOLDOR.
     */
    public static BaseFragment newInstance(int protocolId, String protocolType, String kind) {
        return new SignatureFragment()
                .addArgumentInt("protocolId", protocolId)
                .addArgumentString("protocolType", protocolType)
                .addArgumentString("kind", kind);
    }

    /**
     * Leaves protocolId, protocolType and kind unset, so onCreate gives them -1 and null.
     */
    public static BaseFragment newInstance(int dynamicProtocolId, Long fieldId) {
        return new SignatureFragment()
                .addArgumentInt("dynamicProtocolId", dynamicProtocolId)
                .addArgumentLong("fieldId", fieldId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to defaults; for example, a fixed-protocol instance reads
        // dynamicProtocolId as -1 and so takes the protocolType branches.
        protocolId = getArgumentInt("protocolId", -1);
        protocolType = getArgumentString("protocolType", null);
        kind = getArgumentString("kind", null);
        dynamicProtocolId = getArgumentInt("dynamicProtocolId", -1);
        fieldId = getArgumentLong("fieldId", -1L);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_signature, container, false);
        FrameLayout padContainer = view.findViewById(R.id.fragment_signature_pad);
        signaturePad = new SignaturePad(getContext());
        // The pad fills the frame in both directions, so its size, and with it the saved bitmap
        // size, follows the layout slot.
        padContainer.addView(signaturePad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageButton backButton = view.findViewById(R.id.fragment_signature_back_button);
        ImageButton saveButton = view.findViewById(R.id.fragment_signature_save_button);
        Button clearButton = view.findViewById(R.id.fragment_signature_clear_button);
        // Back leaves without writing a file or touching the database.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignature();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so back-press events reach this fragment
        // only while it is resumed, and each register is matched before the next one.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new NavigateToEvent("protocol"));
        // getActions() can be null when the fragment has no host actions, in which case the bottom
        // bar is left as it is.
        if (getActions() != null)
            getActions().bottomBar().hide();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        navigateBack();
    }

    private void saveSignature() {
        // An untouched or cleared pad is rejected with a message, and the fragment stays open.
        if (signaturePad.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.signature_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: dynamicProtocolId 12 and fieldId 5 give "signature_12dynamicProtocol5.png";
        // kind "owner" and protocolId 7 give "owner_7.png". Signing again under the same name
        // replaces the earlier file, because FileOutputStream truncates it.
        String name = dynamicProtocolId > -1
                ? "signature_" + dynamicProtocolId + "dynamicProtocol" + fieldId + ".png"
                : kind + "_" + protocolId + ".png";
        File file = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            signaturePad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            com.inverce.mod.core.Log.e("Signature save error: ", e.getMessage());
            Toast.makeText(getContext(), getString(R.string.default_error_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // Dynamic mode stores the absolute file path as the field value, updating a matching
        // FieldData row if one is found and otherwise saving a new one.
        if (dynamicProtocolId > -1) {
            FieldData fieldData = SQLite.select().from(FieldData.class).where(FieldData_Table.id.eq(fieldId)).and(FieldData_Table.protocolDataId.eq(dynamicProtocolId)).querySingle();
            if (fieldData != null) {
                fieldData.setValue(file.getAbsolutePath());
                fieldData.update();
            } else {
                fieldData = new FieldData();
                fieldData.setFieldId(fieldId);
                fieldData.setProtocolDataId(dynamicProtocolId);
                fieldData.setValue(file.getAbsolutePath());
                fieldData.save();
            }
        } else if ("ALB".equals(protocolType)) {
            Protocol protocol = SQLite.select().from(Protocol.class).where(Protocol_Table.id.eq(protocolId)).querySingle();
            // Only "signatureContractor" sets the contractor flag; any other kind marks the main
            // signature.
            if ("signatureContractor".equals(kind)) {
                protocol.setHasConstructorSignature(true);
            } else {
                protocol.setHasSignature(true);
            }
            protocol.update();
        } else if ("ENACO".equals(protocolType)) {
            EnacoProtocol protocol = SQLite.select().from(EnacoProtocol.class).where(EnacoProtocol_Table.id.eq(protocolId)).querySingle();
            protocol.setHasSignature(true);
            protocol.update();
        } else if ("NOLDOR".equals(protocolType)) {
            NoldorProtocol protocol = SQLite.select().from(NoldorProtocol.class).where(NoldorProtocol_Table.id.eq(protocolId)).querySingle();
            // Only "worker" sets the worker flag; any other kind marks the owner signature.
            if ("worker".equals(kind)) {
                protocol.setWorkerSignature(true);
            } else {
                protocol.setOwnerSignature(true);
            }
            protocol.update();
        } else if ("BORTOLAZZI".equals(protocolType)) {
            BortolazziProtocol protocol = SQLite.select().from(BortolazziProtocol.class).where(BortolazziProtocol_Table.id.eq(protocolId)).querySingle();
            protocol.setHasSignature(true);
            protocol.update();
        }
        // Reached after every branch, including a protocolType that matches none, in which case
        // only the file was written.
        navigateBack();
    }

    /**
     * Returns to the protocol screen the signature was opened from, with its id.
     */
    private void navigateBack() {
        if (getActions() == null) return;
        // Dynamic mode is checked first; ALB and any unrecognised type fall through to PDFFragment
        // with protocolId.
        if (dynamicProtocolId > -1) {
            getActions().navigateTo(DynamicProtocolFragment.newInstance(dynamicProtocolId), false);
        } else if ("ENACO".equals(protocolType)) {
            getActions().navigateTo(ENACOProtocol.newInstance(protocolId), false);
        } else if ("NOLDOR".equals(protocolType)) {
            getActions().navigateTo(NoldorProtocolFragment.newInstance(protocolId), false);
        } else if ("BORTOLAZZI".equals(protocolType)) {
            getActions().navigateTo(BortolazziProtocolFragment.newInstance(protocolId), false);
        } else {
            getActions().navigateTo(PDFFragment.newInstance(protocolId), false);
        }
    }

    /**
     * Drawing surface: black strokes on white, one path per touch gesture.
     */
    static class SignaturePad extends View {
        /**
         * One Path holds every stroke until clear(), so all strokes are drawn again on each
         * onDraw.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Becomes false on the first touch-down and true again only through clear().
         */
        private boolean empty = true;

        SignaturePad(Context context) {
            super(context);
            // The background is part of what draw() paints in getBitmap, so the saved PNG is white
            // behind the strokes, not transparent.
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction() is not masked, so pointer and cancel actions reach the default branch
            // and return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // moveTo starts a new subpath, so separate strokes are not joined by a line.
                    path.moveTo(event.getX(), event.getY());
                    // A tap without movement still leaves a dot.
                    path.lineTo(event.getX() + 0.1f, event.getY());
                    empty = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Up adds the lift-off point as the last segment of the stroke.
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            // Requests onDraw so the new segment appears while the finger moves.
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap getBitmap() {
            // Bitmap.createBitmap rejects a width or height of 0, which a view has before layout;
            // Math.max keeps both at least 1, giving a 1x1 image in that case.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            // draw() paints the white background and then onDraw's path into the bitmap at the
            // view's current size.
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
