/*
 * Builds every screen's frame. onCreate sets the theme and calls the subclass's setContentView().
 * The subclass's call to setContentView(int) is then intercepted: it inflates the shared frame and
 * wires the toolbar and drawer from the hooks isToolbarEnabled, isDetailActivity and
 * isParentReachable. Those hooks together decide whether Home opens the drawer or goes up. The
 * drawer and ParentChecker read the same class-name array, whose entries are names relative to the
 * package.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev455392.app1038549.databinding.ListItemBinding;

/**
 * Base of the screens: a toolbar with a marquee title above the screen's own layout, and a
 * navigation drawer listing the list screens (activity_000_titles). Up, Home and About go through
 * NavigationHelper. A screen gives its layout in setContentView(), which onCreate calls; the
 * layout is put into R.id.content_frame.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * A screen can go up when the first of its parent class names (the home screen) is not the
	 * screen itself. The flavour names the navigation style asked about; only "material", the
	 * toolbar's, exists.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String flavour) {
			// Example: in the screen named by parents[0] the result is false, and in every other
			// screen it is true; flavour does not change the result.
			String[] parents = activity.getParentClassNamesArray();
			return parents != null && parents.length > 0
					&& !activity.getClass().getName().equals(activity.getPackageName() + "." + parents[0]);
		}
	}

	private DrawerLayout drawerLayout;
	private TextView toolbarTitle;
	/**
	 * Set once in setContentView(int) and read when the Home item is selected.
	 */
	private boolean homeOpensDrawer;

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** A detail screen has no navigation drawer. */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** True shows Up (back to the home screen); false makes Home open the drawer. */
	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Called after onCreate; -1 means no swatch, so the toolbar theme's colours apply. */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called once the window is laid out; screens load their banner here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before any view is inflated, or it would
		// not apply to them.
		setTheme(R.style.MivorioTheme);
		super.onCreate(savedInstanceState);
		setContentView();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Every layout a subclass sets is placed inside a freshly inflated frame.
		super.setContentView(R.layout.mivorio_activity);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		// Starts from the activity's label; setToolbarTitle changes it later.
		toolbarTitle.setText(getTitle());

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Example: a detail screen and a screen with a reachable parent both get false, so Home
		// means Up; any other screen gets true and shows the menu icon.
		homeOpensDrawer = !isDetailActivity() && !isParentReachable();
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			// The Home button is always shown when there is a toolbar; only its icon and action
			// differ.
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (homeOpensDrawer) {
				actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
			}
		} else {
			toolbar.setVisibility(View.GONE);
		}

		if (isDetailActivity()) {
			// Locked closed, so the drawer cannot be swiped open on detail screens.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else {
			((RecyclerView) findViewById(R.id.navigation_list)).setAdapter(new NavigationAdapter());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view runs the banner load after the first layout pass; screens
		// already finishing skip it.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
		// The action bar's own title is hidden, so the toolbar's TextView is updated alongside the
		// activity title.
		toolbarTitle.setText(stringRes);
	}

	/**
	 * Adds About, and Settings when showPreferences is set (the screen handles R.id.preferences).
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
		inflater.inflate(R.menu.mivorio_options_menu, menu);
		// The inflated menu must contain R.id.preferences; a missing item would make findItem
		// return null here.
		menu.findItem(R.id.preferences).setVisible(showPreferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only when it opens the drawer; otherwise NavigationHelper handles
		// Up.
		if (item.getItemId() == android.R.id.home && homeOpensDrawer) {
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		// NavigationHelper gets the item first; the framework's default handles whatever it
		// leaves.
		return NavigationHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// drawerLayout is still null if no layout has been set, so Back then falls straight
		// through.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/** The drawer's list: entry i opens the class named by entry i of activity_000_classes. */
	private final class NavigationAdapter extends RecyclerView.Adapter<BindingViewHolder> implements OnItemClickListener {
		private final String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		/**
		 * The row of the current screen is shown as activated, and tapping it only closes the
		 * drawer.
		 */
		private final int current = NavigationHelper.getActivityIndex(MivorioActivity.this);
		private final BindingViewProvider views = new DataBindingViewFinder();

		@Override
		public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final BindingViewHolder holder = new BindingViewHolder(ListItemBinding.inflate(getLayoutInflater(), parent, false));
			// Only the primary text is used, so the other two views are hidden once per holder.
			views.getSecondaryView(holder.binding).setVisibility(View.GONE);
			views.getTertiaryView(holder.binding).setVisibility(View.GONE);
			holder.itemView.setBackgroundResource(R.drawable.mivorio_row_background);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read from the holder at click time because rows are reused
					// for other positions.
					onItemClick(view, holder);
				}
			});
			return holder;
		}

		@Override
		public void onBindViewHolder(BindingViewHolder holder, int position) {
			((TextView) views.getPrimaryView(holder.binding)).setText(titles[position]);
			holder.itemView.setActivated(position == current);
		}

		@Override
		public int getItemCount() {
			return titles.length;
		}

		@Override
		public void onItemClick(View view, BindingViewHolder holder) {
			int position = holder.getAdapterPosition();
			drawerLayout.closeDrawer(GravityCompat.START);
			// NO_POSITION means the row has no current position, which would otherwise index the
			// array with -1.
			if (position != current && position != RecyclerView.NO_POSITION) {
				Intent intent = new Intent();
				intent.setClassName(MivorioActivity.this,
						getPackageName() + "." + getResources().getStringArray(R.array.activity_000_classes)[position]);
				startActivity(intent);
			}
		}
	}
}
