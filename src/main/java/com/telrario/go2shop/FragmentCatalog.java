/*
 * Shows a fixed list of shopping categories in a RecyclerView and hands the picked category to
 * MainActivity. onCreateView inflates the layout, caches the host activity and builds the titles.
 * onViewCreated then attaches an adapter that is given this fragment, and sets up the action bar.
 * A card click turns the adapter position into a title and switches to the products fragment.
 */
package com.telrario.go2shop;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentCatalog extends Fragment {

    private MainActivity mainActivity;
    protected RecyclerView mRecyclerView;
    protected ArrayList<String> mArrayTitle;

    public FragmentCatalog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment object across configuration changes, but onCreateView still rebuilds
        // the view, activity reference and titles.
        setRetainInstance(true);
        setHasOptionsMenu(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must follow onCreateView, which sets mainActivity and mRecyclerView.
        AdapterRecycleView adapterRecyclerView = new AdapterRecycleView(mainActivity, this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(adapterRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        updateActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_catalog, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_catalog);
        mainActivity = (MainActivity) getActivity();

        // Fill catalog
        mArrayTitle = new ArrayList<>();
        // List order sets the index that onClickCardView uses to look up a clicked title.
        mArrayTitle.add(getString(R.string.title_food));
        mArrayTitle.add(getString(R.string.title_household));
        mArrayTitle.add(getString(R.string.title_hygiene));
        mArrayTitle.add(getString(R.string.title_kids));
        mArrayTitle.add(getString(R.string.title_pharmacy));
        mArrayTitle.add(getString(R.string.title_pets));
        mArrayTitle.add(getString(R.string.title_other));

        return rootView;
    }

    public void onClickCardView(View v) {
        // The parent of the clicked view is the row that the RecyclerView holds, so its holder
        // gives the position; the third card gives 2, the hygiene title.
        RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder((View) v.getParent());
        int position = viewHolder.getAdapterPosition();
        String title = mArrayTitle.get(position);
        mainActivity.setTitleItems(title);
        mainActivity.setCategory(title);
        mainActivity.selectFragment("FragmentProducts", false);
    }

    public void updateActionBar() {

        mainActivity.setTitle(getString(R.string.title_catalog));
        mainActivity.mToolBarMain.setSubtitle(null);
        mainActivity.setHomeAsUpIndicator(true);
        // Switches toolbar behaviour 300 ms later, via a Handler on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mainActivity.toolbarBehaviorSwitch(false);
            }
        }, 300);
    }
}
