/*
 * Runs after a ListLoader finishes and passes that loader's processed list to the loader's
 * listener through onLoaded.
 */
package com.brivivan.similarpicture;

public class ListLoadCallback implements Runnable {

    public final ListLoader loader;

    public ListLoadCallback(ListLoader loader) {
        super();
        this.loader = loader;
    }

    @Override public void run() {
        this.loader.listener.onLoaded(this.loader.items);
    }

}
