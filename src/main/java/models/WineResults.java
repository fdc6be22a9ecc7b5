/*
 * Keeps the wines and headers shown for a collection or jumpstart flow as two lists: originalWines
 * holds every item, and filteredWines is what the screen reads. The constructors and update
 * methods fill originalWines in one of three ways: with placeholder wines built from a version's
 * groups, with wines taken from cached orderings, or with pages merged in group by group. Most of
 * them then point filteredWines at that same list. The sort methods rebuild filteredWines from
 * originalWines and pass it through addHeadersToWines, which sets each item's header and its
 * position within runs of equal headers. Because both fields often refer to one list, an edit to
 * originalWines then shows in filteredWines too.
 */
package models;

import base.BaseRecyclerViewHeader;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import journal.WineSortType;

import tools.WRTools;
import tools.WineRingApp;

public class WineResults {
    /**
     * Full item list that every sort and filter starts from; most code here casts its items
     * straight to Wine.
     */
    private ArrayList<BaseRecyclerViewItem> originalWines;
    /**
     * Either the same list object as originalWines or a rebuilt copy from a sort; the getters and
     * getWine(long) read this one.
     */
    private ArrayList<BaseRecyclerViewItem> filteredWines;
    /**
     * Set only by the two collection constructors; the other constructors leave it at 0.
     */
    private long collectionId;

    /**
     * Matches by Wine.equals and returns the stored instance, so the wine must be present: indexOf
     * gives -1 otherwise and get(-1) throws IndexOutOfBoundsException.
     */
    public Wine getWine(Wine wine) { return (Wine)originalWines.get(originalWines.indexOf(wine)); }

    public WineResults(Collection collection, boolean isLibraryManagerResult) {
        this.collectionId = collection.getId();
        originalWines = createTemporaryWines(collection, collection.getFirstVersion(), isLibraryManagerResult);
        filteredWines = originalWines;
    }

    public WineResults(Collection collection, boolean loadFromCache, boolean isLibraryManagerResult) {
        this.collectionId = collection.getId();
        // Unlike the first constructor, this builds real wines from the first version's cached
        // orderings instead of placeholders.
        originalWines = getCachedWines(collection, collection.getFirstVersion(), isLibraryManagerResult);
        filteredWines = originalWines;
    }

    public WineResults(ArrayList<BaseRecyclerViewItem> wineResults, WineSortType wineSortType) {
        // Sorting works on a copy, so the order of the caller's list is not changed by sortItems.
        wineResults = Wine.sortItems(new ArrayList<>(wineResults), wineSortType, null);
        // A null collection makes addHeadersToWines give every item a header for the sort type.
        originalWines = addHeadersToWines(null, wineResults, wineSortType, false, false);
        filteredWines = originalWines;
    }

    public WineResults() {
        originalWines = new ArrayList<>();
        filteredWines = originalWines;
    }

    public ArrayList<BaseRecyclerViewItem> getFilteredWines() {
        return filteredWines;
    }

    public long getCollectionId() {
        return collectionId;
    }

    public void updatePurchaseHistoryWines( Collection collection, ArrayList<Wine> wines) {
        for (Wine wine : wines) {
            wine.setCollection(collection);
        }
        originalWines.addAll(wines);
        // Reassigning drops any earlier sort or filter, so the view goes back to the unsorted full
        // list including the new wines.
        filteredWines = originalWines;
    }

    public void updateJumpstartWines(Collection collection) {
        originalWines.addAll(getCachedJumpstartWines(collection, collection.getFirstVersion()));
        filteredWines = originalWines;
    }

    public ArrayList<BaseRecyclerViewItem> getFilteredWinesWithoutBlanks() {
        ArrayList<BaseRecyclerViewItem> filteredWines = new ArrayList<>();
        for(BaseRecyclerViewItem item : this.filteredWines) {
            if (item instanceof Wine) {
                Wine wine = (Wine)item;
                // Placeholder wines made for empty groups carry id -1 and are left out here, as
                // are headers and other non-wine items.
                if (wine.getId() > 0) {
                    filteredWines.add(wine);
                }
            }
        }
        return filteredWines;
    }

    public ArrayList<BaseRecyclerViewItem> getFilteredWinesOnly() {
        ArrayList<BaseRecyclerViewItem> filteredWines = new ArrayList<>();

        for(BaseRecyclerViewItem item : this.filteredWines){
            if (item instanceof Wine) {
                 filteredWines.add((Wine)item);
            }
        }
        return filteredWines;
    }

    public void sortByPreference(Collection collection, Collection.Version selectedVersion, WineSortType wineSortType) {
        this.filteredWines = getWinesForSortByPreference(collection, selectedVersion, wineSortType);
    }

    public Wine getWine(long orderingId) {
        // Only the current view is searched, and the first wine whose ordering id matches is
        // returned; null if none matches.
        for(BaseRecyclerViewItem baseItem : this.filteredWines) {
            if (baseItem instanceof Wine) {
                Wine wine = (Wine) baseItem;
                if (orderingId == wine.getOrdering().getId())
                    return wine;
            }
        }
        return null;
    }

    public ArrayList<BaseRecyclerViewItem> getCachedWines(Collection collection, Collection.Version version, boolean isLibraryManagerResult) {
        ArrayList<BaseRecyclerViewItem> wineGroups = new ArrayList<>();

        // Counts only real wines across all groups; an empty-group placeholder takes the current
        // value without advancing it, so with group A empty and group B holding two wines the
        // positions are 1, 1, 2.
        int totalPosition = 1;
        for (Collection.Version.Group group : version.getGroups()) {
            BaseRecyclerViewHeader header = getHeaderForGroup(collection, group, false, isLibraryManagerResult);
            ArrayList<Collection.Version.Group.Ordering> orderings = group.getOrderings();

            // An empty group outside the library manager adds nothing, since the loop below has no
            // orderings to walk.
            if (orderings.size() == 0 && isLibraryManagerResult) {
                // placeholder so the empty group still shows up in the manager
                Wine wine = new Wine(-1L);
                wine.setWineGroup(new Wine.WineGroup(group, new Collection.Version.Group.Ordering()));
                wine.setPositionInGroup(1);
                wine.setTotalPosition(totalPosition);
                wine.setHeader(header);
                wineGroups.add(wine);
            } else {
                int index = 1;
                for (Collection.Version.Group.Ordering ordering : orderings) {

                    Vintage vintage = ordering.getTag().getVintage();
                    // A new wrapper wine is built around the vintage's wine, and the next lines
                    // link the vintage back to this wrapper so both point at each other.
                    Wine wine = new Wine(vintage.getWine());
                    wine.addVintage(vintage);
                    wine.setHeader(header);
                    wine.setWineGroup(new Wine.WineGroup(group, ordering));
                    wine.setPositionInGroup(index);
                    wine.setTotalPosition(totalPosition);
                    vintage.setWine(wine);
                    wineGroups.add(wine);
                    index++;
                    totalPosition++;
                }
            }
        }

        return wineGroups;
    }

    public ArrayList<BaseRecyclerViewItem> createTemporaryWines(Collection collection, Collection.Version version, boolean isLibraryManager) {
        ArrayList<BaseRecyclerViewItem> wineGroups = new ArrayList<>();
        // each group gets its own range of temporary ordering ids
        long startingKey = 0L;
        int totalPosition = 1;

        for (Collection.Version.Group group : version.getGroups()) {
            BaseRecyclerViewHeader header = getHeaderForGroup(collection, group, false, isLibraryManager);

            // Unlike getCachedWines, an empty group always gets one placeholder here, whatever
            // isLibraryManager is; that flag only picks the header type.
            if (group.getOrderingsCount() > 0) {
                int index = 1;
                for (int i = 0; i < group.getOrderingsCount(); i++) {

                    // Example: in the second group the third ordering (i = 2) gets id 2 + 10000 +
                    // 1 = 10003.
                    Wine wine = createTemporaryWine(group, header, i + startingKey + 1, i);
                    wine.setPositionInGroup(index);
                    wine.setTotalPosition(totalPosition);
                    wineGroups.add(wine);
                    index++;
                    totalPosition++;
                }
            } else {
                // The placeholder gets ordering index 0 and the group's first id, and it does not
                // advance totalPosition.
                Wine wine = createTemporaryWine(group, header, startingKey + 1, 0);
                wine.setPositionInGroup(1);
                wine.setTotalPosition(totalPosition);
                wineGroups.add(wine);
            }

            startingKey += 10000L;
        }

        return wineGroups;
    }

    public Wine createTemporaryWine(Collection.Version.Group group, BaseRecyclerViewHeader header, long id, int index) {
        // Builds a closed link between ordering, tag and vintage, so code starting from any of
        // them can reach the others and the wine.
        Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(id, index);
        Wine wine = new Wine(group, ordering);
        Vintage vintage = new Vintage(wine.getId(), -1);
        Tag tag = new Tag("collection");
        tag.setOrdering(ordering);
        tag.setVintage(vintage);
        ordering.setTag(tag);
        vintage.addTag(tag);
        wine.addVintage(vintage);
        wine.setHeader(header);

        return wine;
    }

    public ArrayList<BaseRecyclerViewItem> getCachedJumpstartWines(Collection collection, Collection.Version version) {
        ArrayList<BaseRecyclerViewItem> wines = new ArrayList<>();

        for (Collection.Version.Group group : version.getGroups()) {
            for (Collection.Version.Group.Ordering ordering : group.getOrderings()) {
                // The wine object stored on the vintage is reused, not copied, so the group and
                // collection set below change that shared object; if one wine sits under several
                // orderings, the last ordering wins.
                Wine wine = ordering.getTag().getVintage().getWine();
                wine.setWineGroup(new Wine.WineGroup(group, ordering));
                wine.setCollection(collection);
                wines.add(wine);
            }
        }
        return wines;
    }

    public ArrayList<BaseRecyclerViewItem> getWinesForSortByPreference(Collection collection, Collection.Version selectedVersion, WineSortType wineSortType){
        ArrayList<BaseRecyclerViewItem> filteredWines = new ArrayList<>();

        // Groups and then their orderings are put in sort order first, so wines are collected
        // group by group in preference order before the final sort.
        ArrayList<Collection.Version.Group> groups = Collection.Version.Group.sortGroups(selectedVersion.getGroups());
        for (Collection.Version.Group group : groups) {
            // With sortByPreference true and no library manager, every group gets a bottle header
            // with its name.
            BaseRecyclerViewHeader header = getHeaderForGroup(collection, group, true, false);
            ArrayList<Collection.Version.Group.Ordering> orderings = Collection.Version.Group.Ordering.sortOrders(group.getOrderings());

            for (Collection.Version.Group.Ordering ordering : orderings) {
                for(BaseRecyclerViewItem otherWine : originalWines) {
                    Wine realWine = (Wine) otherWine;
                    // The first wine whose collection tag id equals the ordering's collection
                    // vintage tag id is taken; an ordering with no match adds nothing.
                    if (realWine.getCollectionTag() != null && realWine.getCollectionTag().getId() == ordering.getCollectionVintageTagId()) {
                        // This writes onto the ordering itself, so it keeps the matched tag after
                        // this call.
                        ordering.setTag(realWine.getCollectionTag());
                        Wine tempWine = new Wine(realWine);
                        tempWine.addVintage(realWine.getMostRecentVintage());
                        tempWine.setHeader(header);
                        tempWine.setWineGroup(new Wine.WineGroup(group, ordering));
                        filteredWines.add(tempWine);
                        break;
                    }
                }
            }
        }

        // Positions are renumbered 1..n over the whole sorted list, not per group.
        filteredWines = Wine.sortItems(filteredWines, wineSortType, null);
        int totalPosition = 1;
        for(BaseRecyclerViewItem item : filteredWines) {
            Wine wine = (Wine)item;
            wine.setPositionInGroup(totalPosition);
            totalPosition++;
        }

        return filteredWines;
    }

    public void addToSwipeItWines(Collection collection, Collection.Version.Group group, ArrayList<Collection.Version.Group.Ordering> newOrderings, ArrayList<Wine> newWines, ArrayList<Tag> tags) {
        ArrayList<Wine> filteredGroupWines = new ArrayList<>();
        // With orderings, each ordering yields at most one wine: the first wine holding a vintage
        // whose id equals the matched tag's vintage id.
        if (newOrderings != null) {
            for (Collection.Version.Group.Ordering ordering : newOrderings) {
                for (Wine wine : newWines) {
                    Tag tag = null;
                    // The tag lookup depends only on the ordering, so it gives the same result for
                    // every wine tried.
                    for (Tag potentialTag : tags) {
                        if (potentialTag.getId() == ordering.getCollectionVintageTagId()) {
                            tag = potentialTag;
                            break;
                        }
                    }
                    if (tag != null) {
                        Vintage vintage = wine.getVintageWithId(tag.getVintageId());

                        if (vintage != null) {
                            Wine swipeItWine = new Wine(wine);
                            swipeItWine.addVintage(vintage);
                            swipeItWine.setWineGroup(new Wine.WineGroup(group, ordering));
                            swipeItWine.setCollection(collection);

                            filteredGroupWines.add(swipeItWine);
                            break;
                        }
                    }
                }
            }
        }
        else {
            // get all the wines
            for(Wine wine: newWines) {
                for (Vintage vintage: wine.getVintages()){
                    Wine selectableWine = new Wine(wine);
                    selectableWine.addVintage(vintage);
                    selectableWine.setCollection(collection);
                    filteredGroupWines.add(selectableWine);
                }
            }
        }

        // filteredWines is not reassigned, so the new items show in it only while it still refers
        // to originalWines.
        originalWines.addAll(filteredGroupWines);
    }


    public void finishedWithJumpstartType(JumpstartType jumpstartType) {
        WineSortType wineSortType = WineSortType.getDefaultWineSortType(jumpstartType);
        ArrayList<BaseRecyclerViewItem> wineResults = removeDuplicatesRatesSkips(jumpstartType);
        // Later sorts and filters start again from the merged wines, not from every copy.
        originalWines = wineResults;
        wineResults = Wine.sortItems(wineResults, wineSortType, jumpstartType);
        filteredWines = wineResults;
    }

    public void sortBySortType( Collection collection, WineSortType wineSortType, JumpstartType jumpstartType, boolean isLibraryManagerResult) {
        ArrayList<BaseRecyclerViewItem> wineResults;
        // Headers are rebuilt with the collection's settings, so a collection without group
        // headings or custom sort gets the single header whose icon is -1.
        wineResults = Wine.sortItems(originalWines, wineSortType, jumpstartType);
        filteredWines = addHeadersToWines(collection, wineResults, wineSortType, false, isLibraryManagerResult);
    }

    public ArrayList<BaseRecyclerViewItem> removeDuplicatesRatesSkips(JumpstartType jumpstartType) {
        ArrayList<BaseRecyclerViewItem> filteredWineList = new ArrayList<>();

        // remove duplicates
        for(BaseRecyclerViewItem baseItem : this.originalWines) {
            Wine wine = (Wine) baseItem;
            int index = filteredWineList.indexOf(wine);

            // For purchases, only the most recent vintage's tags are merged; otherwise all
            // vintages of the duplicate are appended to the kept wine.
            if (jumpstartType == JumpstartType.PURCHASES) {
                if (index == -1) {
                    filteredWineList.add(wine);
                } else {
                    Wine workingWine = (Wine) filteredWineList.get(index);
                    // merge the tags into the most recent vintage
                    workingWine.getMostRecentVintage().addTags(wine.getMostRecentVintage().getTags());
                }
            } else {
                if (index == -1) {
                    filteredWineList.add(wine);
                } else {
                    Wine workingWine = (Wine) filteredWineList.get(index);
                    workingWine.addVintages(wine.getVintages());
                }
            }

        }

        return filteredWineList;
    }

    /**
     * Synchronized so that page merges for different groups don't interleave their edits to
     * originalWines.
     */
    public synchronized void updateResultsWithFinalWines(Collection collection, Collection.Version.Group group, ArrayList<Collection.Version.Group.Ordering> filteredOrderings, ArrayList<Wine> filterWines, ArrayList<Tag> tags, int currentCount, boolean shouldAddMoreResults, boolean isLibraryManagerResult) {
        ArrayList<Wine> filteredGroupWines = new ArrayList<>();

        int startIndex = -1;
        int endIndex = -1;

        BaseRecyclerViewHeader header = getHeaderForGroup(collection, group, false, isLibraryManagerResult);

        // Positions in the group continue after the items already loaded: with currentCount 20 and
        // three orderings they are 21, 22 and 23.
        int index = currentCount + 1;

        // A library manager group with no wines gets one placeholder so the group still appears.
        if (isLibraryManagerResult && filterWines.size() == 0) {
            Wine wine = new Wine(-1L);
            wine.setWineGroup(new Wine.WineGroup(group, new Collection.Version.Group.Ordering()));
            wine.setHeader(header);
            wine.setPositionInGroup(index);
            filteredGroupWines.add(wine);
        } else {
            for (Collection.Version.Group.Ordering ordering : filteredOrderings) {
                for (Wine wine : filterWines) {
                    Tag tag = null;
                    for (Tag potentialTag : tags) {
                        if (potentialTag.getId() == ordering.getCollectionVintageTagId()) {
                            tag = potentialTag;
                            break;
                        }
                    }
                    if (tag != null) {
                        Vintage vintage = wine.getVintageWithId(tag.getVintageId());

                        if (vintage != null) {
                            // This adds the tag to the caller's vintage object, not to a copy.
                            vintage.addTag(tag);

                            Wine filteredWine = new Wine(wine);
                            filteredWine.addVintage(vintage);
                            filteredWine.setHeader(header);
                            filteredWine.setWineGroup(new Wine.WineGroup(group, ordering));
                            filteredWine.setPositionInGroup(index);

                            filteredGroupWines.add(filteredWine);
                            break;
                        }

                    }

                }
                // index advances for every ordering, even when no wine matched, so positions can
                // skip numbers.
                index++;
            }
        }

        // find the range of this group's wines in the original list
        for (int i = 0; i < originalWines.size(); i++){
            Wine wine = (Wine) originalWines.get(i);
            if (wine.getGroup().getId() == group.getId()){
                if (startIndex == -1){
                    startIndex = i;
                }
            } else {
                if (startIndex != -1 && endIndex == -1){
                    endIndex = i;
                }
            }
        }

        // If the group is absent, both bounds are the list size, so the empty subList sits at the
        // end and the new wines are appended there.
        int actualStartIndex = startIndex == -1? originalWines.size(): startIndex;
        int actualEndIndex = endIndex == -1? originalWines.size(): endIndex;

        // subList is a view, so the clear and addAll calls below change originalWines directly.
        List<BaseRecyclerViewItem> subList = originalWines.subList(actualStartIndex, actualEndIndex);

        int normalizedEndIndex = filteredOrderings.size() + currentCount;

        // When the stored run is shorter than currentCount plus the page, or no more results
        // follow, everything from currentCount on is replaced by the new page.
        if (subList.size() < normalizedEndIndex || !shouldAddMoreResults) {
            // This guard keeps subList(currentCount, size) from throwing when currentCount is past
            // the end of the run.
            if (currentCount <= subList.size() - 1)
                subList.subList(currentCount, subList.size()).clear();
            subList.addAll(filteredGroupWines);
        } else {
            // Otherwise the page's slot is replaced in place: with a run of 50, currentCount 20
            // and 20 orderings, items 20 to 39 are removed and the new wines are inserted at 20.
            subList.subList(currentCount, normalizedEndIndex).clear();
            subList.addAll(currentCount, filteredGroupWines);
        }

        // Positions across the whole list are renumbered after the splice, since its size may have
        // changed.
        int totalPosition = 1;
        for(BaseRecyclerViewItem item : originalWines) {
            if (item instanceof Wine) {
                Wine wine = (Wine)item;
                wine.setTotalPosition(totalPosition);
                totalPosition++;
            }
        }
    }

    public BaseRecyclerViewHeader getHeaderForGroup(Collection collection, Collection.Version.Group group, boolean sortByPreference, boolean isLibraryManager) {
        // The library manager always gets a GroupHeader, whatever the collection's settings are.
        if (isLibraryManager) {
            return new GroupHeader(group);
        }

        if (collection == null ||
                (collection.isDisplayGroupHeadings() || sortByPreference || collection.isCustomSort())) {
            return new BaseRecyclerViewHeader(R.drawable.ic_bottle_nocircle_black, group.getName());
        } else {
            // No header for this group when headings are off, sorting is not by preference and the
            // sort is not custom.
            return null;
        }
    }

    public ArrayList<BaseRecyclerViewItem> addHeadersToWines(Collection collection, ArrayList<BaseRecyclerViewItem> wineResults, WineSortType wineSortType, boolean sortByPreference, boolean isLibraryManager) {

        // A fresh empty header serves as the starting value that the first item's header is
        // compared against.
        BaseRecyclerViewHeader currentHeader = new BaseRecyclerViewHeader();
        int index = 0;
        for(BaseRecyclerViewItem baseItem : wineResults) {
            BaseRecyclerViewHeader basicHeader = null;
            baseItem.setEnabled(true);
            baseItem.setSelectable(true);

            // When none of these holds, the else branch gives every item the same header with icon
            // -1, which counts positions but is never attached.
            if (collection == null ||
                    collection.isDisplayGroupHeadings() || sortByPreference || collection.isCustomSort() || isLibraryManager) {
                // Only a date sort accepts items other than wines: Collection items use their save
                // date, and any other item is cast to FeedMessage.
                if (wineSortType == WineSortType.DATE) {
                    if (baseItem instanceof Wine) {
                        Wine wine = (Wine) baseItem;
                        Date mostRecentDate = wine.getMostRecentJournalEntry();
                        String header = WRTools.getMonthAndYear(mostRecentDate);
                        basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_calendar_nocircle_black, header);
                    }
                    else if (baseItem instanceof Collection) {
                        Collection thisCollection = (Collection) baseItem;
                        Date mostRecentDate = thisCollection.getSaveDate();
                        String header = WRTools.getMonthAndYear(mostRecentDate);
                        basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_calendar_nocircle_black, header);
                    }
                    else {
                        FeedMessage feedMessage = (FeedMessage) baseItem;
                        Date mostRecentDate = feedMessage.getCreatedAtDate();
                        String header = WRTools.getMonthAndYear(mostRecentDate);
                        basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_calendar_nocircle_black, header);
                    }
                } else {
                    // Every sort type except date needs each item to be a Wine.
                    Wine wine = (Wine) baseItem;

                    if (wineSortType == WineSortType.GRAPE) {
                        // Missing or blank values fall back to a localized label, so wines without
                        // a grape share one header.
                        String grape = WRTools.isNullOrWhitespace(wine.getGrape()) ? WineRingApp.getAppContext().getString(R.string.no_grape_data): wine.getGrape();
                        basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_grape_nocircle_black, grape);
                    } else if (wineSortType == WineSortType.REGION) {
                        String region = WRTools.isNullOrWhitespace(wine.getRegion()) ? WineRingApp.getAppContext().getString(R.string.no_region_data): wine.getRegion();
                        basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_location_nocircle_black, region);
                    }
                    else if (wineSortType == WineSortType.PRICE) {
                        String pricing = WRTools.isNullOrWhitespace(wine.getPriceFull()) ? WineRingApp.getAppContext().getString(R.string.no_pricing_data): wine.getPriceFull();
                        basicHeader = new BaseRecyclerViewHeader(wine.getPriceIcon() , pricing);
                    }
                    else if (wineSortType == WineSortType.GROUP || wineSortType == WineSortType.PREFERENCE) {
                        //group
                        if (isLibraryManager && !collection.isCustomSort()) {
                            basicHeader = getHeaderForGroup(collection, wine.getGroup(), sortByPreference, isLibraryManager);
                        } else {
                            basicHeader = new BaseRecyclerViewHeader(R.drawable.ic_bottle_nocircle_black, wine.getGroup().getName());
                        }
                    }
                    else {
                        // Any other sort type groups the items by rating type.
                        basicHeader = new BaseRecyclerViewHeader(wine.getRatingType().getDrawable(), wine.getRatingType().getHeader());
                    }
                }
            }
            else {
                basicHeader = new BaseRecyclerViewHeader(-1, WineRingApp.getAppContext().getString(R.string.all));
            }

            // Positions count within each run of equal consecutive headers: for wines sorted by
            // grape as Merlot, Merlot, Syrah, the positions are 1, 2, 1.
            if (currentHeader.equals(basicHeader)) {
                index++;
                if (baseItem instanceof Wine) {
                    Wine wine = (Wine)baseItem;
                    wine.setPositionInGroup(index);
                }
            }
            else {
                if (baseItem instanceof Wine) {
                    Wine wine = (Wine) baseItem;
                    wine.setPositionInGroup(1);
                }
                currentHeader = basicHeader;
                index=1;
            }

            // The single header with icon -1 is used for counting only, so those items keep
            // whatever header they already had.
            if (currentHeader.getIcon() != -1)
                baseItem.setHeader(currentHeader);
        }
        // The list passed in is changed in place and returned.
        return wineResults;
    }

    public void updateWine(Wine winePassed) {
        // Replaces the first item equal to winePassed with winePassed itself, at the same index,
        // so the stored object becomes the caller's instance.
        int indexOriginal = originalWines.indexOf(winePassed);
        if (indexOriginal != -1) {
            originalWines.remove(indexOriginal);
            originalWines.add(indexOriginal, winePassed);
        }

        // When both fields refer to one list, this finds the item already replaced above and swaps
        // it again, which leaves the same result.
        int indexFiltered = filteredWines.indexOf(winePassed);
        if (indexFiltered != -1) {
            filteredWines.remove(indexFiltered);
            filteredWines.add(indexFiltered, winePassed);
        }
    }
}
