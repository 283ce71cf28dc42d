/*
 * Supplies a ViewPager2 with one PostListFragment per category, passing each category's id to the
 * fragment it creates.
 */
package com.galvaren.app.ui.main;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.ui.post.PostListFragment;

public class MainPagerAdapter extends FragmentStateAdapter {
    private final CategoryDto[] categories;

    public MainPagerAdapter(@NonNull Fragment f, CategoryDto[] categories) {
        super(f);
        this.categories = categories;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        CategoryDto c = categories[position];
        return PostListFragment.newInstance(c.id);
    }

    @Override
    public int getItemCount() {
        // A null array gives zero pages, so createFragment is never asked to index into it.
        return categories == null ? 0 : categories.length;
    }
}
