/*
 * Declares the backend's REST endpoints as a Retrofit interface. Each method names one HTTP verb
 * and a path relative to the base URL, and returns a Call that the caller runs with execute or
 * enqueue. APISingleton builds the implementation with Retrofit.create. Its client adds auth
 * headers and, on a 401, retries once after a session refresh. Its Gson converter writes
 * JsonObject, JsonArray and model bodies as JSON and reads responses into the declared types.
 * Calls typed ResponseBody skip conversion and return the raw body, which the caller must read and
 * close.
 */
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

import models.APICollection;
import models.APIVenue;
import models.AutoRow;
import models.BSHAppliance;
import models.Channel;
import models.Collection;
import models.Config;
import models.Connection;
import models.FeedMessage;
import models.GroupStyle;
import models.ImageRec;
import models.Media;
import models.Profile;
import models.Recommendation;
import models.Session;
import models.Style;
import models.Tag;
import models.User;
import models.UserCollection;
import models.Venue;
import models.Vintage;
import models.WILI;
import models.Wine;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Paths have no leading slash, so Retrofit appends each one to the base URL's own path. A null
 * query argument is left out of the URL. A list argument repeats its key once per element, so an
 * empty list sends nothing for that key.
 */
public interface APIService {
    //**Wine and vintage stuff**//
    @GET("wines")
    Call<ArrayList<Wine>> fenmeVex(@Query("search") String searchString, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Same "wines" endpoint as fenmeVex, filtered by brand instead of free text. Offset and
     * limit are boxed, so passing null leaves them out of the query.
     */
    @GET("wines")
    Call<ArrayList<Wine>> moreByBrand(@Query("brand") String brand, @Query("offset") Integer offset, @Query("limit") Integer limit);

    /**
     * Both createWine overloads post to the same endpoint. This one sends the JsonObject fields
     * exactly as built, while the Wine overload sends whatever fields Gson serializes from the
     * model.
     */
    @POST("wines")
    Call<Wine> createWine(@Body JsonObject wine);

    @POST("wines")
    Call<Wine> createWine(@Body Wine wine);

    /**
     * Vintages are created under their wine id. As with createWine, the two overloads differ only
     * in how the body is built.
     */
    @POST("wines/{wine_id}/vintages")
    Call<Vintage> createVintage(@Path("wine_id") long wine_id, @Body JsonObject vintage);

    @POST("wines/{wine_id}/vintages")
    Call<Vintage> createVintage(@Path("wine_id") long wine_id, @Body Vintage vintage);

    @GET("wines/{wine_id}")
    Call<Wine> getWine(@Path("wine_id") long wineId);

    /**
     * All three query values are primitives, so each one is always sent; a year of 0 goes out as
     * year=0 rather than being omitted.
     */
    @GET("wili")
    Call<WILI> wili(@Query("user_id") long userID, @Query("wine_id") long wineID, @Query("year") int year);
    /**
     * The result comes back as an untyped JsonArray for the caller to parse. Each list element
     * repeats its bracketed key, so years [2015, 2016] gives years[]=2015&years[]=2016, and a null
     * list is omitted. Longitude goes under the key long here, while getNearbyVenues uses lon.
     */
    @GET("wheretobuy")
    Call<JsonArray> whereToBuy(@Query("lat") double latitude,
                               @Query("long") double longitude,
                               @Query("wine_id") long wineID,
                               @Query("merge_wines") boolean merge_wines,
                               @Query("sort_by") String sort_by,
                               @Query("pickup") boolean pickup,
                               @Query("local_delivery") boolean local_delivery,
                               @Query("standard_shipping") boolean standard_shipping,
                               @Query("years[]") ArrayList<Integer> years,
                               @Query("channel_ids[]") ArrayList<Long> retailerIDs,
                               @Query("in_stock_anywhere") boolean inventory,
                               @Query("distance_miles") int distanceMiles);

    /**
     * Shares the wines endpoint with the text search but selects by vintage ids; with an empty
     * list no filter key is sent at all.
     */
    @GET("wines")
    Call<ArrayList<Wine>> getWines(@Query("vintage_ids[]") ArrayList<Long> vintage_ids);

    @GET("imagerec")
    Call<ArrayList<ImageRec>> imageRec(@Query("media_id") long mediaId);
    //**Collection stuff**//
    @GET("channels/{channel_id}/collections?hide_expired=true&hide_private=true&hide_unpublished=true")
    Call<ArrayList<Collection>> getCollections(@Path("channel_id") long channel_id);

    /**
     * Without arguments all channels are requested; the overload below narrows the same endpoint
     * by repeating channel_ids[] once per id.
     */
    @GET("channels")
    Call<ArrayList<Channel>> getChannels();

    @GET("channels/{channel_id}")
    Call<Channel> getChannel(@Path("channel_id") long channelId);

    @GET("channels")
    Call<ArrayList<Channel>> getChannels(@Query("channel_ids[]") ArrayList<Long> channelIds);

    /**
     * The argument order here is limit then offset, the reverse of the wine search. Both are
     * primitives and always sent, so getWines(id, 20, 40) asks for limit=20&offset=40.
     */
    @GET("collections/{id}/wines")
    Call<ArrayList<Wine>> getWines(@Path("id") long id, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * Boxed offset and limit are optional, and passing null drops that key from the query. The
     * overload below reads the same tags endpoint by an id list instead.
     */
    @GET("collections/{id}/tags")
    Call<ArrayList<Tag>> getTags(@Path("id") long id, @Query("offset") Integer offset, @Query("limit") Integer limit);

    @GET("collections/{id}/tags")
    Call<ArrayList<Tag>> getTags(@Path("id") long id, @Query("tag_ids[]") ArrayList<Long> ids);

    @GET("collections/{collection_id}")
    Call<Collection> getCollection(@Path("collection_id") long collectionID);

    /**
     * Orderings sit under a group, inside a version, inside a collection, so all three ids are
     * needed to build the path. Limit and offset are always sent.
     */
    @GET("collections/{collectionId}/versions/{versionId}/groups/{groupId}/orderings")
    Call<ArrayList<Collection.Version.Group.Ordering>> getOrderings(@Path("collectionId") long collectionId, @Path("versionId") long versionId, @Path("groupId") long groupId, @Query("limit") int limit, @Query("offset") int offset);

    @PUT("collections/{collection_id}/versions/{versionId}/groupsreorder")
    Call<Collection.Version> groupsReorder(@Path("collection_id") long collectionId, @Path("versionId") long versionId, @Body JsonObject groups);

    @DELETE("collections/{collection_id}/versions/{version_id}/groups/{group_id}")
    Call<ResponseBody> deleteGroup(@Path("collection_id") long collectionId, @Path("version_id") long versionId, @Path("group_id") long groupId);

    /**
     * Unlike groupsReorder, this PUT on the version takes a JsonArray body and answers with a list
     * of orderings rather than a Version.
     */
    @PUT("collections/{collectionId}/versions/{versionId}/reorder")
    Call<ArrayList<Collection.Version.Group.Ordering>> reorder(@Path("collectionId") long collectionId, @Path("versionId") long versionId, @Body JsonArray body);

    /**
     * Create, edit and delete of an ordering share one path and differ in verb; edit and delete
     * add the ordering id at the end.
     */
    @POST("collections/{collectionId}/versions/{versionId}/groups/{groupId}/orderings")
    Call<Collection.Version.Group.Ordering> createOrderings(@Path("collectionId") long collectionId, @Path("versionId") long versionId, @Path("groupId") long groupId, @Body JsonObject body);

    @PUT("collections/{collectionId}/versions/{versionId}/groups/{groupId}/orderings/{orderingId}")
    Call<Collection.Version.Group.Ordering> editOrderings(@Path("collectionId") long collectionId, @Path("versionId") long versionId, @Path("groupId") long groupId, @Path("orderingId") long orderingId, @Body JsonObject body);

    @DELETE("collections/{collectionId}/versions/{versionId}/groups/{groupId}/orderings/{orderingId}")
    Call<ResponseBody> deleteOrdering(@Path("collectionId") long collectionId, @Path("versionId") long versionId, @Path("groupId") long groupId, @Path("orderingId") long orderingId);

    /**
     * Posts under pdfhtmls and returns an untyped JsonObject. downloadPDF reads a given pdf id
     * under that same collection path.
     */
    @POST("collections/{collection_id}/pdfhtmls")
    Call<JsonObject> createPDF(@Path("collection_id") long collectionID, @Body JsonObject koalaKeeper);

    @POST("collections/{collection_id}/versions/{version_id}/groups")
    Call<Collection.Version.Group> addGroup(@Path("collection_id") long collection_id, @Path("version_id") long version_id, @Body JsonObject label);

    @PUT("collections/{collection_id}/versions/{version_id}/groups/{group_id}")
    Call<Collection.Version.Group> editGroup(@Path("collection_id") long collection_id, @Path("version_id") long version_id, @Path("group_id") long group_id, @Body JsonObject group);

    /**
     * The PDF comes back as a raw ResponseBody that Gson never touches; the caller reads the bytes
     * and must close the body.
     */
    @GET("collections/{collection_id}/pdfhtmls/{pdf_id}/download")
    Call<ResponseBody> downloadPDF(@Path("collection_id") long collectionID, @Path("pdf_id") long pdf_id);

    /**
     * Creating posts an APICollection model, while editing accepts either that model or a
     * JsonObject that can carry only the fields being changed.
     */
    @POST("collections")
    Call<Collection> addCollection(@Body APICollection collection);

    @PUT("collections/{collection_id}")
    Call<Collection> editCollection(@Path("collection_id") long collectionId, @Body APICollection collection);

    @PUT("collections/{collection_id}")
    Call<Collection> editCollection(@Path("collection_id") long collectionId, @Body JsonObject collection);

    @GET("styles/{style_id}")
    Call<Style> getStyle(@Path("style_id") long styleId);

    /**
     * The part name closes its own quoted name and appends a filename attribute. The part's
     * Content-Disposition header therefore names the part file and gives it the filename file.png
     * on every upload.
     */
    @Multipart
    @POST("media")
    Call<Media> uploadImages(@Part("user_id") RequestBody user_id, @Part("file\"; filename=\"file.png\" ") RequestBody file); //user_id and file are in the body params, but not the body

    /**
     * Same as uploadImages, with an extra position part sent as its own form field.
     */
    @Multipart
    @POST("media")
    Call<Media> uploadImage(@Part("position") RequestBody position, @Part("user_id") RequestBody user_id, @Part("file\"; filename=\"file.png\" ") RequestBody file); //user_id and file are in the body params, but not the body

    @PUT("media/{id}")
    Call<Media> updateMedia(@Path("id") long id, @Body JsonObject body);

    /**
     * Deleting goes through the channel, so both ids are needed, unlike most collection calls
     * here, which take the collection id alone.
     */
    @DELETE("channels/{channel_id}/collections/{collection_id}")
    Call<ResponseBody> deleteCollection(@Path("channel_id") long channelId, @Path("collection_id") long collectionId);

    /**
     * Same verb, path and body type as createCollectionTag. The Tag-bodied createTag overload
     * further down posts to a user's tags instead, so the argument type decides which endpoint a
     * createTag call reaches.
     */
    @POST("collections/{collection_id}/tags")
    Call<Tag> createTag(@Path("collection_id") long collection_id, @Body JsonObject body);

    @POST("channels/{id}/collections")
    Call<ResponseBody> addToChannel(@Path("id") long id, @Body JsonObject body);

    @POST("channels/{channel_id}/venues")
    Call<Venue> addVenueToChannel(@Path("channel_id") long channelId, @Body JsonObject body);

    @DELETE("channels/{channel_id}/venues/{venue_id}")
    Call<ResponseBody> removeVenue(@Path("channel_id") long channelId, @Path("venue_id") long venueId);

    /**
     * Longitude goes under the key lon here, unlike whereToBuy's long. Both coordinates are
     * primitives and are always sent.
     */
    @GET("venues")
    Call<ArrayList<Venue>> getNearbyVenues(@Query("lat") double latitude, @Query("lon") double longitude);

    @POST("venues")
    Call<Venue> addVenue(@Body APIVenue venue);
    //**Collection stuff stop**//

    //**Offset tree stuff**//
    @GET("collections/{collection_id}/{type}")
    Call<ResponseBody> downloadData(@Path("collection_id") long collectionID, @Path("type") String type);
    //**Offset tree stuff stop**//

    @GET("config")
    Call<Config> getConfig(@Query("version") String version, @Query("platform") String platform);

    //**Recommendations stuff**//
    @GET("suggest")
    Call<ArrayList<Recommendation>> getSuggestions(@Query("user_id") long userId, @QueryMap Map<String, Object> options);
    //**Recommendations stuff stop**//

    //**BSH stuff**//
    @GET("homeconnect/{user_id}/appliances")
    Call<ArrayList<BSHAppliance>> getAppliances(@Path("user_id") long userId);

    @PUT("homeconnect/{user_id}/appliances/{id}")
    Call<BSHAppliance> updateAppliance(@Path("user_id") long userId, @Path("id") long appID, @Body JsonObject body);

    @GET("homeconnect/{user_id}/integrations")
    Call<JsonArray> getIntegrations(@Path("user_id") long userId);

    @PUT("homeconnect/{user_id}/integrations/{id}")
    Call<JsonObject> updateIntegration(@Path("user_id") long userId, @Path("id") long appID);

    @GET("homeconnect/new.html")
    Call<String> homeConnectOAuth();

    @PUT("homeconnect/{user_id}/integrations/{id}/archive")
    Call<JsonObject> archiveIntegration(@Path("user_id") long userId, @Path("id") long appID, @Body JsonObject body);

    @GET("resetpassword")
    Call<ResponseBody> resetPassword(@Query("email") String email);
    //**BSH stuff stop**//

    //**Sessions**//
    @POST("sessions")
    Call<Session> getSession(@Body JsonObject body);
    //**Sessions stop**//

    //**User stuff**//
    @POST("users/{user_id}/locations")
    Call<ResponseBody> updateLocation(@Path("user_id") long user_id, @Body JsonObject body);

    @POST("users/{user_id}/usercollections")
    Call<UserCollection> addUserCollection(@Path("user_id") long user_id, @Body JsonObject jsonObject);

    @GET("users/{user_id}/usercollections")
    Call<ArrayList<UserCollection>> getUserCollections(@Path("user_id") long user_id, @Query("limit") int limit, @Query("offset") int offset);

    @DELETE("users/{user_id}/usercollections/{id}")
    Call<ResponseBody> deleteUserCollection(@Path("user_id") long user_id, @Path("id") long id);

    /**
     * Paging is fixed in the path at offset 0 and limit 9999, and Retrofit appends the search key
     * after it. The emails overload below uses the same path and repeats emails[] once per
     * address.
     */
    @GET("users/{user_id}/connections?offset=0&limit=9999")
    Call<ArrayList<Connection>> searchConnections(@Path("user_id") long user_id, @Query("search") String search);

    @GET("users/{user_id}/connections?offset=0&limit=9999")
    Call<ArrayList<Connection>> searchConnections(@Path("user_id") long user_id, @Query("emails[]") ArrayList<String> emails);

    @DELETE("users/{user_id}/connections/{connection_user_id}")
    Call<ResponseBody> unfollowConnection(@Path("user_id") long user_id, @Path("connection_user_id") long connection_user_id);

    @GET("users/{user_id}/connections?limit=9999&offset=0")
    Call<ArrayList<Connection>> getConnections(@Path("user_id") long user_id);

    @POST("users/{user_id}/connections")
    Call<Connection> followConnection(@Path("user_id") long user_id, @Body Connection connection);

    /**
     * Requests a fixed limit of 100 with no offset, so this method cannot ask for any later page.
     */
    @GET("users/{user_id}/messages?limit=100")
    Call<ArrayList<FeedMessage>> getFeedMessages(@Path("user_id") long user_id);

    @GET("users/{user_id}/profile")
    Call<Profile> getPreferences(@Path("user_id") long user_id);

    /**
     * user_ids[] repeats per id, so [3, 7] sends user_ids[]=3&user_ids[]=7, together with the
     * precedence flag and one collection id. The answer is a whole Version.
     */
    @GET("predictorder")
    Call<Collection.Version> sortByPreference(@Query("user_ids[]") ArrayList<Long> user_ids,
                                              @Query("precedence") boolean precedence,
                                              @Query("collection_id") long collection_id);
    /**
     * The style argument is sent under the key type, with the same user list and precedence flag
     * as sortByPreference.
     */
    @GET("groupprofile")
    Call<GroupStyle> getGroupStyle(@Query("type") String style,
                                   @Query("user_ids[]") ArrayList<Long> user_ids,
                                   @Query("precedence") boolean precedence);

    @POST("recs")
    Call<JsonObject> getRecs(@Body JsonObject body);

    @GET("users/{user_id}")
    Call<User> getUser(@Path("user_id") long userId);

    /**
     * Updating puts a full User model, so Gson writes every non-null field it holds. Creating
     * instead posts a hand-built JsonObject.
     */
    @PUT("users/{user_id}")
    Call<User> updateUser(@Path("user_id") long id, @Body User user);

    @POST("users")
    Call<User> createUser(@Body JsonObject jo);

    /**
     * The user id is a boxed Long here. Retrofit refuses a null path value with an
     * IllegalArgumentException instead of sending a request.
     */
    @GET("users/{id}/lists")
    Call<ArrayList<User.List>> getLists(@Path("id") Long id);

    @GET("users/{user_id}/lists/{list_id}")
    Call<User.List> getUserList(@Path("user_id") long user_id, @Path("list_id") long list_id);

    /**
     * Same verb, path and types as addUserCollection; the two differ only in parameter names.
     */
    @POST("users/{id}/usercollections")
    Call<UserCollection> addToUserCollections(@Path("id") long id, @Body JsonObject body);

    @POST("signaturekitchensuites")
    Call<UserCollection> sksSignup(@Body JsonObject body);

    @POST("users/{user_id}/lists/{list_id}/collections")
    Call<Collection> saveCollection(@Path("user_id") long userId, @Path("list_id") long listId, @Body JsonObject jsonObject);

    @DELETE("users/{user_id}/lists/{list_id}/collections/{collection_id}")
    Call<Collection> unsaveCollection(@Path("user_id") long userId, @Path("list_id") long listId, @Path("collection_id") long collection_id);

    /**
     * Tag parameters are posted as a JSON array. Here Gson serializes the typed list under a
     * user's tag, while addParameters below sends a prebuilt JsonArray under a collection's tag.
     */
    @POST("users/{user_id}/tags/{tag_id}/parameters")
    Call<ArrayList<Tag.Parameter>> addTagParameters(@Path("user_id") long user_id, @Path("tag_id") long tag_id, @Body ArrayList<Tag.Parameter> parameters);

    @POST("collections/{collection_id}/tags/{tag_id}/parameters")
    Call<ArrayList<Tag.Parameter>> addParameters(@Path("collection_id") long collection_id, @Path("tag_id") long tag_id, @Body JsonArray body);

    @POST("collections/{collection_id}/tags")
    Call<Tag> createCollectionTag(@Path("collection_id") long collectionId, @Body JsonObject body);

    @DELETE("users/{user_id}/tags/{tag_id}")
    Call<ResponseBody> deleteTag(@Path("user_id") long user_id, @Path("tag_id") long tag_id);

    /**
     * editTag changes a tag under a collection, while updateTag and deleteTag address a tag under
     * a user. editTag and updateTag both send JsonObject bodies.
     */
    @PUT("collections/{collection_id}/tags/{tag_id}")
    Call<Tag> editTag(@Path("collection_id") long collection_id, @Path("tag_id") long tag_id, @Body JsonObject body);

    @PUT("users/{user_id}/tags/{tag_id}")
    Call<Tag> updateTag(@Path("user_id") long user_id, @Path("tag_id") long tag_id, @Body JsonObject body);

    @POST("users/{user_id}/tags")
    Call<Tag> createTag(@Path("user_id") long user_id, @Body Tag body);
    //**User stuff stop**//

    //**Search/Auto-complete stuff**//
    @GET("search/brands")
    Call<ArrayList<AutoRow>> searchBrands(@Query("q") String searchString);

    /**
     * The autocomplete lookups share one shape. The text goes in q, a null string drops the key,
     * and matches come back as AutoRow lists.
     */
    @GET("search/geographies")
    Call<ArrayList<AutoRow>> searchGeographies(@Query("q") String searchString);

    @GET("search/grapes")
    Call<ArrayList<AutoRow>> searchGrapes(@Query("q") String searchString);
    //**Search/Auto-complete stuff stop**//
}
