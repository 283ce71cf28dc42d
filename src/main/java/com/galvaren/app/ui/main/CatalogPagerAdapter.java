/*
 * Feeds ViewPager2 one PostListFragment per category, each created from the category id at that
 * position, with the page count equal to the array length.
 */
package com.galvaren.app.ui.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.ui.post.PostListFragment;

public class CatalogPagerAdapter extends FragmentStateAdapter {

    private final CategoryDto[] categories;

    public CatalogPagerAdapter(@NonNull Fragment fragment, CategoryDto[] categories) {
        super(fragment);
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return PostListFragment.newInstance(categories[position].id);
    }

    @Override
    public int getItemCount() {
        // A null array gives zero pages.
        return categories == null ? 0 : categories.length;
    }
}
