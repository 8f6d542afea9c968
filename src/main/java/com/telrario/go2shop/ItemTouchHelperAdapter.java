/*
 * Callbacks through which an adapter reorders or removes items by position.
 */
package com.telrario.go2shop;

interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

}
