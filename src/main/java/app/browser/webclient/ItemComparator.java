/*
 * Orders WebappItem objects by ascending getSortOrder value, so a smaller value sorts first; any
 * other argument type fails the cast.
 */
package app.browser.webclient;

import app.webapp.WebappItem;

import java.util.Comparator;

public class ItemComparator implements Comparator {
    public int compare(Object item1, Object item2) {
        WebappItem first = (WebappItem) item1;
        WebappItem second = (WebappItem) item2;
        return first.getSortOrder() - second.getSortOrder();
    }

    public ItemComparator(WebTabClient webTabClient) {
    }
}
