/*
 * Builds a navigation drawer whose content is a two-level expandable list of categories, and ties
 * it to a DrawerLayout and the support action bar. onCreateView fills the parallel group and child
 * lists through initializeData and addInfo. ContactsInfoAdapter then renders each entry as a
 * TextView whose text is the part after the first space and whose tag is the part before it. A
 * child click hands that view to selectItem, which parses the tag as the selected position and
 * forwards the view to the host activity through DrawerCallbacks. The activity must call setUp
 * once the view exists, because mDrawerLayout and mDrawerToggle stay null until then and the lock,
 * icon, configuration and options-item methods use them unchecked.
 */
package com.Calnelia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class DrawerFragment extends Fragment {

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * Shared preference that records whether the user has opened the drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private DrawerCallbacks mCallbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Set only by setUp; the three lock methods dereference it without a null check.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	/**
	 * The fragment's own view in the activity layout, found by id in setUp and passed to the
	 * DrawerLayout by isDrawerOpen.
	 */
	private View mFragmentContainerView;

	/**
	 * Restored in onCreate and saved in onSaveInstanceState; selectItem sets it to the clicked
	 * child's parsed tag, so it can be negative, e.g. -1 for the "-1 A" entry.
	 */
	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	/**
	 * Mirrors the PREF_USER_LEARNED_DRAWER preference; once true it stays true, since
	 * onDrawerOpened only ever writes true.
	 */
	private boolean mUserLearnedDrawer;

	ContactsInfoAdapter adapter;
	/**
	 * group and child are parallel lists: addInfo appends to both at once, so child.get(i) holds
	 * the entries of group i and both sizes stay equal.
	 */
	List<String> group;
	List<List<String>> child;
	float density;
	private ExpandableListView expandableListView;

	/**
	 * Set by selectItem when a child is chosen while an activity is attached, cleared on every
	 * drawer open, and read by the close callback.
	 */
	public boolean change = false;

	public DrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen density converts the fixed padding values in getGenericView from
		// density-independent units to pixels.
		density = getResources().getDisplayMetrics().density;

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// A non-null bundle means the fragment is being recreated, so the saved position replaces
		// the default 0.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is cast straight to ExpandableListView, so fragment_navigation must
		// have one at its root.
		expandableListView = (ExpandableListView) inflater.inflate(
				R.layout.fragment_navigation, container, false);
		// The data has to exist before the adapter is set, because the adapter reads group and
		// child directly.
		initializeData();
		expandableListView.setAdapter(new ContactsInfoAdapter());
		// A zero cache colour hint stops the list from painting an opaque colour behind rows while
		// it scrolls.
		expandableListView.setCacheColorHint(0);
		expandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					public void onGroupExpand(int groupPosition) {
						// Collapsing every other group keeps at most one group open; expanding
						// group 2 while group 0 is open collapses group 0.
						for (int i = 0; i < group.size(); i++) {
							if (groupPosition != i) {
								expandableListView.collapseGroup(i);
							}
						}

					}
				});
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Child views are always TextViews built by getGenericView, so the cast
						// holds; returning false leaves the click unmarked as handled.
						selectItem((TextView) v);
						return false;
					}
				});
		return expandableListView;
	}

	public boolean isDrawerOpen() {
		// Before setUp the layout is null, and this reports the drawer as closed.
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void setLockClose() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void setLockOpen() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
	}

	public void setUnlock() {
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void setIcon(boolean enable) {
		mDrawerToggle.setDrawerIndicatorEnabled(enable);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The fragment view is looked up in the activity, so the activity's layout must already be
		// set.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left,
				Gravity.START);

		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		// A transparent scrim leaves the main content undimmed while the drawer is open.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);

		final ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		// The support action bar may be absent, in which case its settings are skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		// Both the open and close descriptions use R.string.space; the subclass hooks drawer open
		// and close to manage the change flag and refresh the options menu.
		mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
		mDrawerLayout, R.string.space, R.string.space) {

			// This assumes the fragment at index 1 in the support fragment manager is a
			// ListFragment. It passes change, which tells it whether a child was picked since the
			// drawer last opened, while this fragment is still added.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Super runs first, so the toggle state updates even when the fragment is
				// detached; the list and the menu are only told while attached.
				if (!isAdded()) {
					return;
				}
				((ListFragment) getActivity().getSupportFragmentManager().getFragments()
				.get(1)).afterCat(change);
				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Cleared before the isAdded check, so every open starts a fresh selection round
				// even while the fragment is detached.
				change = false;
				if (!isAdded()) {
					return;
				}

				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					// apply writes the preference asynchronously; the in-memory flag is already
					// true, so later opens skip this block.
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
				}
				};

		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
		}

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// setDrawerListener replaces any listener set earlier on this layout, so the toggle
		// receives open and close events from here on.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	private void selectItem(TextView v) {
		// The tag is the text before the first space of the entry, so "324 Action" gives 324 and
		// "-27 0-9" gives -27; parseInt needs every child entry to start with an integer, as all
		// entries in initializeData do.
		mCurrentSelectedPosition = Integer.parseInt(v.getTag().toString());
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		}
		if (mDrawerLayout != null) {
		}
		// Without an attached activity the flag stays false, so the next close reports no change.
		if (mCallbacks != null) {
			change = true;
			mCallbacks.onDrawerItemSelected(v);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time when the host does not implement DrawerCallbacks, and
			// the rethrow gives a clearer message.
			mCallbacks = (DrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement DrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps selectItem from calling into a detached activity.
		mCallbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mDrawerLayout != null && isDrawerOpen()) {
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle gets the first chance at the home item; this needs setUp to have created it.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private android.app.ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	private void initializeData() {
		group = new ArrayList<String>();
		child = new ArrayList<List<String>>();
		// wx.isMangaApp, called with the base context, decides which category set loads; both
		// branches fill group and child through addInfo in display order.
		if (wx.isMangaApp(getActivity().getBaseContext())) {
			// "Genre(s)" has no space, so getGenericView shows the whole string and also uses it
			// as the tag.
			addInfo("Genre(s)", new String[] {"324 Action", "325 Adult",
												"326 Adventure", "327 Comedy", "328 Doujinshi", "329 Drama", "330 Ecchi",
												"331 Fantasy", "332 Gender Bender", "333 Harem", "334 Hentai",
												"335 Historical", "336 Horror", "337 Josei", "338 Kodomomuke",
												"339 Lolicon", "340 Martial Arts", "341 Mature", "342 Mecha",
												"343 Mystery", "344 One Shot", "345 Psychological", "346 Romance",
												"347 School Life", "348 Sci-fi", "349 Seinen", "350 Shotacon",
												"351 Shoujo", "352 Shoujo Ai", "353 Shounen", "354 Shounen Ai",
												"355 Slice of Life", "356 Smut", "357 Sports", "358 Supernatural",
												"359 Tragedy", "360 Webtoons", "361 Yaoi", "362 Yuri"});
			addInfo("A-Z", new String[] { "-1 A", "-2 B", "-3 C", "-4 D", "-5 E",
					"-6 F", "-7 G", "-8 H", "-9 I", "-10 J", "-11 K", "-12 L",
					"-13 M", "-14 N", "-15 O", "-16 P", "-17 Q", "-18 R",
					"-19 S", "-20 T", "-21 U", "-22 V", "-23 W", "-24 X",
					"-25 Y", "-26 Z", "-30 0", "-31 1", "-32 2", "-33 3",
					"-34 4", "-35 5", "-36 6", "-37 7", "-38 8", "-39 9",
					"-40 #" });
		} else {
			// These group names carry a numeric prefix, which getGenericView strips from the shown
			// text and keeps as the tag.
			addInfo("1 格鬥系列", new String[] { "24 武鬥類", "4 刀劍類", "58 熱血類",
					"8 妖魔類", "65 戰國類", "6 冒險類", "62 血腥類", "41 其他競技" });
			addInfo("2 競技系列", new String[] { "33 足球類", "34 籃球類",
					"35 棒球類", "36 網球類", "37 搏擊類", "38 棋牌類", "39 賽車類",
					"16 亨飪類", "313 體操類", "315 排球類" });
			addInfo("11 少女系列", new String[] { "15 少女幻想類", "14 校園戀愛類",
					"42 少女職業類", "43 成人戀愛類", "44 少女其他類", "66 魔法少女類",
					"70 同性戀愛類", "69 BoyLove類", "307 生活親情類", "309 性別轉換類",
					"312 百合類" });
			addInfo("12 青春系列", new String[] { "46 同窗類", "59 校園類", "57 超能類",
					"3 魔法類", "63 超時代類", "67 歷險類", "45 生活類", "61 勁爆類",
					"308 偽娘類" });
			addInfo("13 休閑系列",
					new String[] { "47 童真類", "48 爆笑類", "49 惡搞類", "64 動物類" });
			addInfo("21 職業系列", new String[] { "5 偵探類", "51 警察類", "52 醫生類",
					"53 其他職業", "27 槍擊類" });
			addInfo("22 科幻系列",
					new String[] { "7 機械類", "17 戰爭類", "25 改造人類" });
			addInfo("20 其它系列", new String[] { "9 港產類", "10 歐美類", "19 恐怖類",
					"18 短篇類", "54 未分類" });
			addInfo("0 A-Z", new String[] { "-1 A", "-2 B", "-3 C", "-4 D",
					"-5 E", "-6 F", "-7 G", "-8 H", "-9 I", "-10 J", "-11 K",
					"-12 L", "-13 M", "-14 N", "-15 O", "-16 P", "-17 Q", "-18 R",
					"-19 S", "-20 T", "-21 U", "-22 V", "-23 W", "-24 X",
					"-25 Y", "-26 Z", "-27 0-9" });
		}
	}

	/**
	 * Copies names into a new list, so later changes to the array do not reach the adapter.
	 */
	private void addInfo(String groupName, String[] names) {
		group.add(groupName);
		List<String> childInfo = new ArrayList<String>();
		for (int i = 0; i < names.length; i++) {
			childInfo.add(names[i]);
		}
		child.add(childInfo);
	}

	/**
	 * Reads the outer group and child lists directly; a new adapter is set on each onCreateView
	 * right after the lists are rebuilt.
	 */
	class ContactsInfoAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Positions index the parallel lists directly, so an out-of-range position throws
			// IndexOutOfBoundsException.
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return getGenericView(child.get(groupPosition).get(childPosition),
					false);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds is false, so child ids repeat across
			// groups.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return getGenericView(group.get(groupPosition), true);
		}

		public TextView getGenericView(String words, boolean thisisgroup) {
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A new TextView is built on each call; convertView is not reused.
			TextView textView = new TextView(getActivity().getBaseContext());
			textView.setLayoutParams(layoutParams);
			// Padding of 25, 10, 1 and 10 is scaled by density and truncated to int; at density
			// 1.5 the left padding is 37 pixels.
			textView.setPadding((int) (25 * density), (int) (10 * density),
					(int) (1 * density), (int) (10 * density));
			// indexOf returns -1 when there is no space, so adding 1 gives 0 and the whole string
			// is shown; "327 Comedy" shows "Comedy".
			textView.setText(words.substring(words.indexOf(" ") + 1));
			// The first space-separated token becomes the tag, which selectItem reads back.
			textView.setTag(words.split(" ")[0]);
			if (thisisgroup) {
				textView.setTextAppearance(getActivity().getBaseContext(), R.style.CatTitleStyle);
			} else {
				textView.setTextAppearance(getActivity().getBaseContext(), R.style.CatStyle);
			}
			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable for the child click listener set in onCreateView to
			// fire.
			return true;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface DrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onDrawerItemSelected(TextView v);
	}
}
