/*
 * Static one-line wrappers that forward a call to a Material component or an Android framework
 * view or resource API, returning its result where there is one. Apart from noop, which does
 * nothing, each method makes exactly one call on its argument or constructs one object. The class
 * keeps no state, so its methods can be called in any order.
 */
package io.sentry;

import android.content.res.loader.ResourcesLoader;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Final, so it cannot be subclassed; all its methods are static.
 */
public final class ApiModelOutlineHelper {

  /**
   * Has an empty body, so calling it has no effect.
   */
  public static void noop() {}

  public static void setAppBarKeyboardNavigationCluster(
      AppBarLayout appBarLayout, boolean isCluster) {
    appBarLayout.setKeyboardNavigationCluster(isCluster);
  }

  public static void setBottomAppBarAmbientShadowColor(
      BottomAppBar bottomAppBar, int ambientShadowColor) {
    bottomAppBar.setOutlineAmbientShadowColor(ambientShadowColor);
  }

  public static void setBottomAppBarSpotShadowColor(
      BottomAppBar bottomAppBar, int spotShadowColor) {
    bottomAppBar.setOutlineSpotShadowColor(spotShadowColor);
  }

  public static void setNavigationItemFocusHighlightEnabled(
      NavigationBarItemView navigationBarItemView, boolean defaultFocusHighlightEnabled) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(defaultFocusHighlightEnabled);
  }

  public static void setSearchBarHandwritingCallback(
      SearchBar searchBar, Runnable onDelegatedHandwritingCallback) {
    searchBar.setHandwritingDelegatorCallback(onDelegatedHandwritingCallback);
  }

  /**
   * The id comes straight from the layout's own getAutofillId.
   */
  public static AutofillId getLayoutAutofillId(TextInputLayout textInputLayout) {
    return textInputLayout.getAutofillId();
  }

  /**
   * structure and flags are passed through unchanged.
   */
  public static void provideTextInputAutofillStructure(
      TextInputLayout textInputLayout, ViewStructure structure, int flags) {
    textInputLayout.onProvideAutofillStructure(structure, flags);
  }

  public static void provideTextInputVirtualStructure(
      TextInputLayout textInputLayout, ViewStructure structure, int flags) {
    textInputLayout.onProvideAutofillVirtualStructure(structure, flags);
  }

  /**
   * Each call builds a new, separate loader instance.
   */
  public static ResourcesLoader createResourcesLoader() {
    return new ResourcesLoader();
  }
}
