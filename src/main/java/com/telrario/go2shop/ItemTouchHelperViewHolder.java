package com.telrario.go2shop;

/**
 * Optional for view holders; SimpleItemTouchHelperCallback calls these only when a holder
 * implements it.
 */
interface ItemTouchHelperViewHolder {

    /**
     * Called when an item starts being dragged or swiped.
     * Implementations should update the item view to indicate it is active.
     */
    void onItemSelected();


    /**
     * Called when the RecyclerView has completed the move or swipe, and the active item
     * state should be reset.
     * Implementations should revert any style changes made by
     * {@link com.telrario.go2shop.ItemTouchHelperViewHolder#onItemSelected}.
     */
    void onItemClear();
}
