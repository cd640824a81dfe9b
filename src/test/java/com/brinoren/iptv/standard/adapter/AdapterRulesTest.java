/*
 * Checks three pieces of channel-list behaviour against hand-built JSON: how CatagoryAdapter turns
 * a tag string and a channel list into categories, how ChannelAdapter sorts channels and links
 * them previous and next, and how LinkEntity.setValidResult handles a play-validation XML reply.
 * The channel helper builds each channel object, and names renders an adapter's categories as one
 * string for comparison. Before each test, setUp calls Host.pointAtStandIns and sets
 * IptvApplication.CMS_Server to StandInServer.BASE. The validation test runs Host repeatedly and
 * then looks for an error report in StandInServer.reports.
 */
package com.brinoren.iptv.standard.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.security.TripleDES2;
import com.brinoren.iptv.stubs.Host;
import com.brinoren.iptv.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
	/**
	 * Tests change display_Free and display_favouriteUp on this instance just before building an
	 * adapter, so the flags set at construction time are the ones the assertions cover.
	 */
	private final IptvApplication mApp = (IptvApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.pointAtStandIns();
		IptvApplication.CMS_Server = StandInServer.BASE;
	}

	private static JSONObject channel(int id, String name, String filmid, String tag) throws Exception {
		JSONObject o = new JSONObject().put("tvid", id).put("filmname", name).put("format", "ts").put("tvtag", new JSONArray().put(tag));
		return filmid != null ? o.put("filmid", filmid) : o.put("urls", new JSONArray().put("http://x/" + id + ".ts"));
	}

	/**
	 * Joins every category's display name in adapter order, e.g. [All channels, News, HD,
	 * Favourites], so order and presence are checked by one string compare.
	 */
	private static String names(CatagoryAdapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(((CategoryEntity) a.getItem(i)).getDisplayName());
		return l.toString();
	}

	@Test
	public void categoriesKeepEachTagOnceHideFreeChannelsWhenAskedAndMarkFavourites() throws Exception {
		String free = mApp.getString(R.string.catagory_free);
		// Favourites are stored as comma-separated ids; 2 matches a channel below and 9 matches
		// none, so Favourites is expected to hold exactly one link.
		mApp.getSharedPreferences("favorite", 0).edit().putString("favorite", "2,9,").commit();
		// News appears twice in the tag string and tvid 2 appears twice in the list (tagged HD,
		// then News), which is what the duplicate checks below rely on.
		JSONObject list = new JSONObject().put("tag", "News|" + free + "|News|HD").put("tvlist", new JSONArray().put(channel(1, "B", null, "News"))
				.put(channel(2, "A", "f2", "HD")).put(channel(2, "A again", "f2", "News")).put(channel(3, "C", null, free)));
		mApp.display_Free = true;
		mApp.display_favouriteUp = false;
		CatagoryAdapter a = new CatagoryAdapter(mApp, mApp, list);
		// With free channels shown and favourites not moved up, the categories follow tag-string
		// order after All channels, News only once, and Favourites comes last.
		assertEquals("[All channels, News, " + free + ", HD, Favourites]", names(a));
		assertEquals("HD", a.getDefault().getDisplayName());
		// Four entries go in but three are expected, because the second entry with tvid 2 is not
		// kept.
		assertEquals(3, a.getAll().getLinkList().size());
		// Only channel 1 is expected under News; the repeated tvid 2 entry tagged News is not
		// added there either.
		assertEquals(1, a.getByName("News").getLinkList().size());
		assertEquals(1, a.getFavorite().getLinkList().size());
		assertTrue(a.getFavorite().getLinkList().get(0).mIsFavorite);
		assertFalse(a.getAll().getLinkList().get(0).mIsFavorite);
		mApp.display_Free = false;
		mApp.display_favouriteUp = true;
		// The same list is rebuilt with free channels hidden and favourites moved up, so the
		// order, the All count and the free lookup change.
		a = new CatagoryAdapter(mApp, mApp, list);
		assertEquals("[All channels, Favourites, News, HD]", names(a));
		assertEquals(1, a.getAll().getLinkList().size());
		// Once the free category is hidden, asking for it by name is expected to give back the All
		// category itself.
		assertSame(a.getAll(), a.getByName(free));
	}

	@Test
	public void channelsAreOrderedByNameOrViewingTimeAndLinkedInARing() throws Exception {
		List<LinkEntity> l = new ArrayList<LinkEntity>();
		// Each id comes from the name's first character, so b, c and a get tvids 98, 99 and 97.
		for (String n : new String[] { "b", "c", "a" })
			l.add(new LinkEntity(channel(n.charAt(0), n, null, "News")));
		IptvApplication.orderByStatistics = false;
		// With orderByStatistics false, the constructor is expected to sort the caller's list in
		// place by name (b, c, a becomes a, b, c) and close it into a ring, so a's previous is c
		// and c's next is a.
		ChannelAdapter a = new ChannelAdapter(mApp, l);
		assertEquals("a", l.get(0).getDisplayName());
		assertEquals("c", l.get(2).getDisplayName());
		assertSame(l.get(2), l.get(0).getPrevious());
		assertSame(l.get(0), l.get(2).getNext());
		// Id 5 matches none of the tvids 97 to 99, yet the first channel is expected back.
		assertSame(l.get(0), a.getItemById(5));
		// Viewing counts are a=1, b=5, c=5; ordering by them is expected to give b, c, a, with the
		// tied b and c keeping their previous relative order.
		l.get(0).Statistics = 1;
		l.get(1).Statistics = 5;
		l.get(2).Statistics = 5;
		IptvApplication.orderByStatistics = true;
		a.Order();
		// orderByStatistics is static, so it is reset right after Order to keep it from leaking
		// into other tests.
		IptvApplication.orderByStatistics = false;
		assertEquals("[b, c, a]", "[" + l.get(0).getDisplayName() + ", " + l.get(1).getDisplayName() + ", " + l.get(2).getDisplayName() + "]");
		// After reordering, the ring is rebuilt: last channel a now links forward to b, and b to
		// c.
		assertSame(l.get(0), l.get(2).getNext());
		assertSame(l.get(1), l.get(0).getNext());
	}

	@Test
	public void validResultGivesTheEngineItsLinkOrReportsWhyNot() throws Exception {
		LinkEntity link = new LinkEntity(channel(7, "Seven", "6007", "HD"));
		// The three %s slots take the result code, the link encrypted with TripleDES2 under the
		// key newiptv, and the info text.
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><playvalidate><result>%s</result><filmid>6007</filmid><link>%s</link><info>%s</info></playvalidate>";
		assertTrue(link.setValidResult(String.format(reply, 1, TripleDES2.encrypt("http://src/7.ts", "newiptv"), "ok")));
		// On success, the video path is expected to be the local server plus filmid and .ts, not
		// the decrypted source URL.
		assertEquals(IptvApplication.LOCAL_Server + "6007.ts", link.getVideoPath());
		String sw = link.getSwitchChannelHost("pk");
		// The switch command is expected to carry the filmid, the decrypted source link and a
		// userid part, and to end with the key given to getSwitchChannelHost.
		assertTrue(sw, sw.startsWith(IptvApplication.LOCAL_Server + "cmd.xml?cmd=switch_chan&id=6007&") && sw.contains("&link=http://src/7.ts&userid=$user=") && sw.endsWith("$key=pk"));
		// Result code 2 is expected to be refused, and its info text should then appear in an
		// error report.
		assertFalse(link.setValidResult(String.format(reply, 2, "", "not paid")));
		boolean reported = false;
		// Polls up to 40 times, running Host for 50 each time, until a report ends with tvid, name
		// and info joined by colons, here 7:Seven:not paid.
		for (int i = 0; i < 40 && !reported; i++) {
			new Host().run(50);
			synchronized (StandInServer.class) {
				for (String r : StandInServer.reports)
					reported |= r.startsWith("valid_error ") && r.endsWith(": 7:Seven:not paid");
			}
		}
		assertTrue(reported);
	}
}
