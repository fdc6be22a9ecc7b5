/*
 * Tests the connections screen and the add-connection screen against the API. Each test signs in
 * with App.home, opens the connections link through the activity that resolves it, then checks the
 * tab lists and the server's follow list after taps.
 * ConnectionType.getConnectionTypeBasedOffTabPosition maps tab positions to types; the assertions
 * treat 0 as mutual, 1 as followers and 2 as following. The nested Contacts provider stands in for
 * the address book, so contact import sees two e-mails.
 */
package connections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import base.BaseActivity;
import base.BaseAdapter;
import connections.addconnection.AddConnectionActivity;
import models.Connection;
import start.App;
import tools.WRTools;

/**
 * The connections screen, opened by its link once the demo account is logged in (seed: Dana follows Sam; Sam and Alex
 * follow Dana), and the add-connection screen behind its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

	/** Each test is a fresh install: the app's statics from an earlier test (cached prefs and user) are dropped. */
	@Before
	public void freshInstall() {
		WRTools.clearValues();
	}

	/** Logs in, then opens the connections link as the phone would: the activity whose filter takes it. */
	private static ConnectionsActivity openLink() {
		App.home();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.appvendor.example/connections"));
		// BROWSABLE makes resolution go through the filter a browser link would use. The resolved
		// class is then set explicitly, so App.start launches that activity. If nothing accepts
		// the link, resolveActivity returns null and the next line throws.
		link.addCategory(Intent.CATEGORY_BROWSABLE);
		String target = App.app().getPackageManager().resolveActivity(link, 0).activityInfo.name;
		link.setClassName(App.app(), target);
		return (ConnectionsActivity) App.start(link);
	}

	/** Shows a tab and gives back its list fragment. */
	private static ConnectionFragment tab(ConnectionsActivity activity, int position) {
		ViewPager pager = activity.findViewById(R.id.pager);
		// Selecting the page makes the pager attach its fragment, and settling lets that commit
		// finish before the search.
		pager.setCurrentItem(position);
		App.settle();
		Fragment pagerFragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		for (Fragment child : pagerFragment.getChildFragmentManager().getFragments()) {
			// The pager keeps several tab fragments attached at once, so the tab is picked by its
			// connectionType argument rather than by its place in the fragment list.
			if (child instanceof ConnectionFragment && child.getArguments().getSerializable("connectionType") == ConnectionType.getConnectionTypeBasedOffTabPosition(position)) {
				return (ConnectionFragment) child;
			}
		}
		throw new AssertionError("no tab " + position);
	}

	private static RecyclerView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.recycler_view);
	}

	/** The names the list shows, top to bottom. */
	private static List<String> names(RecyclerView list) {
		BaseAdapter adapter = (BaseAdapter) list.getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Every item is cast to Connection; any other kind of item would throw
			// ClassCastException.
			names.add(((Connection) adapter.getItem(i)).getDisplayName());
		}
		return names;
	}

	/** Taps the follow (or following) button on a person's row. */
	private static void tapFollow(RecyclerView list, String name) {
		// measure(0, 0) passes UNSPECIFIED specs, and the fixed layout then creates holders for
		// the rows that fit. A name not in the list gives position -1 and no holder, so the next
		// line throws a NullPointerException.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		int position = names(list).indexOf(name);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		View button = row.itemView.findViewById(R.id.connections_cell_follow_button);
		// A row shows either the follow or the following button. Tapping whichever is visible
		// means the same helper follows or unfollows, depending on the current state.
		if (button.getVisibility() != View.VISIBLE) {
			button = row.itemView.findViewById(R.id.connections_cell_following_button);
		}
		button.performClick();
		App.settle();
	}

	/** The names of the users the demo account follows, as the stand-in holds them. */
	private static List<String> followedOnServer() throws Exception {
		List<String> names = new ArrayList<>();
		// The API is called synchronously for the signed-in user's connections, and only those of
		// type "following" are kept.
		for (Connection connection : APISingleton.getService().getConnections(WRTools.getUserId()).execute().body()) {
			if ("following".equals(connection.getType())) {
				names.add(connection.getDisplayName());
			}
		}
		return names;
	}

	@Test
	public void connectionsByTypeSearchFollowAndUnfollow() throws Exception {
		ConnectionsActivity activity = openLink();
		// Before any taps, the mutual and following tabs hold one person each and the followers
		// tab holds two.
		assertEquals(List.of("Sam Sommelier"), names(list(tab(activity, 0))));
		assertEquals(List.of("Sam Sommelier"), names(list(tab(activity, 2))));
		ConnectionFragment followers = tab(activity, 1);
		assertEquals(List.of("Alex Taster", "Sam Sommelier"), names(list(followers)));

		// Search narrows the tab to the people whose name has every word typed.
		((EditText) followers.getView().findViewById(R.id.search_view)).setText("ale");
		// Settling lets the filtering triggered by the new text run before the list is read.
		App.settle();
		assertEquals(List.of("Alex Taster"), names(list(followers)));

		// Following Alex back makes Alex mutual.
		tapFollow(list(followers), "Alex Taster");
		// Following a follower back moves them into the mutual tab.
		assertEquals(List.of("Alex Taster", "Sam Sommelier"), names(list(tab(activity, 0))));

		// Unfollowing Sam from the mutual tab leaves Sam a follower only.
		tapFollow(list(tab(activity, 0)), "Sam Sommelier");
		assertEquals(List.of("Alex Taster"), names(list(tab(activity, 0))));
		assertEquals(List.of("Alex Taster"), names(list(tab(activity, 2))));
		assertEquals(List.of("Alex Taster", "Sam Sommelier"), names(list(tab(activity, 1))));
		assertEquals(List.of("Alex Taster"), followedOnServer());
	}

	@Test
	public void addConnectionsByEmailAndInvitation() throws Exception {
		// The permission is granted, and the provider registered under ContactsContract.AUTHORITY,
		// before the screen opens, so the import reads Contacts below.
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ConnectionsActivity activity = openLink();

		((BaseActivity) activity).toolbar.getMenu().performIdentifierAction(R.id.add_connection, 0);
		AddConnectionActivity add = (AddConnectionActivity) App.follow(activity);

		// The e-mails of the phone's contacts find the people who use the app.
		add.findViewById(R.id.addconnection_import_contacts).performClick();
		App.follow(add);
		RecyclerView found = add.findViewById(R.id.recycler_view);
		// Only the contact whose e-mail belongs to an app user is listed; the other address is
		// dropped.
		assertEquals(List.of("Alex Taster"), names(found));
		tapFollow(found, "Alex Taster");
		assertTrue(followedOnServer().contains("Alex Taster"));

		// Sharing with friends hands an invitation to Google's app invites.
		add.findViewById(R.id.addconnection_share_with_friends_button).performClick();
		// Only the started intent is checked; the invitation activity is never run.
		Intent invite = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());

		// Finishing the add screen and following back returns to the connections screen, whose
		// following tab now also holds the person followed from contacts.
		add.finish();
		App.follow(add);
		assertEquals(List.of("Alex Taster", "Sam Sommelier"), names(list(tab(activity, 2))));
	}

	/** The phone's address book: Alex (who uses the app) and someone who doesn't. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each contact is {id, e-mail}; the id links the contacts query to the e-mail query.
		 */
		private static final String[][] PEOPLE = { { "1", "alex@example.com" }, { "2", "nobody@example.net" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The contacts list query returns only ids; any other URI is answered as an e-mail
			// lookup.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
				for (String[] person : PEOPLE) {
					cursor.addRow(new Object[] { person[0] });
				}
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			for (String[] person : PEOPLE) {
				// The selection string is not read: only selectionArgs[0] is compared with each
				// id, so an unknown id gives an empty cursor.
				if (person[0].equals(selectionArgs[0])) {
					cursor.addRow(new Object[] { person[1] });
				}
			}
			return cursor;
		}

		/**
		 * The provider is read-only: type, insert, delete and update do nothing.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
