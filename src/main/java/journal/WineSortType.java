/*
 * Sorts journal lists of wines, collections and feed messages. Each constant pairs a comparator
 * with filter state (colors, journal types and a channel id) kept on the constant itself. Enum
 * constants are single shared instances, so every setter, every default factory and the preference
 * loader change the same object that other callers hold. Changing DATE's direction in one place
 * changes it everywhere. getLastWineSortType and saveLastWineSortType store a constant in
 * SharedPreferences as an index, a direction flag, a color set and a set of journal-type keys. In
 * the comparators, null items sort last in either direction, and so do blank values in the fields
 * that are checked for blanks.
 */
package journal;

import base.BaseRecyclerViewItem;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import models.Collection;
import models.FeedMessage;
import models.JumpstartType;
import models.Wine;

import tools.WRTools;

public enum  WineSortType {
    /**
     * The boolean is each constant's starting direction. It lives on the comparator instance, so a
     * later setAscending overwrites it for every user of the constant.
     */
    RATING(new RatingComparator(false)),
    PRICE(new PriceComparator(true)),
    REGION(new RegionComparator(true)),
    GRAPE(new GrapeComparator(true)),
    DATE(new DateComparator(false)),
    GROUP(new GroupComparator(true)),
    /**
     * PREFERENCE gets its own GroupComparator instance, so its direction is kept apart from
     * GROUP's even though both order items the same way.
     */
    PREFERENCE(new GroupComparator(true)),
    NAME(new NameComparator(true));

    /**
     * Set once in the constructor; direction changes go through this object rather than replacing
     * it.
     */
    private WineComparator comparator;
    /**
     * The isDefault checks treat both null and a set of exactly five entries as no color filter.
     */
    private HashSet<String> colors;
    private long channelId;
    /**
     * Held by reference, not copied, so if a caller keeps changing the set it passed in, this
     * constant's state changes too.
     */
    private HashSet<JournalType> journalTypes;

    WineSortType(WineComparator comparator) {
        this.comparator = comparator;
    }

    public void setColorsToNull() {
        colors = null;
    }

    /**
     * A null argument leaves the current colors in place, which is why clearing needs
     * setColorsToNull. A non-null set is copied, so the enum does not keep the set that
     * getStringSet returned.
     */
    public void setColors(Set<String> collectionStrings) {
        if (collectionStrings == null) {
            return;
        }
        colors = new HashSet<>(collectionStrings);
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setJournalTypes(HashSet<JournalType> journalTypes) {
        this.journalTypes = journalTypes;
    }

    public HashSet<JournalType> getJournalTypes() {
        return journalTypes;
    }

    /**
     * Returns the internal set itself, so a caller's edits change the constant's filter.
     */
    public HashSet<String> getColors() {
        return colors;
    }

    public void setAscending(boolean b) {
        comparator.setAscending(b);
    }

    public boolean isAscending() {
        return comparator.isAscending();
    }

    public WineComparator getComparator() {
        return comparator;
    }

    /**
     * Only GROUP ascending counts as default here, with colors null or five and journal types null
     * or empty. The boolean argument does not affect the result.
     */
    public boolean isDefault(boolean inCollection) {
        if (this == WineSortType.GROUP && isAscending()) {
            if (getColors() == null || getColors().size() == 5) {
                if (getJournalTypes() == null || getJournalTypes().size() == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the RATING journal can be at default, and only with DATE descending, colors null or
     * five, and exactly five journal types. Five is the size of the set
     * getDefaultWineSortType(JournalType) builds.
     */
    public boolean isDefault(JournalType journalType) {
        if (journalType == JournalType.RATING) {
            if (this == WineSortType.DATE && isAscending() == false) {
                if (getColors() == null || getColors().size() == 5) {
                    // This is reached only after the earlier checks pass, and size() is called
                    // with no null check, so journal types must be set by then.
                    if (getJournalTypes().size() == 5) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Unlike the other overloads, this one does not look at journal types.
     */
    public boolean isDefault(JumpstartType jumpstartType) {
        if (jumpstartType == JumpstartType.JUMPSTARTS) {
            if (this == WineSortType.GROUP && isAscending()) {
                if (getColors() == null || getColors().size() == 5) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Always reads the keys under RATING's prefix, whichever journal saved them. With nothing
     * saved, the index defaults to 4, giving DATE descending.
     */
    public static WineSortType getLastWineSortType() {
        JournalType journalType = JournalType.RATING;

        int savedIndex = WRTools.getSharedPreferences().getInt(journalType.getSharedPrefsKey() + "SortType", 4);
        WineSortType wineSortType;
        // Indexes 0 to 4 map to RATING through DATE, and any other value loads as GROUP.
        // saveLastWineSortType writes 5 for GROUP, PREFERENCE and NAME, so saving NAME and
        // reloading gives GROUP ascending.
        if (savedIndex == 0) {
            wineSortType = WineSortType.RATING;
            // Each branch's fallback direction matches the constructor default of the constant it
            // picks, and is used when no direction was saved.
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", false));
        } else if (savedIndex == 1) {
            wineSortType = WineSortType.PRICE;
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", true));
        } else if (savedIndex == 2) {
            wineSortType = WineSortType.REGION;
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", true));
        } else if (savedIndex == 3) {
            wineSortType = WineSortType.GRAPE;
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", true));
        } else if (savedIndex == 4) {
            wineSortType = WineSortType.DATE;
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", false));
        } else {
            wineSortType = WineSortType.GROUP;
            wineSortType.setAscending(WRTools.getSharedPreferences().getBoolean(journalType.getSharedPrefsKey() + "SortAscending", true));
        }

        // A missing key gives null, which setColors ignores, so colors already set on this
        // constant survive the load.
        Set<String> sortColors = WRTools.getSharedPreferences().getStringSet(journalType.getSharedPrefsKey() + "SortColors", null);
        wineSortType.setColors(sortColors);

        HashSet<JournalType> journalTypes = new HashSet<>();
        // The stored strings are journal-type preference keys, turned back into JournalType
        // values. When nothing is stored, all five types are selected.
        HashSet<String> journalTypeStrings = (HashSet<String>) WRTools.getSharedPreferences().getStringSet(journalType.getSharedPrefsKey() + "JournalTypesSet", null);
        if (journalTypeStrings != null) {
            for (String journalTypeString : journalTypeStrings) {
                journalTypes.add(JournalType.getJournalTypeBasedOffSharedPrefsKey(journalTypeString));
            }
        } else {
            journalTypes.add(JournalType.FEED);
            journalTypes.add(JournalType.RATING);
            journalTypes.add(JournalType.WISHLIST);
            journalTypes.add(JournalType.COLLECTIONS);
            journalTypes.add(JournalType.PURCHASES);
        }

        wineSortType.setJournalTypes(journalTypes);

        return wineSortType;
    }

    /**
     * Returns the shared GROUP constant reset to ascending, with no colors and null journal types.
     * That state is exactly what isDefault(boolean) accepts.
     */
    public static WineSortType getDefaultWineSortType(boolean inCollection) {
        WineSortType wineSortType = WineSortType.GROUP;
        wineSortType.setAscending(true);

        wineSortType.setColorsToNull();
        // saveLastWineSortType loops over journal types and cannot take null, so set them before
        // saving this result.
        wineSortType.setJournalTypes(null);

        return wineSortType;
    }

    /**
     * RATING gets DATE descending, which puts the most recent dates first. Every other journal
     * gets REGION A to Z. Both get no colors and the full five-type set.
     */
    public static WineSortType getDefaultWineSortType(JournalType journalType) {
        WineSortType wineSortType;

        if (journalType == JournalType.RATING) {
            wineSortType = WineSortType.DATE;
            wineSortType.setAscending(false);
        } else {
            wineSortType = WineSortType.REGION;
            wineSortType.setAscending(true);
        }

        wineSortType.setColorsToNull();
        HashSet<JournalType> journalTypes = new HashSet<>();
        journalTypes.add(JournalType.RATING);
        journalTypes.add(JournalType.WISHLIST);
        journalTypes.add(JournalType.COLLECTIONS);
        journalTypes.add(JournalType.PURCHASES);
        journalTypes.add(JournalType.FEED);
        wineSortType.setJournalTypes(journalTypes);

        return wineSortType;
    }

    /**
     * Both branches give GROUP ascending. Journal types become an empty set rather than null, so a
     * save afterwards writes an empty set.
     */
    public static WineSortType getDefaultWineSortType(JumpstartType jumpstartType) {
        WineSortType wineSortType;

        if (jumpstartType == JumpstartType.JUMPSTARTS) {
            wineSortType = WineSortType.GROUP;
            wineSortType.setAscending(true);
        } else {
            wineSortType = WineSortType.GROUP;
            wineSortType.setAscending(true);
        }

        wineSortType.setColorsToNull();
        wineSortType.setJournalTypes(new HashSet<JournalType>());

        return wineSortType;
    }

    /**
     * Each value is written with its own edit().apply() rather than one batched edit. Only five
     * constants get distinct indexes, for example DATE is 4 and PREFERENCE falls through to 5.
     */
    public static void saveLastWineSortType(JournalType journalType, WineSortType wineSortType) {
        int index = wineSortType == RATING ? 0 :
                    wineSortType == PRICE ? 1 :
                    wineSortType == REGION ? 2 :
                    wineSortType == GRAPE ? 3 :
                    wineSortType == DATE ? 4 : 5;
        WRTools.getSharedPreferences().edit().putInt(journalType.getSharedPrefsKey() + "SortType", index).apply();

        WRTools.getSharedPreferences().edit().putBoolean(journalType.getSharedPrefsKey() + "SortAscending", wineSortType.isAscending()).apply();

        if (wineSortType.getColors() != null) {
            WRTools.getSharedPreferences().edit().putStringSet(journalType.getSharedPrefsKey() + "SortColors",
                    new HashSet<>(wineSortType.getColors())).apply();
        } else {
            // Putting a null set removes the key, so a later load reads null and keeps whatever
            // colors the constant already holds.
            WRTools.getSharedPreferences().edit().putStringSet(journalType.getSharedPrefsKey() + "SortColors", null).apply();
        }

        HashSet<String> journalTypeStrings = new HashSet<>();
        // Journal types must be non-null here, or the loop throws.
        for (JournalType jt : wineSortType.getJournalTypes()) {
            journalTypeStrings.add(jt.getSharedPrefsKey());
        }

        WRTools.getSharedPreferences().edit().putStringSet(journalType.getSharedPrefsKey() + "JournalTypesSet", journalTypeStrings).apply();
    }

    /**
     * Base comparator whose compare returns 0 for every pair, so a stable sort leaves the input
     * order unchanged. Subclass constructors set the public fields directly.
     */
    public static class WineComparator implements Comparator<BaseRecyclerViewItem> {
        public String name;
        public boolean ascending;

        public boolean isAscending() {
            return ascending;
        }

        public String getName() {
            return name;
        }

        public void setAscending(boolean value) {
            ascending = value;
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            return 0;
        }
    }

    public static class RatingComparator extends WineComparator{

        public RatingComparator(boolean asc) {
            ascending = asc;
            name = "rating";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            // The cast assumes every item is a Wine; any other item throws ClassCastException.
            // Null items sort after non-null ones in both directions, for example compare(null, w)
            // returns 1.
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            if (ascending) {
                // With ascending true the result is the reverse of the order given by
                // getRatingType's own compareTo. The constant starts false, which uses that order
                // as is.
                return two.getRatingType().compareTo(one.getRatingType());
            } else {
                return one.getRatingType().compareTo(two.getRatingType());
            }
        }
    }

    public static class PriceComparator extends WineComparator {

        public PriceComparator(boolean asc) {
            ascending =asc;
            name = "price";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            // Wines with a null or whitespace-only price go after priced wines in both directions,
            // because this check comes before the direction branch.
            if (WRTools.isNullOrWhitespace(one.getPrice()) && WRTools.isNullOrWhitespace(two.getPrice())) {
                return 0;
            } else if (WRTools.isNullOrWhitespace(one.getPrice())) {
                return 1;
            } else if (WRTools.isNullOrWhitespace(two.getPrice())) {
                return -1;
            }

            if (ascending) {
                // Prices are dollar signs, so comparing the strings puts "$" before "$$".
                return one.getPrice().compareTo(two.getPrice());
            } else {
                // Descending simply swaps the operands of the same case-sensitive string
                // comparison.
                return two.getPrice().compareTo(one.getPrice());
            }
        }
    }

    public static class RegionComparator extends WineComparator {

        public RegionComparator(boolean asc) {
            ascending = asc;
            name = "region";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            // Blank regions sort last whatever the direction. Non-blank regions compare
            // case-insensitively, so "bordeaux" and "Bordeaux" are equal.
            if (WRTools.isNullOrWhitespace(one.getRegion()) && WRTools.isNullOrWhitespace(two.getRegion())) {
                return 0;
            } else if (WRTools.isNullOrWhitespace(one.getRegion())) {
                return 1;
            } else if (WRTools.isNullOrWhitespace(two.getRegion())) {
                return -1;
            }

            if (ascending) {
                return one.getRegion().compareToIgnoreCase(two.getRegion());
            } else {
                return two.getRegion().compareToIgnoreCase(one.getRegion());
            }
        }
    }

    public static class GrapeComparator extends WineComparator {

        public GrapeComparator(boolean asc) {
            ascending = asc;
            name = "grape";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            // Same rules as regions: blank grapes go last in both directions, and the rest compare
            // case-insensitively.
            if (WRTools.isNullOrWhitespace(one.getGrape()) && WRTools.isNullOrWhitespace(two.getGrape())) {
                return 0;
            } else if (WRTools.isNullOrWhitespace(one.getGrape())) {
                return 1;
            } else if (WRTools.isNullOrWhitespace(two.getGrape())) {
                return -1;
            }

            if (ascending) {
                return one.getGrape().compareToIgnoreCase(two.getGrape());
            } else {
                return two.getGrape().compareToIgnoreCase(one.getGrape());
            }
        }
    }
    public static class DateComparator extends WineComparator {

        public DateComparator(boolean asc) {
            ascending = asc;
            name = "date";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            // Unlike the other comparators, this one does not cast up front, so one list can mix
            // wines, collections and feed messages.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            }

            // Each kind supplies its own date so they share one timeline. Any item that is neither
            // a Wine nor a Collection is cast to FeedMessage and throws if it is something else.
            Date oneMostRecentDate;
            if (o1 instanceof Wine) {
                oneMostRecentDate = ((Wine) o1).getMostRecentJournalEntry();
            } else if (o1 instanceof Collection) {
                oneMostRecentDate = ((Collection) o1).getSaveDate();
            } else {
                oneMostRecentDate = ((FeedMessage) o1).getCreatedAtDate();
            }

            Date twoMostRecentDate;
            if (o2 instanceof Wine) {
                twoMostRecentDate = ((Wine) o2).getMostRecentJournalEntry();
            } else if (o2 instanceof Collection) {
                twoMostRecentDate = ((Collection) o2).getSaveDate();
            } else {
                twoMostRecentDate = ((FeedMessage) o2).getCreatedAtDate();
            }

            // Both dates must be non-null, since Date.compareTo fails on null. In descending
            // order, if o1 is earlier than o2 the result is positive, so o2, the later one, comes
            // first.
            if (ascending) {
                return oneMostRecentDate.compareTo(twoMostRecentDate);
            } else {
                return twoMostRecentDate.compareTo(oneMostRecentDate);
            }
        }
    }

    public static class GroupComparator extends WineComparator {

        public GroupComparator(boolean asc) {
            ascending = asc;
            name = "group";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            // Wine names are not checked for blanks here, so every wine that reaches a name
            // tie-break must have a non-null name.
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            if (ascending) {
                // Orders by group order, then by ordering order, then by name ignoring case. For
                // example, wines with group orders 1 and 2 give a negative result and the group-1
                // wine comes first. The later levels are used only when the earlier ones are
                // equal.
                if (one.getWineGroup().getGroup().getOrder() == two.getWineGroup().getGroup().getOrder()) {
                    if (one.getOrdering().getOrder() == two.getOrdering().getOrder()) {
                        return one.getName().compareToIgnoreCase(two.getName());
                    } else {
                        return Integer.valueOf(one.getOrdering().getOrder()).compareTo(two.getOrdering().getOrder());
                    }
                } else {
                    return Integer.valueOf(one.getWineGroup().getGroup().getOrder()).compareTo(two.getWineGroup().getGroup().getOrder());
                }
            } else {
                // Descending swaps the operands at every level, including the name tie-break, so
                // the whole three-level order is reversed.
                if (two.getWineGroup().getGroup().getOrder() == one.getWineGroup().getGroup().getOrder()) {
                    if (two.getOrdering().getOrder() == one.getOrdering().getOrder()) {
                        return two.getName().compareToIgnoreCase(one.getName());
                    } else {
                        return Integer.valueOf(two.getOrdering().getOrder()).compareTo(one.getOrdering().getOrder());
                    }
                } else {
                    return Integer.valueOf(two.getWineGroup().getGroup().getOrder()).compareTo(one.getWineGroup().getGroup().getOrder());
                }
            }
        }
    }

    public static class NameComparator extends WineComparator {
        public NameComparator(boolean asc) {
            ascending = asc;
            name = "name";
        }

        @Override
        public int compare(BaseRecyclerViewItem o1, BaseRecyclerViewItem o2) {
            Wine one = (Wine)o1;
            Wine two = (Wine)o2;
            if (one == null && two == null) {
                return 0;
            } else if (one == null) {
                return 1;
            } else if (two == null) {
                return -1;
            }

            // Blank names sort after named wines in both directions. Non-blank names compare
            // case-insensitively, so "merlot" equals "Merlot".
            if (WRTools.isNullOrWhitespace(one.getName()) && WRTools.isNullOrWhitespace(two.getName())) {
                return 0;
            } else if (WRTools.isNullOrWhitespace(one.getName())) {
                return 1;
            } else if (WRTools.isNullOrWhitespace(two.getName())) {
                return -1;
            }

            if (ascending) {
                return one.getName().compareToIgnoreCase(two.getName());
            } else {
                return two.getName().compareToIgnoreCase(one.getName());
            }
        }
    }
}
