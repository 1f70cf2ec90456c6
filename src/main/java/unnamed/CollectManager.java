/*
 * Reads the saved items back from one serialized file and hands out a page of them as a new list,
 * so callers never touch the list read from the file.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved items, kept as one list in the app's file "collect_items".
 */
public class CollectManager {
	private static final String FILE_NAME = "collect_items";
	private Context context;

	public CollectManager(Context context) {
		this.context = context;
	}

	/** At most limit items from offset on; empty when none are saved. */
	@SuppressWarnings("unchecked")
	public List<CollectItem> getSavedItems(int offset, int limit) {
		Object saved = AppUtils.getObjectFromFile(context, FILE_NAME);
		// Anything in the file other than a List, including a missing file, counts as no items.
		List<CollectItem> items = saved instanceof List ? (List<CollectItem>) saved : new ArrayList<CollectItem>();
		// Clamping the start turns an offset past the end into an empty page: with 5 items, offset
		// 8 and limit 3, from is 5 and the sub-list is 5..5.
		int from = Math.min(offset, items.size());
		return new ArrayList<CollectItem>(items.subList(from, Math.min(from + limit, items.size())));
	}
}
