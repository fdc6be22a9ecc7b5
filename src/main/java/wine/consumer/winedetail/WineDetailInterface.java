/*
 * Lets each detail page reach its host without knowing the host's type. Pages look up their wine
 * and the shared collection, read their position among the host's wines, and ask the host to page
 * back or forward.
 */
package wine.consumer.winedetail;

import models.Collection;
import models.Wine;

/**
 * Host of WineDetailFragment pages (WinesFragment, JumpstartWineControllerFragment): supplies the
 * wines by id, the collection they belong to, and paging between them.
 */
public interface WineDetailInterface {

    Collection getCollection();

    Wine getWine();

    Wine getWine(long wineId, long vintageId, long orderingId);

    int getCurrentIndex(Wine wine);

    int getTotalWineCount();

    void moveToPrevious();

    void moveToNext();
}
