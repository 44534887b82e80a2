/*
 * Shows the photo types as a row of cells, each with a localized label and an image button. Clicks
 * on either view are passed to the OnTypeClickListener. Each image is a PNG in the app's external
 * Pictures directory, named from the type id, the build phase and whether that type is the one
 * selected. The phase and selection come from the PhotoWizardState shared with the caller. setData
 * binds the list and redraws every row, and each bind resizes the cell so all types share the
 * screen width. ViewHolder.update can swap one cell's image when the selection changes, without a
 * full rebind.
 */
package com.app.fotogis.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.interfaces.OnTypeClickListener;
import com.app.fotogis.model.PhotoWizardState;
import com.app.fotogis.model.Type;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {

    /**
     * setData stores the caller's list by reference, so later changes the caller makes show up on
     * the next bind. getItemCount and onBindViewHolder read only this list.
     */
    private  List<Type> typeList;
    /**
     * setData refills this separate list with the same entries. clearData empties only this list
     * and returns it, leaving typeList and the displayed rows as they are.
     */
    private List<Type> typeListCopy;
    private OnTypeClickListener onTypeClickListener;
    /**
     * Each bind and each ViewHolder.update reads buildPhase and buildTypeId from this shared state
     * to build the image file name.
     */
    private PhotoWizardState state;


   public TypeAdapter(OnTypeClickListener onTypeClickListener, PhotoWizardState state){
        this.onTypeClickListener= onTypeClickListener;
        this.state = state;

    }


    /**
     * A null argument becomes an empty list, so the bound list is never null after this call.
     * Returns the list now bound, and notifyDataSetChanged rebinds every visible row.
     */
    public  List<Type> setData(List<Type> list){
        if (list == null) {
            list = new ArrayList<>();
        }
        if (typeListCopy == null) {
            typeListCopy = new ArrayList<>();
        }
       typeList = list;
        if (typeListCopy != null) {
            typeListCopy.clear();
            typeListCopy.addAll(typeList);
        }
       notifyDataSetChanged();
        return typeList;
    }

    public List<Type> clearData(){
        typeListCopy.clear();
        return typeListCopy;
    }


    @Override
    public TypeAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.type_list_cell, viewGroup, false);
        return new TypeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TypeAdapter.ViewHolder viewHolder, final int i) {

        // Skips positions past the end of the current list. Inside this block typeList.size() is
        // at least one, so the width divisions below never divide by zero.
        if (typeList != null && typeList.size() > i) {
            // The phase UNKNOWN is written as NONE in the file name. For example, type id 7 in
            // phase UNKNOWN and not selected loads 7_NONE_NOT_FILLED.png.
            String phase = state.buildPhase.get();
            if(phase.equals("UNKNOWN") ){
                phase = "NONE";
            }
            // A cell is FILLED only when its type id equals the id currently held in buildTypeId.
            String isFilled = state.buildTypeId.get().equals(typeList.get(i).getId()) ? "FILLED" : "NOT_FILLED";


            // Picks the label by the device's language code. Any language other than the seven
            // checked gets the English label.
            if(Locale.getDefault().getLanguage().equals("en")) {
                viewHolder.typeTextView.setText(typeList.get(i).getEn());
                // View.setTooltipText exists only from API 26, so older platforms throw
                // NoSuchMethodError here. Catching it lets the label text stay set and binding go
                // on.
                try {
                     viewHolder.typeTextView.setTooltipText(typeList.get(i).getEn());
                     viewHolder.typeImageButton.setTooltipText(typeList.get(i).getEn());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else  if(Locale.getDefault().getLanguage().equals("pl")) {
                viewHolder.typeTextView.setText(typeList.get(i).getPl());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getPl());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getPl());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else  if(Locale.getDefault().getLanguage().equals("de")) {
                viewHolder.typeTextView.setText(typeList.get(i).getDe());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getDe());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getDe());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else if(Locale.getDefault().getLanguage().equals("es")) {
                viewHolder.typeTextView.setText(typeList.get(i).getEs());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getEs());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getEs());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else if(Locale.getDefault().getLanguage().equals("hr")) {
                viewHolder.typeTextView.setText(typeList.get(i).getHr());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getHr());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getHr());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else if(Locale.getDefault().getLanguage().equals("fr")) {
                viewHolder.typeTextView.setText(typeList.get(i).getFr());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getFr());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getFr());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else if(Locale.getDefault().getLanguage().equals("nl")) {
                viewHolder.typeTextView.setText(typeList.get(i).getNl());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getNl());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getNl());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
            else {
                viewHolder.typeTextView.setText(typeList.get(i).getEn());
                try {
                    viewHolder.typeTextView.setTooltipText(typeList.get(i).getEn());
                    viewHolder.typeImageButton.setTooltipText(typeList.get(i).getEn());
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }

            // If the chosen translation is empty, the English text is used instead. For example, a
            // German device whose de value is empty shows the en label and tooltip.
            if(viewHolder.typeTextView.getText().toString().isEmpty()){
                viewHolder.typeTextView.setText(typeList.get(i).getEn());
                {
                    try {
                        viewHolder.typeTextView.setTooltipText(typeList.get(i).getEn());
                        viewHolder.typeImageButton.setTooltipText(typeList.get(i).getEn());
                    }catch (NoSuchMethodError e){
                        e.printStackTrace();
                    }
                }
            }

            // The click listeners are replaced on every bind, so a recycled holder reports the
            // type now at this position.
            viewHolder.bind(typeList.get(i),onTypeClickListener);
            viewHolder.setImage(typeList.get(i).getId()+"_"+phase+"_"+isFilled+".png");
            // Stored so update can rebuild this cell's file name later without the list.
            viewHolder.type = typeList.get(i).getId();
            viewHolder.typeTextView.requestFocus();



            // The cell width is recalculated on every bind from the current screen width and the
            // number of types. The cast requires IM.context() to be an Activity, otherwise it
            // throws ClassCastException.
            if (IM.context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity)IM.context()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                boolean isTablet = IM.context().getResources().getBoolean(R.bool.isTablet);
                int width = metrics.widthPixels;
                int newSize;
                if(isTablet){
                    // Tablet landscape reserves 224dp and then halves each type's share. For
                    // example, 2560px wide with 224dp = 448px and 4 types gives (2560 - 448) / 4 /
                    // 2 = 264px.
                    newSize = (width - Tools.dpToPx(IM.context(),224))/(typeList.size())/ 2;
                }else{
                    // Phone landscape example: 1920px and 4 types gives 480 / 2.33, and the cast
                    // truncates that to 206px.
                    newSize = (int) ((width / typeList.size()) / 2.33);
                }
                viewHolder.typeCell.getLayoutParams().width = newSize;
            }else if (IM.context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity)IM.context()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int width = metrics.widthPixels;

                // Portrait sets aside 6px on phones, or 203dp on tablets, and splits the rest
                // evenly. For example, (1080 - 6) / 4 = 268px with integer division.
                int border = 6;
                if(IM.context().getResources().getBoolean(R.bool.isTablet)){
                    border= Tools.dpToPx(IM.context(),203);
                }


                int newSize = (width-border)/ (typeList.size());

                viewHolder.typeCell.getLayoutParams().width = newSize;

            }



        }

        // The listener removes itself on its first layout pass, so repeated binds do not build up
        // listeners on the same view tree.
        final ViewHolder holder = viewHolder;
        viewHolder.typeTextView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        holder.typeTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        holder.typeTextView.getWidth();
                    }
        });
    }

    @Override
    public int getItemCount() {
       return typeList != null  ? typeList.size() : 0;
    }

    /**
     * Inner rather than static, so update can read the adapter's state.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public View root;

        public TextView typeTextView;
        public AppCompatImageButton typeImageButton;
        public RelativeLayout typeCell;

        public String type;

        public ViewHolder(View v){
            super(v);
            this.root=v;

            typeTextView = (TextView)v.findViewById(R.id.type_list_cell_tv);
            typeImageButton = (AppCompatImageButton)v.findViewById(R.id.type_list_cell_button);
            typeCell = (RelativeLayout)v.findViewById(R.id.type_list_cell);
        }

        public void bind(final Type type, final OnTypeClickListener  listener) {

            typeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTypeClick(type);
                }
            });

            typeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTypeClick(type);
                }
            });

        }

        /**
         * Plays the shake animation resource on both the label and the button, using one Animation
         * instance.
         */
        public void shake() {
            Animation shake = AnimationUtils.loadAnimation(IM.context(), R.anim.shake);
            typeTextView.startAnimation(shake);
            typeImageButton.startAnimation(shake);
        }

        /**
         * Re-picks this cell's image for a newly selected id without rebinding. It needs type to
         * have been set by onBindViewHolder. For example, an id equal to type loads
         * type_phase_FILLED.png, and any other id loads type_phase_NOT_FILLED.png.
         */
        public void update(String id) {
            String phase = state.buildPhase.get();
            if(phase.equals("UNKNOWN")){
                phase = "NONE";
            }
            if (id.equals(type)) {
                setImage(type+"_"+phase+"_FILLED.png");

            } else {
                setImage(type+"_"+phase+"_NOT_FILLED.png");
            }
        }

        /**
         * Reads the file from the app's external Pictures directory. BitmapFactory.decodeFile
         * returns null when the file is missing or cannot be decoded, and the button is then left
         * with no image.
         */
        public void setImage(String path) {
            File imageFile = new File(IM.context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), path);
            Bitmap image= BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            typeImageButton.setImageBitmap(image);
        }
    }
}
