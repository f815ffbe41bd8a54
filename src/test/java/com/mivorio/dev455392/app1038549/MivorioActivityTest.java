package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

  /** Test-only screen: no real screen compiles yet. */
  public static class Screen extends MivorioActivity {
    @Override
    protected void setContentView() {
      setContentView(R.layout.about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.about);
    }

    @Override
    protected boolean isParentReachable() {
      return new ParentChecker().isReachable(this, "material");
    }
  }

  @Test
  public void toolbarNavigationListAndHome() {
    final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    assertEquals(screen.getString(R.string.about), ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
    assertNotNull(screen.findViewById(R.id.about_text));

    final String[] titles = screen.getResources().getStringArray(R.array.activity_000_titles);
    final String[] classes = screen.getResources().getStringArray(R.array.activity_000_classes);
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.navigation_list);
    assertEquals(titles.length, list.getAdapter().getItemCount());
    final RecyclerView.ViewHolder entry = list.findViewHolderForAdapterPosition(1);
    assertEquals(titles[1], ((TextView) entry.itemView.findViewById(R.id.primary_view)).getText().toString());
    entry.itemView.performClick();
    assertEquals(screen.getPackageName() + "." + classes[1],
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

    assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    assertEquals(screen.getPackageName() + "." + classes[0],
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
