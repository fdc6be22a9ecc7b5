package collections;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

import retrofit2.Call;

import api.APIService;
import api.APISingleton;

import base.BaseAdapter;
import reusable.MultipleChoiceDialog;
import start.App;
import tools.WRCustomization;
import tools.WRTools;

/** What the channel and collection tests share: reading the stand-in as the signed-in user, finding rows and dialogs. */
public final class Screen {
	private Screen() {
	}

	/** GET on the stand-in with the signed-in user's token. */
	public static JsonElement get(String path) throws Exception {
		okhttp3.Request request = new okhttp3.Request.Builder().url(WRCustomization.baseURL + path)
				.header("Authorization", "Bearer " + WRTools.getSharedPreferences().getString("access_token", "")).build();
		try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
			return new JsonParser().parse(response.body().string());
		}
	}

	/** The bytes the stand-in answers to a GET. */
	public static byte[] bytes(String path) throws Exception {
		okhttp3.Request request = new okhttp3.Request.Builder().url(WRCustomization.baseURL + path)
				.header("Authorization", "Bearer " + WRTools.getSharedPreferences().getString("access_token", "")).build();
		try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
			return response.body().bytes();
		}
	}

	/** PUT, POST or DELETE on the stand-in with the signed-in user's token, as another device of the user would. */
	public static JsonElement send(String method, String path, String json) throws Exception {
		okhttp3.RequestBody body = json == null ? null : okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json);
		okhttp3.Request request = new okhttp3.Request.Builder().url(WRCustomization.baseURL + path).method(method, body)
				.header("Authorization", "Bearer " + WRTools.getSharedPreferences().getString("access_token", "")).build();
		try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
			String text = response.body().string();
			return text.isEmpty() ? null : new JsonParser().parse(text);
		}
	}

	/** The signed-in user's relationships to the collection on the stand-in ("saved", "mycellar"...). */
	public static List<String> relationships(long collectionId) throws Exception {
		List<String> types = new ArrayList<>();
		for (JsonElement link : get("users/" + WRTools.getUserId() + "/usercollections").getAsJsonArray()) {
			if (link.getAsJsonObject().get("collection_id").getAsLong() == collectionId) {
				types.add(link.getAsJsonObject().get("relationship_type").getAsString());
			}
		}
		return types;
	}

	/** The stand-in's groups of the collection's first version: each group's name and its wines' names, in order. */
	public static List<String> groups(long collectionId) throws Exception {
		JsonObject collection = get("collections/" + collectionId).getAsJsonObject();
		JsonObject version = collection.getAsJsonArray("versions").get(0).getAsJsonObject();
		List<String> groups = new ArrayList<>();
		List<JsonObject> sorted = new ArrayList<>();
		for (JsonElement group : version.getAsJsonArray("groups")) {
			sorted.add(group.getAsJsonObject());
		}
		sorted.sort((a, b) -> Long.compare(a.get("order").getAsLong(), b.get("order").getAsLong()));
		for (JsonObject group : sorted) {
			StringBuilder line = new StringBuilder(group.get("name").getAsString()).append(":");
			JsonArray orderings = get("collections/" + collectionId + "/versions/" + version.get("id").getAsLong() + "/groups/"
					+ group.get("id").getAsLong() + "/orderings").getAsJsonArray();
			for (JsonElement ordering : orderings) {
				long tagId = ordering.getAsJsonObject().get("collection_vintage_tag_id").getAsLong();
				JsonObject tag = get("collections/" + collectionId + "/tags?tag_ids[]=" + tagId).getAsJsonArray().get(0).getAsJsonObject();
				JsonObject wine = get("wines/" + tag.get("wine_id").getAsLong()).getAsJsonObject();
				line.append(" ").append(wine.get("name").getAsString());
			}
			groups.add(line.toString());
		}
		return groups;
	}

	public static RecyclerView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.recycler_view);
	}

	/** Adapter position of the first row whose item's text (its toString, or for named items its name) contains the text. */
	public static int row(Fragment fragment, String text) {
		BaseAdapter adapter = (BaseAdapter) list(fragment).getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (name(adapter.getItem(i)).contains(text)) {
				return i;
			}
		}
		fail("no row with " + text);
		return -1;
	}

	/** The row's view as laid out on screen, scrolled into view first. */
	public static View rowView(Fragment fragment, int position) {
		return rowView(list(fragment), position);
	}

	public static View rowView(RecyclerView list, int position) {
		list.scrollToPosition(position);
		App.settle();
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		assertNotNull("row " + position + " not laid out", holder);
		return holder.itemView;
	}

	public static String name(Object item) {
		if (item instanceof models.Channel) {
			return ((models.Channel) item).getName();
		}
		if (item instanceof models.Collection) {
			return ((models.Collection) item).getName();
		}
		if (item instanceof models.Wine) {
			return ((models.Wine) item).getName();
		}
		if (item instanceof base.BaseRecyclerViewHeader) {
			return "#" + ((base.BaseRecyclerViewHeader) item).getText();
		}
		return String.valueOf(item);
	}

	/** The names of the rows the list shows, in order (group headers as "#name"). */
	public static List<String> rows(Fragment fragment) {
		BaseAdapter adapter = (BaseAdapter) list(fragment).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			rows.add(name(adapter.getItem(i)));
		}
		return rows;
	}

	/** The dialog of that class the fragment (or activity) shows now. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T dialog(Fragment host, Class<T> type) {
		App.settle();
		for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return (T) fragment;
			}
		}
		fail("no " + type.getSimpleName() + " shown");
		return null;
	}

	/** Clicks the button (or text) of that label in the dialog of that class the fragment shows now. */
	public static void click(Fragment host, Class<? extends Fragment> type, String label) {
		View view = find(dialog(host, type).getView(), label);
		assertNotNull("no " + label + " in " + type.getSimpleName(), view);
		view.performClick();
		App.settle();
	}

	/** Picks the option in the multiple choice dialog the fragment shows now. */
	public static void choose(Fragment host, String option) {
		click(host, MultipleChoiceDialog.class, option);
	}

	/** Picks the item in the list dialog the fragment shows now. */
	public static void select(Fragment host, String item) {
		android.widget.ListView list = dialog(host, reusable.SelectItemDialog.class).getView().findViewById(R.id.vintage_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.settle();
				return;
			}
		}
		fail("no item " + item);
	}

	private static View find(View view, String text) {
		if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE
				&& text.equalsIgnoreCase(String.valueOf(((android.widget.TextView) view).getText()))) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible texts of a dialog fragment's view. */
	public static List<String> texts(Fragment dialog) {
		List<String> texts = new ArrayList<>();
		collect(dialog.getView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().trim().length() > 0) {
			texts.add(((android.widget.TextView) view).getText().toString().trim());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Another app's screen (the gallery, the camera) covers the activity while it gives an answer, as on a phone: the
	 * activity is paused, gets the result, and resumes. (App keeps the activities' controllers to itself.)
	 */
	@SuppressWarnings("unchecked")
	public static void answer(Activity activity, Intent request, int resultCode, Intent data) throws Exception {
		java.lang.reflect.Field field = App.class.getDeclaredField("started");
		field.setAccessible(true);
		for (ActivityController<? extends Activity> controller : (List<ActivityController<? extends Activity>>) field.get(null)) {
			if (controller.get() == activity) {
				controller.pause().stop();
				shadowOf(activity).receiveResult(request, resultCode, data);
				controller.restart().start().resume().postResume();
				App.settle();
				return;
			}
		}
		fail("not started by App: " + activity);
	}

	/**
	 * Every request for a group's list of wines fails, as with no network, until the returned way back is closed; the
	 * other requests reach the stand-in.
	 */
	public static AutoCloseable groupListsFail() throws Exception {
		java.lang.reflect.Field service = APISingleton.class.getDeclaredField("service");
		service.setAccessible(true);
		APIService reachable = APISingleton.getService();
		service.set(null, Proxy.newProxyInstance(APIService.class.getClassLoader(), new Class<?>[] { APIService.class }, (proxy, method, args) ->
				method.getName().equals("getOrderings") ? Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[] { Call.class }, (call, callMethod, callArgs) -> {
					throw new IOException("unreachable");
				}) : method.invoke(reachable, args)));
		return () -> service.set(null, reachable);
	}

	public static Fragment fragment(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}
}
