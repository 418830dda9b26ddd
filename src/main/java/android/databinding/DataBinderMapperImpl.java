/*
 * Maps Android layout resource ids and the tags on inflated root views to the binding objects
 * built for them, and maps tags back to layout ids. getDataBinder switches on the layout id, reads
 * the tag on the view it is given, and picks the binding class whose tag string matches, so one
 * layout id can yield a portrait or a landscape binding depending on which resource folder the
 * view came from. getLayoutId turns a tag string back into its layout id through a
 * hash-then-equals switch. convertBrIdToString turns a small integer binding-variable id into its
 * name using the InnerBrLookup table. No mutable state is shared between the methods, but the tag
 * strings in getDataBinder and getLayoutId must stay identical for the two directions to agree.
 */
package android.databinding;

import android.view.View;

import de.melmemex.flatnote.databinding.ArtistDetailActivityBinding;
import de.melmemex.flatnote.databinding.FragmentSettingsVariousBinding;
import de.melmemex.flatnote.databinding.TutorialFragmentSwipeBinding;
import de.melmemex.flatnote.databinding.ActivityBaseBinding;
import de.melmemex.flatnote.databinding.EqualizerActivityBinding;
import de.melmemex.flatnote.databinding.LibraryActivityBinding;
import de.melmemex.flatnote.databinding.LibraryDirChooserBinding;
import de.melmemex.flatnote.databinding.PlaylistBinding;
import de.melmemex.flatnote.databinding.QueueBinding;
import de.melmemex.flatnote.databinding.SettingsBinding;
import de.melmemex.flatnote.databinding.SongListBinding;
import de.melmemex.flatnote.databinding.DirectoryListBinding;
import de.melmemex.flatnote.databinding.NavigationDrawerBinding;
import de.melmemex.flatnote.databinding.FragmentPlayListPickSongsBinding;
import de.melmemex.flatnote.databinding.FragmentPlayerBindingImpl;
import de.melmemex.flatnote.databinding.FragmentPlayerBindingLandImpl;
import de.melmemex.flatnote.databinding.FragmentPlayerSimpleBindingImpl;
import de.melmemex.flatnote.databinding.FragmentPlayerSimpleBindingLandImpl;
import de.melmemex.flatnote.databinding.FragmentPlaylistContentBinding;
import de.melmemex.flatnote.databinding.FragmentPlaylistsBinding;
import de.melmemex.flatnote.databinding.FragmentAboutBinding;
import de.melmemex.flatnote.databinding.FragmentSettingsAlbumartBinding;
import de.melmemex.flatnote.databinding.AppearanceSettingsBinding;
import de.melmemex.flatnote.databinding.FragmentSettingsMainBinding;
import de.melmemex.flatnote.databinding.MediaLibSettingsBinding;
import de.melmemex.flatnote.databinding.FragmentSettingsPlaybackBinding;

/**
 * Holds no instance fields, so the empty constructor needs no setup. Each answer comes from the
 * constant switch tables below or from the static key array.
 */
class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  /**
   * Returns null when layoutId matches no case. For a known id it throws instead: RuntimeException
   * when the view has no tag, IllegalArgumentException when the tag is anything other than that
   * layout's expected strings. The view passed in must therefore carry the tag of one of that
   * layout's variants.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // The case labels compile only because the R.layout fields are constant ints. Each case
    // repeats the same steps: read the tag, reject null, then compare the tag with that layout's
    // variant strings.
    switch(layoutId) {
      case de.melmemex.flatnote.R.layout.activity_artist_detail: {
        // The tag is an Object, not a String, because getTag can hold any value. Calling equals on
        // the string literal returns false for a non-string tag, which leads to the
        // IllegalArgumentException below rather than a ClassCastException.
        final Object tag = view.getTag();
        // Null is rejected before matching so the two failures stay distinct: a missing tag raises
        // RuntimeException, a wrong tag raises IllegalArgumentException.
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        // Tags for the default resource folder have the form layout/<layout name>_0. For example,
        // a view inflated from activity_artist_detail carries "layout/activity_artist_detail_0",
        // matches here and gets an ArtistDetailActivityBinding.
        if ("layout/activity_artist_detail_0".equals(tag)) {
          return new ArtistDetailActivityBinding(bindingComponent, view);
        }
        // The message includes the received tag, which shows which layout or folder actually
        // produced the view when it doesn't match the id it was passed with.
        throw new IllegalArgumentException("The tag for activity_artist_detail is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_base: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_base_0".equals(tag)) {
          // Not every binding class here is named after its layout; for example, activity_queue
          // builds QueueBinding. Renaming a layout or a binding class means editing its case
          // here and its tag in getLayoutId.
          return new ActivityBaseBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_base is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_equalizer: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_equalizer_0".equals(tag)) {
          return new EqualizerActivityBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_equalizer is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_library: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_library_0".equals(tag)) {
          return new LibraryActivityBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_library is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_library_dir_chooser: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_library_dir_chooser_0".equals(tag)) {
          return new LibraryDirChooserBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_library_dir_chooser is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_playlist: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_playlist_0".equals(tag)) {
          return new PlaylistBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_playlist is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_queue: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_queue_0".equals(tag)) {
          return new QueueBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_queue is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_settings: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_settings_0".equals(tag)) {
          return new SettingsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.activity_song_list: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/activity_song_list_0".equals(tag)) {
          return new SongListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for activity_song_list is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_library_list: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_library_list_0".equals(tag)) {
          return new DirectoryListBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_library_list is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_navigation_drawer: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_navigation_drawer_0".equals(tag)) {
          return new NavigationDrawerBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_navigation_drawer is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_play_list_pick_songs: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_play_list_pick_songs_0".equals(tag)) {
          return new FragmentPlayListPickSongsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_play_list_pick_songs is invalid. Received: " + tag);
      }
      // Two variants share this one layout id. A view from the landscape folder carries the
      // layout-land tag and gets the Land class, while the plain layout tag gets the default
      // class. The two tags are distinct strings, so the order of the tests doesn't change the
      // result.
      case de.melmemex.flatnote.R.layout.fragment_player: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout-land/fragment_player_0".equals(tag)) {
          return new FragmentPlayerBindingLandImpl(bindingComponent, view);
        }
        if ("layout/fragment_player_0".equals(tag)) {
          return new FragmentPlayerBindingImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_player is invalid. Received: " + tag);
      }
      // Same portrait and landscape split as fragment_player, tested in the opposite order. A view
      // tagged "layout-land/fragment_player_simple_0" fails the first test and matches the second.
      case de.melmemex.flatnote.R.layout.fragment_player_simple: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_player_simple_0".equals(tag)) {
          return new FragmentPlayerSimpleBindingImpl(bindingComponent, view);
        }
        if ("layout-land/fragment_player_simple_0".equals(tag)) {
          return new FragmentPlayerSimpleBindingLandImpl(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_player_simple is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_playlist_content: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_playlist_content_0".equals(tag)) {
          return new FragmentPlaylistContentBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_playlist_content is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_playlists: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_playlists_0".equals(tag)) {
          return new FragmentPlaylistsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_playlists is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_about: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_about_0".equals(tag)) {
          return new FragmentAboutBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_about is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_albumart: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_albumart_0".equals(tag)) {
          return new FragmentSettingsAlbumartBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_albumart is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_appearance: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_appearance_0".equals(tag)) {
          return new AppearanceSettingsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_appearance is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_main: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_main_0".equals(tag)) {
          return new FragmentSettingsMainBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_main is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_media_lib: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_media_lib_0".equals(tag)) {
          return new MediaLibSettingsBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_media_lib is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_playback: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_playback_0".equals(tag)) {
          return new FragmentSettingsPlaybackBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_playback is invalid. Received: " + tag);
      }
      case de.melmemex.flatnote.R.layout.fragment_settings_various: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/fragment_settings_various_0".equals(tag)) {
          return new FragmentSettingsVariousBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings_various is invalid. Received: " + tag);
      }
      // Layouts with the mi_ prefix build classes from a package other than the app's databinding
      // package, yet they pass through the same null and tag checks as the app's own layouts.
      case de.melmemex.flatnote.R.layout.mi_activity_intro: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/mi_activity_intro_0".equals(tag)) {
          return new com.heinrichreimersoftware.materialintro.b.a(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for mi_activity_intro is invalid. Received: " + tag);
      }
      // This slide layout maps its portrait and landscape tags to two different classes, chosen by
      // tag just as for fragment_player_simple.
      case de.melmemex.flatnote.R.layout.mi_fragment_simple_slide: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/mi_fragment_simple_slide_0".equals(tag)) {
          return new com.heinrichreimersoftware.materialintro.b.c(bindingComponent, view);
        }
        if ("layout-land/mi_fragment_simple_slide_0".equals(tag)) {
          return new com.heinrichreimersoftware.materialintro.b.d(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for mi_fragment_simple_slide is invalid. Received: " + tag);
      }
      // The scrollable slide splits into portrait and landscape the same way. A view tagged for
      // any other folder fails both tests and throws.
      case de.melmemex.flatnote.R.layout.mi_fragment_simple_slide_scrollable: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/mi_fragment_simple_slide_scrollable_0".equals(tag)) {
          return new com.heinrichreimersoftware.materialintro.b.f(bindingComponent, view);
        }
        if ("layout-land/mi_fragment_simple_slide_scrollable_0".equals(tag)) {
          return new com.heinrichreimersoftware.materialintro.b.g(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for mi_fragment_simple_slide_scrollable is invalid. Received: " + tag);
      }
      // Only one variant tag exists here, so a view tagged "layout-land/tutorial_fragment_swipe_0"
      // fails the equals test and is rejected with IllegalArgumentException.
      case de.melmemex.flatnote.R.layout.tutorial_fragment_swipe: {
        final Object tag = view.getTag();
        if(tag == null) {
          throw new RuntimeException("view must have a tag");
        }
        if ("layout/tutorial_fragment_swipe_0".equals(tag)) {
          return new TutorialFragmentSwipeBinding(bindingComponent, view);
        }
        throw new IllegalArgumentException("The tag for tutorial_fragment_swipe is invalid. Received: " + tag);
      }
    }
    // Reached only when layoutId matches none of the cases. The caller then gets null instead of
    // an exception, unlike a known id paired with a bad tag.
    return null;
  }

  /**
   * This multi-view form constructs nothing. It returns null for every layout id, so the
   * single-view method above is the only place bindings are built.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    return null;
  }

  /**
   * Returns 0 both for a null tag and for any string that isn't one of the known tags, so 0 is the
   * not-found result. Both variant tags of a layout give the same id: "layout/fragment_player_0"
   * and "layout-land/fragment_player_0" each return R.layout.fragment_player.
   */
  @Override
  public int getLayoutId(String tag) {
    // This check must come first, because tag.hashCode below would throw NullPointerException on
    // null.
    if (tag == null) {
      return 0;
    }
    // The hash only picks which case's literal gets compared; the equals test inside the case
    // decides the match. A different string whose hash lands on a label fails equals and ends up
    // returning 0.
    final int code = tag.hashCode();
    switch(code) {
      case -658103364: {
        if(tag.equals("layout/fragment_player_0")) {
          return de.melmemex.flatnote.R.layout.fragment_player;
        }
        // This is a break, not a fall-through. A string that hits this label but isn't the literal
        // skips every remaining case and reaches return 0.
        break;
      }
      case -104662078: {
        if(tag.equals("layout-land/mi_fragment_simple_slide_0")) {
          return de.melmemex.flatnote.R.layout.mi_fragment_simple_slide;
        }
        break;
      }
      case 877592774: {
        if(tag.equals("layout-land/mi_fragment_simple_slide_scrollable_0")) {
          return de.melmemex.flatnote.R.layout.mi_fragment_simple_slide_scrollable;
        }
        break;
      }
      case 75595671: {
        if(tag.equals("layout/activity_queue_0")) {
          return de.melmemex.flatnote.R.layout.activity_queue;
        }
        break;
      }
      // The landscape tag has its own case but returns the same layout id as the portrait tag, so
      // getLayoutId cannot tell the variants apart. getDataBinder makes that distinction from the
      // tag itself.
      case -317984192: {
        if(tag.equals("layout-land/fragment_player_0")) {
          return de.melmemex.flatnote.R.layout.fragment_player;
        }
        break;
      }
      case 159207115: {
        if(tag.equals("layout/activity_library_dir_chooser_0")) {
          return de.melmemex.flatnote.R.layout.activity_library_dir_chooser;
        }
        break;
      }
      case -1850499113: {
        if(tag.equals("layout/fragment_player_simple_0")) {
          return de.melmemex.flatnote.R.layout.fragment_player_simple;
        }
        break;
      }
      case -1231722361: {
        if(tag.equals("layout/fragment_settings_appearance_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_appearance;
        }
        break;
      }
      case 25343430: {
        if(tag.equals("layout/mi_fragment_simple_slide_0")) {
          return de.melmemex.flatnote.R.layout.mi_fragment_simple_slide;
        }
        break;
      }
      case -960528437: {
        if(tag.equals("layout/mi_activity_intro_0")) {
          return de.melmemex.flatnote.R.layout.mi_activity_intro;
        }
        break;
      }
      case 305409564: {
        if(tag.equals("layout/fragment_settings_main_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_main;
        }
        break;
      }
      case 599226776: {
        if(tag.equals("layout/tutorial_fragment_swipe_0")) {
          return de.melmemex.flatnote.R.layout.tutorial_fragment_swipe;
        }
        break;
      }
      case -1236997170: {
        if(tag.equals("layout/activity_song_list_0")) {
          return de.melmemex.flatnote.R.layout.activity_song_list;
        }
        break;
      }
      case -1147947188: {
        if(tag.equals("layout/fragment_settings_about_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_about;
        }
        break;
      }
      case -999709032: {
        if(tag.equals("layout/activity_equalizer_0")) {
          return de.melmemex.flatnote.R.layout.activity_equalizer;
        }
        break;
      }
      case 1876996558: {
        if(tag.equals("layout/activity_playlist_0")) {
          return de.melmemex.flatnote.R.layout.activity_playlist;
        }
        break;
      }
      case -2110007423: {
        if(tag.equals("layout/activity_library_0")) {
          return de.melmemex.flatnote.R.layout.activity_library;
        }
        break;
      }
      case 901535911: {
        if(tag.equals("layout/fragment_playlist_content_0")) {
          return de.melmemex.flatnote.R.layout.fragment_playlist_content;
        }
        break;
      }
      case 1612553282: {
        if(tag.equals("layout/mi_fragment_simple_slide_scrollable_0")) {
          return de.melmemex.flatnote.R.layout.mi_fragment_simple_slide_scrollable;
        }
        break;
      }
      case -857148797: {
        if(tag.equals("layout/fragment_navigation_drawer_0")) {
          return de.melmemex.flatnote.R.layout.fragment_navigation_drawer;
        }
        break;
      }
      case -2121443031: {
        if(tag.equals("layout/fragment_settings_media_lib_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_media_lib;
        }
        break;
      }
      case -1494068815: {
        if(tag.equals("layout/fragment_play_list_pick_songs_0")) {
          return de.melmemex.flatnote.R.layout.fragment_play_list_pick_songs;
        }
        break;
      }
      case -1398823682: {
        if(tag.equals("layout/fragment_settings_playback_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_playback;
        }
        break;
      }
      case -1646072152: {
        if(tag.equals("layout/fragment_playlists_0")) {
          return de.melmemex.flatnote.R.layout.fragment_playlists;
        }
        break;
      }
      case 57050679: {
        if(tag.equals("layout/fragment_settings_albumart_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_albumart;
        }
        break;
      }
      // Like the other landscape tags, this returns the shared fragment_player_simple id; the
      // variant is decided only later, when getDataBinder reads the tag.
      case -670747437: {
        if(tag.equals("layout-land/fragment_player_simple_0")) {
          return de.melmemex.flatnote.R.layout.fragment_player_simple;
        }
        break;
      }
      case -768956739: {
        if(tag.equals("layout/fragment_library_list_0")) {
          return de.melmemex.flatnote.R.layout.fragment_library_list;
        }
        break;
      }
      case 109121677: {
        if(tag.equals("layout/activity_base_0")) {
          return de.melmemex.flatnote.R.layout.activity_base;
        }
        break;
      }
      case 1515674575: {
        if(tag.equals("layout/activity_artist_detail_0")) {
          return de.melmemex.flatnote.R.layout.activity_artist_detail;
        }
        break;
      }
      case 1899765418: {
        if(tag.equals("layout/fragment_settings_various_0")) {
          return de.melmemex.flatnote.R.layout.fragment_settings_various;
        }
        break;
      }
      case -415786017: {
        if(tag.equals("layout/activity_settings_0")) {
          return de.melmemex.flatnote.R.layout.activity_settings;
        }
        break;
      }
    }
    // The result when no case label matched the hash, or when a matched label's equals test
    // failed.
    return 0;
  }

  /**
   * This nested class acts as a holder. Java initializes it, and so builds sKeys, only on the
   * first access to InnerBrLookup.sKeys, which happens in convertBrIdToString.
   */
  private static class InnerBrLookup {
    /**
     * The array index is the local binding-variable id: 0 gives "_all", 1 gives "baseme", 2 gives
     * "me". The order of entries therefore fixes which id each name answers to.
     */
    static String[] sKeys = new String[]{
      "_all"
      ,"baseme"
      ,"me"};
  }

  /**
   * Example: localId 1 returns "baseme". An id of 3, which equals the array length, and an id of
   * -1 both fail the range check and return null.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // Both bounds are needed. Without them, a negative id or one past the end would throw
    // ArrayIndexOutOfBoundsException instead of returning null.
    if (localId >= 0 && localId < InnerBrLookup.sKeys.length) {
      return InnerBrLookup.sKeys[localId];
    }
    return null;
  }
}
