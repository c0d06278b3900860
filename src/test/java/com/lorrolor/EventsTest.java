/*
 * Robolectric tests for the events tab, its details screen and the live event screen, run on a
 * fixed 400 by 800 dp screen. The first test builds MainActivity through MainStart with events as
 * the only tab and waits for the feed rows. It then opens one row's details, drops the network and
 * refreshes. The second test opens the live event from the blogs list. The third gives
 * LiveEventTask's static checks maps of formatted start and end times placed around the current
 * clock.
 */
package com.lorrolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.lorrolor.events.EventDetailsActivity;
import com.lorrolor.events.EventListFragment;
import com.lorrolor.events.FeedAccount;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.liveevent.LiveEventTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The events tab and its details screen, and the live event from the blogs list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class EventsTest {

    @Test
    public void eventsTabListsTheShowsOpensOneAndSaysWhenRefreshFindsNoNetwork() throws Exception {
        FeedAccount.getInstance().setFirstLoad(true); // as in a new process
        MainActivity main = MainStart.main("events");
        // MainStart.main wrote events as TAB1 and "empty" for the other four, so the first
        // fragment is the events list; the cast fails if another fragment comes first.
        EventListFragment events = (EventListFragment) main.getSupportFragmentManager().getFragments().get(0);
        ListView list = events.getView().findViewById(R.id.listView);
        // Waits up to 8 s for the feed to fill the list; wrapping the wait in assertTrue makes a
        // false result fail here instead of running on against an empty list.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("Demo Artist - Detroit"), 8000));
        List<String> rows = AppDriver.texts(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Demo Artist - Chicago", "The Riviera, Chicago IL", "Friday Night Mix Live")));

        MainStart.click(list, "Demo Artist - Detroit");
        // follow waits up to 5 s for the activity the row click started and returns it, so the
        // details are read from the new screen.
        EventDetailsActivity details = AppDriver.follow(main, EventDetailsActivity.class, 5000);
        List<String> page = AppDriver.texts(details.getWindow().getDecorView());
        assertTrue(page.toString(), page.containsAll(List.of("Demo Artist - Detroit", "Royal Oak Music Theatre, Detroit MI", "248-555-0101")));
        // The date is checked by shape only, since the day comes from the feed data: a weekday
        // name, a month name, a day number, a four-digit year, then the fixed time 7:30 PM.
        assertTrue(page.toString(), page.stream().anyMatch(t -> t.matches("\\w+day, \\w+ \\d+, \\d{4} at 7:30 PM")));

        // With no active network info the refresh finds no connection, and the dialog text is
        // matched; the list must still hold the rows loaded earlier.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        events.refresh();
        assertTrue(MainStart.dialog("No Connection").contains("The Internet is currently unavailable.  Please try again"));
        assertTrue(AppDriver.texts(list).contains("Demo Artist - Chicago"));
    }

    @Test
    public void liveEventRowOfTheBlogsListOpensTheEventScreen() throws Exception {
        MainActivity main = MainStart.main();
        // MainStart.main with no tabs keeps the settings' own tabs, which must include the blogs
        // tab holding the live event row.
        MainStart.click(MainStart.view(main, BlogsFragment.class).findViewById(R.id.listView), "Album Release Party (Live)");
        LiveEventActivity live = AppDriver.follow(main, LiveEventActivity.class, 5000);
        List<String> page = AppDriver.texts(live.getWindow().getDecorView());
        assertTrue(page.toString(), page.containsAll(List.of("Album Release Party (Live)", "Live now", "Live from the studio", "Buy Ticket $2.99")));
    }

    @Test
    public void liveEventDatesDecideWhetherItIsLiveOrOver() {
        // Formats times the way event_start and event_end are read: abbreviated weekday, day,
        // month name, year, time with seconds and zone name, in English and GMT so the text does
        // not depend on the machine's locale or zone.
        SimpleDateFormat rss = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        rss.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis(), hour = 3600_000;
        // Live case: it started one hour ago and ends one hour ahead, so it is live and not ended;
        // the over case moves both times into the past.
        Map<String, String> live = Map.of("event_start", rss.format(new Date(now - hour)), "event_end", rss.format(new Date(now + hour)));
        assertTrue(LiveEventTask.isEventLive(live));
        assertFalse(LiveEventTask.hasEventEnded(live));
        Map<String, String> over = Map.of("event_start", rss.format(new Date(now - 2 * hour)), "event_end", rss.format(new Date(now - hour)));
        assertFalse(LiveEventTask.isEventLive(over));
        assertTrue(LiveEventTask.hasEventEnded(over));
        // A start one hour ahead with an empty end is not live yet; hasEventEnded is not asserted
        // for it.
        Map<String, String> later = Map.of("event_start", rss.format(new Date(now + hour)), "event_end", "");
        assertFalse(LiveEventTask.isEventLive(later));
        // a start without seconds is not the feed's format, so the event never counts as live
        assertFalse(LiveEventTask.isEventLive(Map.of("event_start", "Fri, 7 Jun 2024 09:00 GMT", "event_end", "")));
    }
}
