package com.zenvirel.nxauctionhouse.gui.browser;

import com.zenvirel.nxauctionhouse.auctionhouse.model.AuctionCategory;
import com.zenvirel.nxauctionhouse.auctionhouse.service.SearchService;

/**
 * Per-player persistent GUI state that survives page-to-page navigation.
 *
 * <p>Mutable fields:
 * <ul>
 *   <li>{@code activeFilter}: keyword filter. Null = no filter.</li>
 *   <li>{@code activeCategory}: {@link AuctionCategory#ALL} = no category filter.</li>
 *   <li>{@code sortOrder}: active sort; NEWEST by default and after {@link #reset()}.</li>
 *   <li>{@code currentPage}: which 0-indexed page of paginated results to show.</li>
 * </ul>
 *
 * <p>Thread safety: **NOT** thread-safe by itself. Session objects are
 * managed by {@link BrowseSessionManager} which uses a {@code ConcurrentHashMap},
 * but the fields of an individual session are not synchronized.
 */
public final class BrowseSession {

    /**
     * Null means no keyword filter. Any non-null value counts as a filter for isDefault.
     */
    private String             activeFilter    = null;
    /**
     * Never null: it starts as ALL and setActiveCategory ignores null.
     */
    private AuctionCategory    activeCategory  = AuctionCategory.ALL;
    private SearchService.SortOrder sortOrder  = SearchService.SortOrder.NEWEST;
    private int                currentPage     = 0;

    // ── Getters ───────────────────────────────────────────────────────────

    /** The active keyword filter, or null if no filter is set. */
    public String getActiveFilter() { return activeFilter; }

    /** The active category filter. Never null; {@link AuctionCategory#ALL} = no filter. */
    public AuctionCategory getActiveCategory() { return activeCategory; }

    /** The active sort order. */
    public SearchService.SortOrder getSortOrder() { return sortOrder; }

    /** The page the player is currently on (0-indexed). */
    public int getCurrentPage() { return currentPage; }

    // ── Setters (each resets page to 0 on search criteria change) ─────────

    /**
     * Sets the keyword filter and resets to page 0.
     * Pass null to clear.
     *
     * @param filter keyword filter
     */
    public void setActiveFilter(String filter) {
        // Not validated. The page resets even when the filter is set to its current value.
        this.activeFilter = filter;
        this.currentPage  = 0;
    }

    /**
     * Sets the category filter and resets to page 0.
     * A null category is ignored.
     *
     * @param category new category; {@link AuctionCategory#ALL} to clear
     */
    public void setActiveCategory(AuctionCategory category) {
        // Ignoring null keeps the never-null rule for the category getter.
        if (category != null) {
            this.activeCategory = category;
            this.currentPage    = 0;
        }
    }

    /**
     * Sets the sort order and resets to page 0.
     * A null sort order is ignored.
     *
     * @param sortOrder new sort order; NEWEST = default
     */
    public void setSortOrder(SearchService.SortOrder sortOrder) {
        // Ignoring null keeps the sort order always set.
        if (sortOrder != null) {
            this.sortOrder   = sortOrder;
            this.currentPage = 0;
        }
    }

    /**
     * Sets the current page (0-indexed).
     *
     * @param page page index, clamped to ≥ 0
     */
    public void setCurrentPage(int page) {
        // Only the lower bound is enforced. A page past the last result is not caught here.
        this.currentPage = Math.max(0, page);
    }

    /**
     * Returns true if this session represents the default browse state
     * (no filter, ALL category, NEWEST sort).
     *
     * @return true if no active filter, category or non-default sort
     */
    public boolean isDefault() {
        // The current page is not part of the check, so page 3 with no filters still counts as
        // default.
        return activeFilter == null
            && activeCategory == AuctionCategory.ALL
            && sortOrder == SearchService.SortOrder.NEWEST;
    }

    /**
     * Resets all session state to defaults (page 0, no filter, ALL, NEWEST).
     */
    public void reset() {
        this.activeFilter   = null;
        this.activeCategory = AuctionCategory.ALL;
        this.sortOrder      = SearchService.SortOrder.NEWEST;
        this.currentPage    = 0;
    }
}
