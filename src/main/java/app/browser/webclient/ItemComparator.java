package app.browser.webclient;

import app.webapp.WebappItem;

import java.util.Comparator;

/**
 * Orders WebappItem objects by ascending getSortOrder; any other element type throws
 * ClassCastException.
 */
public class ItemComparator implements Comparator {
    public int compare(Object item1, Object item2) {
        WebappItem a = (WebappItem) item1;
        WebappItem b = (WebappItem) item2;
        return a.getSortOrder() - b.getSortOrder();
    }

    public ItemComparator(WebTabClient webTabClient) {
    }
}
