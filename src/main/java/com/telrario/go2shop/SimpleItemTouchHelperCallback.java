/*
 * An ItemTouchHelper callback that lets list items be dragged up and down and swiped sideways,
 * passing moves and dismissals to the adapter by adapter position. Each constructor stores the
 * adapter and one of four fragment types, and the other three stay null. onSelectedChanged reports
 * drag, swipe and idle states to whichever fragment is set. Holders that implement
 * ItemTouchHelperViewHolder are told when a gesture starts and when clearView resets them.
 */
package com.telrario.go2shop;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private static final float ALPHA_FULL = 1.0f;

    /**
     * At most one of these four fields is non-null, chosen by the constructor that was called.
     */
    private FragmentMain mFragmentMain;
    private FragmentItems mFragmentItems;
    private FragmentFavorite mFragmentFavorite;
    private FragmentAllProducts mFragmentProducts;


    private ItemTouchHelperAdapter mAdapter;

    SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, FragmentMain fragment) {
        mAdapter = adapter;
        mFragmentMain = fragment;
    }

    SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, FragmentItems fragment) {
        mAdapter = adapter;
        mFragmentItems = fragment;
    }

    SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, FragmentFavorite fragment) {
        mAdapter = adapter;
        mFragmentFavorite = fragment;
    }

    SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, FragmentAllProducts fragment) {
        mAdapter = adapter;
        mFragmentProducts = fragment;
    }
    @Override
    public boolean isLongPressDragEnabled() {
        // Long-press drag is off only for the all-products fragment while its input layout is
        // visible; for the other three fragments this field is null, so drag stays on.
        return mFragmentProducts == null || !mFragmentProducts.isLayoutInputVisible();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe is always on, whichever fragment owns the list.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // UP|DOWN limits drags to vertical moves. START|END lets swipes go either way, following
        // the layout direction.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Uses the holder's current adapter position at the moment of the swipe.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // only allow moving between items of the same view type
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The adapter's result is ignored; returning true tells ItemTouchHelper the move happened.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());

        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // The same mapping holds for each fragment below. Drag sets vacuum to true and dismisses
        // the snackbar. Swipe sets swiped to true and vacuum to false. Idle sets swiped to false
        // and vacuum back to true.
        if (mFragmentMain != null){
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mFragmentMain.setVacuumDataBase(true);
                mFragmentMain.snackBarDismiss();
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                mFragmentMain.setSwiped(true);
                mFragmentMain.setVacuumDataBase(false);
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                mFragmentMain.setSwiped(false);
                mFragmentMain.setVacuumDataBase(true);
            }
        }
            if (mFragmentItems != null){
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mFragmentItems.setVacuumDataBase(true);
                mFragmentItems.snackBarDismiss();
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                mFragmentItems.setSwiped(true);
                mFragmentItems.setVacuumDataBase(false);
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                mFragmentItems.setSwiped(false);
                mFragmentItems.setVacuumDataBase(true);
            }
        }

        if (mFragmentFavorite != null){
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mFragmentFavorite.setVacuumDataBase(true);
                mFragmentFavorite.snackBarDismiss();
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                mFragmentFavorite.setSwiped(true);
                mFragmentFavorite.setVacuumDataBase(false);
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                mFragmentFavorite.setSwiped(false);
                mFragmentFavorite.setVacuumDataBase(true);
            }
        }
        if (mFragmentProducts != null){
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                mFragmentProducts.setVacuumDataBase(true);
                mFragmentProducts.snackBarDismiss();
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                mFragmentProducts.setSwiped(true);
                mFragmentProducts.setVacuumDataBase(false);
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                mFragmentProducts.setSwiped(false);
                mFragmentProducts.setVacuumDataBase(true);
            }
        }
        // Holders are marked active only when a drag or swipe starts; their reset happens in
        // clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores full opacity, in case it changed during the gesture, so a recycled view does
        // not stay faded.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            // Lets the holder undo whatever style onItemSelected applied.
            itemViewHolder.onItemClear();
        }
    }


}
