/*
 * Shows the project's build types as fixed buttons spread over up to three horizontal rows, and
 * keeps their selected look in step with the shared PhotoWizardState. The state is passed in
 * through newInstance before the view exists. onCreateView binds the state and finds the three
 * RecyclerViews. Each onResume rebuilds the adapters from a database query and registers for bus
 * events, and onPause undoes the registration. A tap stores the type id in the state and redraws
 * every laid-out button. A swipe-validation event while no type is chosen shakes the buttons
 * instead.
 */
package com.app.fotogis.fragments.bars;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fotogis.R;
import com.app.fotogis.adapters.TypeAdapter;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.databinding.FragmentBuildTypeBarBinding;
import com.app.fotogis.interfaces.OnTypeClickListener;
import com.app.fotogis.model.PhotoWizardState;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.Type_Table;
import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.BuildPhaseSelectedEvent;
import com.app.fotogis.modules.bus.events.OnSwipeValidateEvent;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.inverce.mod.core.IM;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuildTypeBarFragment extends BaseFragment implements OnTypeClickListener {
    FragmentBuildTypeBarBinding binding;
    /**
     * Rows filled by initAdapter: typeRecycler2 takes the first three types, typeRecycler1 the
     * fourth to sixth, and typeRecycler everything past the sixth.
     */
    RecyclerView typeRecycler;
    RecyclerView typeRecycler1;
    RecyclerView typeRecycler2;
    /**
     * Checked for null in onResume and onSwipeValidateEvent; when it is null no adapters are
     * built.
     */
    PhotoWizardState state;
    private TypeAdapter typeAdapter;
    private TypeAdapter typeAdapter1;
    private TypeAdapter typeAdapter2;

    /**
     * Creates the fragment with the wizard state already set, so onCreateView can hand it to the
     * binding.
     */
    public static BuildTypeBarFragment newInstance(PhotoWizardState state) {
        return new BuildTypeBarFragment().setState(state);
    }

    /**
     * Returns this so the call can be chained, as newInstance does.
     */
    public BuildTypeBarFragment setState(PhotoWizardState state) {
        this.state = state;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment returns the root and the fragment manager
        // attaches it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_build_type_bar, container, false);
        // The layout reads the state through data binding, so the state must be set before the
        // view is returned.
        binding.setState(state);
        typeRecycler = binding.getRoot().findViewById(R.id.fragment_build_type_selector_container);
        typeRecycler1 = binding.getRoot().findViewById(R.id.fragment_build_type_selector_container1);
        typeRecycler2 = binding.getRoot().findViewById(R.id.fragment_build_type_selector_container2);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adapters are rebuilt on every resume, so the rows reflect types stored since the
        // fragment was last shown.
        if (state != null) {
            initAdapter();
        }
        // Registered only while resumed and unregistered in onPause, which keeps the calls paired
        // so EventBus never sees a second registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initAdapter() {
        // Each row gets a horizontal layout manager that refuses to scroll in either direction, so
        // a row shows its types as a fixed strip.
        typeRecycler.setLayoutManager(new LinearLayoutManager(IM.context(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // A fresh adapter per row replaces any adapter from an earlier resume; all three report
        // taps back to this fragment.
        typeRecycler.setAdapter(typeAdapter = new TypeAdapter(this,state));
        typeRecycler.setEnabled(false);

        typeRecycler1.setLayoutManager(new LinearLayoutManager(IM.context(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        typeRecycler1.setAdapter(typeAdapter1 = new TypeAdapter(this,state));
        typeRecycler1.setEnabled(false);

        typeRecycler2.setLayoutManager(new LinearLayoutManager(IM.context(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        typeRecycler2.setAdapter(typeAdapter2 = new TypeAdapter(this,state));
        typeRecycler2.setEnabled(false);

       // count tracks how many types have been placed, and after the loop it holds the total that
       // decides which rows stay visible.
       int count = 0;
        // typeRecycler2 is never hidden by this method, so only the other two rows are reset here.
        typeRecycler.setVisibility(View.VISIBLE);
        typeRecycler1.setVisibility(View.VISIBLE);


        User user = CurrentUserUtils.getUser();

        // Without a signed-in user the query is skipped and no adapter is given data.
        if (user != null) {

            // Selects this project's types whose loadedImages equals 8, sorted ascending by
            // orderInProject so that row placement follows project order.
            List<Type> typeList = SQLite.select()
                    .distinct()
                    .from(Type.class)
                    .where(Type_Table.project_id.eq(CurrentUserUtils.getUser().getProjectCode()))
                    .and(Type_Table.loadedImages.eq(8))
                    .orderBy(Type_Table.orderInProject, true)
                    .queryList();

            // Split the types into rows of three: the bottom row first, then the middle, the rest on top
            List<Type> lst = new ArrayList<>();

                for (Type type : typeList) {
                  lst.add(type);
                  count++;

                  // The list is handed over at the third and the sixth type and a new one is
                  // started; each check fires once, so every type past the sixth stays in lst.
                  // Example: with 8 types, types 1 to 3 go to typeAdapter2, types 4 to 6 go to
                  // typeAdapter1, and types 7 and 8 remain in lst.
                  if(count == 3)
                  {
                      typeAdapter2.setData(lst);
                   lst = new ArrayList<>();
            }
                  else if (count == 6)
                  {
                      typeAdapter1.setData(lst);
                      lst = new ArrayList<>();

                  }

                }
                // More than six types: the leftovers go to typeAdapter (two with 8 types, five
                // with 11). Exactly six leaves lst empty, and that branch only hides typeRecycler.
                if(count > 6)
                {
                typeAdapter.setData(lst);
                }

            else if (count == 6)
                { typeRecycler.setVisibility(View.GONE);

                }

            else if (count > 3)
             {
               // Four or five types: the one or two after the third are still in lst and fill
               // typeAdapter1.
               typeAdapter1.setData(lst);

               // Rows hidden here are set back to VISIBLE at the start of the next initAdapter call.
               typeRecycler.setVisibility(View.GONE);

             }

             else if (count == 3)
              {

                // Exactly three: all three already went to typeAdapter2, so both other rows are
                // hidden.
                typeRecycler1.setVisibility(View.GONE);
                typeRecycler.setVisibility(View.GONE);

              }
              else if (count < 3)
             {
               // Fewer than three never reached a hand-over, so the whole query result goes to
               // typeAdapter2; with zero types it gets an empty list.
               typeAdapter2.setData(typeList);

               typeRecycler1.setVisibility(View.GONE);
               typeRecycler.setVisibility(View.GONE);

             }

                }
        }



    /**
     * Delivered on the main thread because it animates views. It acts only for a type-step event
     * while no build type id is set (null holder, null value or empty string), and then shakes
     * every laid-out button in all three rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwipeValidateEvent(OnSwipeValidateEvent event) {
        if (state != null && event.isStepType() && (state.buildTypeId == null || state.buildTypeId.get() == null || state.buildTypeId.get().equals(""))) {
            // Scrolling is disabled, so the laid-out children are taken to be adapter positions 0
            // to childCount minus 1, and each holder is cast to TypeAdapter.ViewHolder.
            for(int i=0; i< typeRecycler.getChildCount(); i++) {
                ((TypeAdapter.ViewHolder) typeRecycler.findViewHolderForAdapterPosition(i)).shake();
            }
            for(int i=0; i< typeRecycler1.getChildCount(); i++) {
                ((TypeAdapter.ViewHolder) typeRecycler1.findViewHolderForAdapterPosition(i)).shake();
            }
            for(int i=0; i< typeRecycler2.getChildCount(); i++) {
                ((TypeAdapter.ViewHolder) typeRecycler2.findViewHolderForAdapterPosition(i)).shake();
            }
        }
    }

    /**
     * Called by the adapters when a type is tapped; the chosen id is written into the shared state
     * before the buttons are redrawn from it.
     */
    @Override
    public void onTypeClick(Type type) {
        state.setBuildIdType(type.getId());
        updateTypeButtons();
    }

    /**
     * Uses EventBus's default posting mode, so it runs on whichever thread posted the event; it
     * only redraws the buttons from the current state.
     */
    @Subscribe
    public void onBuildPhaseSelected(BuildPhaseSelectedEvent buildPhaseSelectedEvent) {
        updateTypeButtons();
    }

    /**
     * Passes the current build type id to every laid-out holder in all three rows so each can
     * redraw its selected look, using the same position assumption as the swipe handler.
     */
    private void updateTypeButtons() {
        for(int i=0; i< typeRecycler.getChildCount(); i++) {
            ((TypeAdapter.ViewHolder) typeRecycler.findViewHolderForAdapterPosition(i)).update(state.buildTypeId.get());
        }
        for(int i=0; i< typeRecycler1.getChildCount(); i++) {
            ((TypeAdapter.ViewHolder) typeRecycler1.findViewHolderForAdapterPosition(i)).update(state.buildTypeId.get());
        }
        for(int i=0; i< typeRecycler2.getChildCount(); i++) {
            ((TypeAdapter.ViewHolder) typeRecycler2.findViewHolderForAdapterPosition(i)).update(state.buildTypeId.get());
        }
    }
}
