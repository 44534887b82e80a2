/*
 * Maps layout ids and view tags to the generated binding classes for two data-bound layouts,
 * fragment_build_phase_bar and fragment_build_type_bar. A layout id is first turned into a small
 * internal constant. The root view's tag, which names the resource folder variant, then picks the
 * concrete binding. Reverse tables turn a tag back into a layout id and a binding property id back
 * into its name, and the data binding library's base adapters mapper is listed as a dependency.
 */
package com.app.fotogis;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.app.fotogis.databinding.FragmentBuildPhaseBarBindingImpl;
import com.app.fotogis.databinding.FragmentBuildPhaseBarBindingLandImpl;
import com.app.fotogis.databinding.FragmentBuildPhaseBarBindingSw600dpImpl;
import com.app.fotogis.databinding.FragmentBuildPhaseBarBindingSw720dpImpl;
import com.app.fotogis.databinding.FragmentBuildTypeBarBindingImpl;
import com.app.fotogis.databinding.FragmentBuildTypeBarBindingSw600dpImpl;
import com.app.fotogis.databinding.FragmentBuildTypeBarBindingSw720dpImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The internal constants start at 1 because SparseIntArray.get returns 0 for a missing key, and
   * 0 is what marks a layout as not handled.
   */
  private static final int LAYOUT_FRAGMENTBUILDPHASEBAR = 1;

  private static final int LAYOUT_FRAGMENTBUILDTYPEBAR = 2;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_build_phase_bar, LAYOUT_FRAGMENTBUILDPHASEBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_build_type_bar, LAYOUT_FRAGMENTBUILDTYPEBAR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An unknown layout id reads 0 and skips to the null return, so this mapper returns null for
    // layouts it does not handle.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // For a known layout, a root view with no tag is an error rather than a null result.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTBUILDPHASEBAR: {
          // The tag names the resource folder variant. For example, a tag of
          // layout-sw600dp/fragment_build_phase_bar_0 reaches the fourth check and yields
          // FragmentBuildPhaseBarBindingSw600dpImpl. Only this layout has a land variant.
          if ("layout-land/fragment_build_phase_bar_0".equals(tag)) {
            return new FragmentBuildPhaseBarBindingLandImpl(component, view);
          }
          if ("layout-sw720dp/fragment_build_phase_bar_0".equals(tag)) {
            return new FragmentBuildPhaseBarBindingSw720dpImpl(component, view);
          }
          if ("layout/fragment_build_phase_bar_0".equals(tag)) {
            return new FragmentBuildPhaseBarBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_build_phase_bar_0".equals(tag)) {
            return new FragmentBuildPhaseBarBindingSw600dpImpl(component, view);
          }
          // Any other tag throws, including the name of a variant not listed here.
          throw new IllegalArgumentException("The tag for fragment_build_phase_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBUILDTYPEBAR: {
          // This layout has sw720dp, default and sw600dp variants, and no land variant.
          if ("layout-sw720dp/fragment_build_type_bar_0".equals(tag)) {
            return new FragmentBuildTypeBarBindingSw720dpImpl(component, view);
          }
          if ("layout/fragment_build_type_bar_0".equals(tag)) {
            return new FragmentBuildTypeBarBindingImpl(component, view);
          }
          if ("layout-sw600dp/fragment_build_type_bar_0".equals(tag)) {
            return new FragmentBuildTypeBarBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_build_type_bar is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout here is bound across several root views, so the switch has no cases. This form
      // returns null unless the first view of a known layout has no tag, which throws.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Returns 0 for a null or unknown tag, the same not-found value the lookup above uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper is the only dependency returned.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * The tables are held in nested classes, so each one is filled on first use of sKeys rather than
   * when DataBinderMapperImpl loads.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "state");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * The seven tags, one per resource variant, map many-to-one onto the two layout ids.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout-land/fragment_build_phase_bar_0", com.app.fotogis.R.layout.fragment_build_phase_bar);
      sKeys.put("layout-sw720dp/fragment_build_phase_bar_0", com.app.fotogis.R.layout.fragment_build_phase_bar);
      sKeys.put("layout/fragment_build_phase_bar_0", com.app.fotogis.R.layout.fragment_build_phase_bar);
      sKeys.put("layout-sw600dp/fragment_build_phase_bar_0", com.app.fotogis.R.layout.fragment_build_phase_bar);
      sKeys.put("layout-sw720dp/fragment_build_type_bar_0", com.app.fotogis.R.layout.fragment_build_type_bar);
      sKeys.put("layout/fragment_build_type_bar_0", com.app.fotogis.R.layout.fragment_build_type_bar);
      sKeys.put("layout-sw600dp/fragment_build_type_bar_0", com.app.fotogis.R.layout.fragment_build_type_bar);
    }
  }
}
