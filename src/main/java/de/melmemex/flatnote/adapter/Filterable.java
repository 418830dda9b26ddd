/*
 * Lets an adapter narrow its listing by text and restore it.
 */
package de.melmemex.flatnote.adapter;

public interface Filterable {
    public void setFilter(String filter);

    public void clearFilter();
}
