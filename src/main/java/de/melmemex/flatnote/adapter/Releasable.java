package de.melmemex.flatnote.adapter;

/**
 * Base interface for adapters holding Cursors and databases. Adapters implementing this
 * interface have a method release(), which should be called when the adapter is no longer in use.
 */
public interface Releasable {

    /**
     * Implementations close the cursors and databases they hold here.
     */
    void release();
}
