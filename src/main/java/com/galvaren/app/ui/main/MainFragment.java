/*
 * Builds the home list in onCreateView, then binds it to MainViewModel in onViewCreated: sections
 * feed the adapter, the loading flag drives the swipe spinner and non-empty errors show as toasts.
 * Taps on a post or a "view all" card come back through the adapter's listener and start the
 * detail or section screen. The view model is fetched only after the views exist, so every
 * observer can reach swipe and adapter.
 */
package com.galvaren.app.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvaren.app.R;
import com.galvaren.app.ui.post.PostDetailActivity;
import com.galvaren.app.ui.post.SectionPostsActivity;

/**
 * Home tab: a vertical list of sections from MainViewModel, each a horizontal row of posts with a
 * "view all" card. Pull to refresh bypasses the home cache.
 */
public class MainFragment extends Fragment implements HomeSectionAdapter.Listener {

    /**
     * Scoped to this fragment rather than its view, so loaded sections survive a view rebuild.
     */
    private MainViewModel vm;
    /**
     * Recreated with each view in onCreateView; the observers below are tied to the view
     * lifecycle, so they never reach an older one.
     */
    private SwipeRefreshLayout swipe;
    private HomeSectionAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        swipe = v.findViewById(R.id.swipe_home);
        RecyclerView rv = v.findViewById(R.id.rv_home_sections);
        rv.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        adapter = new HomeSectionAdapter(this);
        rv.setAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vm = new ViewModelProvider(this).get(MainViewModel.class);
        // Observing with the view lifecycle owner drops these observers when the view goes, so a
        // rebuilt view does not stack duplicates.
        vm.homeSections().observe(getViewLifecycleOwner(), sections -> adapter.submit(sections));
        // A null value counts as not refreshing, since only Boolean.TRUE turns the spinner on.
        vm.homeLoading().observe(getViewLifecycleOwner(),
                loading -> swipe.setRefreshing(Boolean.TRUE.equals(loading)));
        vm.error().observe(getViewLifecycleOwner(), err -> {
            // A null or empty message shows nothing.
            if (err != null && !err.isEmpty()) {
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
            }
        });

        swipe.setOnRefreshListener(() -> vm.forceRefreshHomeSections());

        // A fresh cache is shown without a request; otherwise the view model loads from the
        // network.
        vm.loadHomeSections();
    }

    @Override
    public void onOpen(int postId) {
        Intent i = new Intent(requireContext(), PostDetailActivity.class);
        // The post id travels under the "id" extra.
        i.putExtra("id", postId);
        startActivity(i);
    }

    @Override
    public void onViewAll(HomeSection section) {
        startActivity(SectionPostsActivity.createIntent(requireContext(), section));
    }

    /**
     * Like and bookmark changes from the rows are not acted on in this tab; both callbacks have
     * empty bodies.
     */
    @Override
    public void onLike(int postId, boolean newLiked, int prevCount, boolean prevLiked) { }

    @Override
    public void onBookmark(int postId, boolean newBookmarked, boolean prevBookmarked) { }
}
