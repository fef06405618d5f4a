package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;

/**
 * Query options; page starts at 1 and recsPerPage at 10 until setPager or the setters change them.
 */
public class LiQuery {

    public LiFilters Lifilters;
    private int page = 1;
    private int recsPerPage = 10;
    private LiOrderBy orderBy;
    private LiGeoFilter geoFilter;

    //region Constructor
    public LiQuery() {

    }
    //endregion

    //region Setters & Getters

    /**
     * Sets the optional geographical filter for the search, around the given center location.
     * @param lifield LiField that holds the geographical location of the object
     * @param center LiLocation geographical center
     * @param distance double radius around the center
     */
    public void setGeoFilter(LiField lifield, LiLocation center, double distance) {
        // Stores the field by its string name; a later call replaces any earlier geo filter.
        geoFilter = new LiGeoFilter(center, distance, lifield.toString());
    }

    /**
     * Set the Filters to the filter requests
     * @param lifilters LiFilters
     */
    public void setFilter(LiFilters lifilters) {
        this.Lifilters = lifilters;
    }

    /**
     * adds an order-by clause to the query
      * @param sf LiField
     * @param sv SortType (ASC/DESC)
     */

    public void addOrderBy(LiField sf, LiRequestConst.SortType sv) {
        // The order-by holder is created lazily, so a query without sorting keeps orderBy null.
        if (getOrderBy() == null)
            setOrderBy(new LiOrderBy());
        // Any SortType other than ASCESNDING becomes "DESC".
        String sort = sv.compareTo(LiRequestConst.SortType.ASCESNDING) == 0 ? "ASC" : "DESC";
        getOrderBy().add(sf, sort);
    }

    /**
     * Sets the pagination details of the query
     * @param page the current page
     * @param recsPerPage number of records per page
     */
    public void setPager(int page, int recsPerPage) {
        // Values are stored as given; no range check is made on page or recsPerPage.
        setPage(page);
        setRecsPerPage(recsPerPage);
    }

    //endregion

    //region gets & sets
    public int getRecsPerPage() {
        return recsPerPage;
    }

    public void setRecsPerPage(int recsPerPage) {
        this.recsPerPage = recsPerPage;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public LiOrderBy getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(LiOrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public LiGeoFilter getGeoFilter() {
        return geoFilter;
    }

    public void setGeoFilter(LiGeoFilter geoFilter) {
        this.geoFilter = geoFilter;
    }
    //endregion
}
