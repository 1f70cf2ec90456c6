/*
 * Serializable holder for one saved item, with no fields of its own.
 */
package unnamed;

import java.io.Serializable;

/**
 * An item the user saved ("收藏") from the find pages; kept by CollectManager.
 */
public class CollectItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
