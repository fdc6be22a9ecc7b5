// Stand-in for SwipeRevealLayout's ViewBinderHelper (see SwipeRevealLayout.java for why): remembers which row ids
// are open, so a recycled SwipeRevealLayout bound to an id shows that row's state, and with openOnlyOne closes the
// other rows when one opens.
package com.chauthai.swipereveallayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Has only bind and setOpenOnlyOne; the library's ViewBinderHelper also has openLayout,
 * closeLayout, lockSwipe and saveStates.
 */
public class ViewBinderHelper {
	private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
	private final Set<String> openIds = new HashSet<>();
	private boolean openOnlyOne;

	public void setOpenOnlyOne(boolean openOnlyOne) {
		this.openOnlyOne = openOnlyOne;
	}

	public void bind(SwipeRevealLayout layout, String id) {
		// a recycled layout leaves the id it showed before
		layouts.values().remove(layout);
		layouts.put(id, layout);
		layout.binderHelper = null;
		if (openIds.contains(id)) {
			layout.open(false);
		} else {
			layout.close(false);
		}
		layout.binderHelper = this;
		layout.boundId = id;
	}

	void onStateChanged(SwipeRevealLayout layout, boolean opened) {
		if (!opened) {
			openIds.remove(layout.boundId);
			return;
		}
		if (openOnlyOne) {
			for (String id : new ArrayList<>(openIds)) {
				SwipeRevealLayout other = layouts.get(id);
				if (other != null && other != layout) {
					other.close(true);
				}
			}
			openIds.clear();
		}
		openIds.add(layout.boundId);
	}
}
