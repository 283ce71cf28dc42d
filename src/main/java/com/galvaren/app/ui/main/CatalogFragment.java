/*
 * Shows a tabbed pager of post categories, with one page per category, plus sort and filter
 * buttons above it. Each non-null category array from the view model builds a new adapter and tab
 * mediator. The sort choice is written to app settings. The filter lives in activeFilter and is
 * pushed to the child PostListFragment pages when it is applied or reset. On television-like
 * devices it also adds focus colours and D-pad neighbours to the buttons, and makes delayed calls
 * that ask the selected page to load its content.
 */
package com.galvaren.app.ui.main;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.ui.post.PostListFragment;
import com.galvaren.app.util.InAppNotifier;

public class CatalogFragment extends Fragment {

    private MainViewModel vm;
    private TabLayout tabs;
    private ViewPager2 pager;
    private TextView btnSort;
    private TextView btnFilter;
    /**
     * Starts empty. Reset replaces this object with a new one, while Apply changes its fields in
     * place.
     */
    private NewsRepository.PostFilter activeFilter = new NewsRepository.PostFilter();
    /**
     * Only one callback is kept, so that re-registration and onDestroyView can remove it from the
     * pager.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_catalog, container, false);
        tabs = v.findViewById(R.id.tab_categories);
        pager = v.findViewById(R.id.pager_posts);
        btnSort = v.findViewById(R.id.btn_sort);
        btnFilter = v.findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(x -> showFilterDialog());
        btnSort.setOnClickListener(x -> showSortDialog());
        // Must run after btnFilter and btnSort are assigned, because it attaches listeners to
        // them.
        setupTvFocus();
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ViewModelProvider(this) scopes the view model to this fragment, not to the activity.
        vm = new ViewModelProvider(this).get(MainViewModel.class);
        // sortLabel maps the stored key to its label, and any unknown or null key shows the date
        // label.
        btnSort.setText(sortLabel(DemoNewsApp.get().settings().newsSort()));
        // Every non-null emission replaces the adapter and attaches a fresh TabLayoutMediator,
        // whose tab titles are read from cats by position.
        vm.categories().observe(getViewLifecycleOwner(), cats -> {
            if (cats == null) return;
            CatalogPagerAdapter adapter = new CatalogPagerAdapter(this, cats);
            pager.setAdapter(adapter);
            if (isTelevisionDevice()) {
                // On television devices this keeps one neighbouring page alive on each side of the
                // current one.
                pager.setOffscreenPageLimit(1);
            }
            new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(cats[position].name)).attach();
            // Called on every emission; the old callback is removed first, so repeated emissions
            // do not stack callbacks.
            registerTvPageLoading();
        });
        vm.error().observe(getViewLifecycleOwner(), err -> {
            // A null or empty error string shows no toast.
            if (err != null && !err.isEmpty()) {
                Toast.makeText(requireContext(), err, Toast.LENGTH_SHORT).show();
            }
        });
        // Loading is requested only after both observers are attached.
        vm.loadCategories();
    }

    private void setupTvFocus() {
        if (getContext() == null) return;
        if (!isTelevisionDevice()) return;

        // A focused TextView gets white text and an unfocused one gets text_primary; any other
        // view is left alone.
        View.OnFocusChangeListener listener = (view, hasFocus) -> {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(ContextCompat.getColor(requireContext(), hasFocus ? android.R.color.white : R.color.text_primary));
            }
        };
        btnFilter.setOnFocusChangeListener(listener);
        btnSort.setOnFocusChangeListener(listener);
        // With the D-pad, left and right move focus between the two buttons.
        btnFilter.setNextFocusRightId(R.id.btn_sort);
        btnSort.setNextFocusLeftId(R.id.btn_filter);
    }

    private void registerTvPageLoading() {
        // Does nothing on non-television devices or before the pager view exists.
        if (!isTelevisionDevice() || pager == null) return;
        if (pageChangeCallback != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // There are three attempts, at 80, 800 and 2200 ms. Each attempt checks that the
                // page is still current and that its fragment exists, so a page fragment not yet
                // created at 80 ms still gets later attempts. The same page can receive up to
                // three ensureContentLoaded calls.
                triggerSelectedPageLoad(position, 80);
                triggerSelectedPageLoad(position, 800);
                triggerSelectedPageLoad(position, 2200);
            }
        };
        pager.registerOnPageChangeCallback(pageChangeCallback);
        // The page already shown when the callback is registered gets one attempt at 80 ms.
        triggerSelectedPageLoad(pager.getCurrentItem(), 80);
    }

    private void triggerSelectedPageLoad(int position, long delayMs) {
        if (pager == null) return;
        pager.postDelayed(() -> {
            // Skips the attempt if the fragment is detached or the user has moved on. For example,
            // selecting page 2 and then page 3 within 800 ms makes the remaining page-2 attempts
            // return here.
            if (!isAdded() || pager == null || pager.getCurrentItem() != position) return;
            // FragmentStateAdapter tags its page fragments as "f" + item id
            Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + position);
            if (fragment instanceof PostListFragment) {
                ((PostListFragment) fragment).ensureContentLoaded();
            }
        }, delayMs);
    }

    /**
     * Any one of four signals is enough; the last one treats a device with no touchscreen held in
     * landscape as a television.
     */
    private boolean isTelevisionDevice() {
        Context context = getContext();
        // Without a context this returns false, so the television focus setup and page loading do
        // nothing.
        if (context == null) return false;
        PackageManager pm = requireContext().getPackageManager();
        UiModeManager uiModeManager = (UiModeManager) requireContext().getSystemService(Context.UI_MODE_SERVICE);
        boolean byUiMode = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        boolean byLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean byTelevisionType = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        boolean byKeyboardNavigation = !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return byUiMode || byLeanback || byTelevisionType || byKeyboardNavigation;
    }

    @Override
    public void onDestroyView() {
        // The callback is removed before the view goes away. Clearing the field lets a new view
        // register a fresh callback without touching the old pager.
        if (pager != null && pageChangeCallback != null) {
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = null;
        super.onDestroyView();
    }

    private void showSortDialog() {
        // values and labels are parallel by index. Only the values are stored in settings.
        final String[] values = new String[]{"date", "rating", "popular"};
        final String[] labels = new String[]{"По дате выхода", "По рейтингу", "По популярности"};
        // Stays at 0, the date option, when the stored key matches none of the values.
        int idx = 0;
        String cur = DemoNewsApp.get().settings().newsSort();
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(cur)) idx = i;
        }
        new AlertDialog.Builder(requireContext())
            .setTitle("Сортировка")
            .setSingleChoiceItems(labels, idx, (dialog, which) -> {
                // A choice is saved and shown right away and the dialog closes; there is no
                // confirm button.
                DemoNewsApp.get().setNewsSort(values[which]);
                btnSort.setText(labels[which]);
                dialog.dismiss();
            })
            .show();
    }

    private void showFilterDialog() {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // This is 20 dp in pixels. For example, density 2.0 gives 40 px of side padding and 20 px
        // of top padding.
        int dp = (int) (20 * requireContext().getResources().getDisplayMetrics().density);
        root.setPadding(dp, dp / 2, dp, 0);

        EditText etGenre = new EditText(requireContext());
        etGenre.setHint("Жанр");
        // Each field is prefilled from the current filter, and a null criterion shows as an empty
        // field.
        etGenre.setText(activeFilter.genre == null ? "" : activeFilter.genre);
        root.addView(etGenre);

        EditText etCountry = new EditText(requireContext());
        etCountry.setHint("Страна");
        etCountry.setText(activeFilter.country == null ? "" : activeFilter.country);
        root.addView(etCountry);

        EditText etYearFrom = new EditText(requireContext());
        etYearFrom.setHint("Год от");
        etYearFrom.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etYearFrom.setText(activeFilter.yearFrom == null ? "" : String.valueOf(activeFilter.yearFrom));
        root.addView(etYearFrom);

        EditText etYearTo = new EditText(requireContext());
        etYearTo.setHint("Год до");
        etYearTo.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etYearTo.setText(activeFilter.yearTo == null ? "" : String.valueOf(activeFilter.yearTo));
        root.addView(etYearTo);

        EditText etRating = new EditText(requireContext());
        etRating.setHint("Рейтинг Кинопоиска от");
        // Decimals are allowed, and doubleOrNull also accepts a comma as the separator.
        etRating.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etRating.setText(activeFilter.ratingKpMin == null ? "" : String.valueOf(activeFilter.ratingKpMin));
        root.addView(etRating);

        String[] typeLabels = new String[]{"Все", "Фильмы", "Сериалы"};
        // Index 0 maps to null, meaning no type criterion; labels and values are parallel.
        Integer[] typeValues = new Integer[]{null, 1, 2};
        int typeIndex = 0;
        // Finds the index whose value equals the current videoType. A value outside {null, 1, 2}
        // leaves the first option checked.
        for (int i = 0; i < typeValues.length; i++) {
            if ((typeValues[i] == null && activeFilter.videoType == null)
                    || (typeValues[i] != null && typeValues[i].equals(activeFilter.videoType))) {
                typeIndex = i;
            }
        }

        // A one-element array lets the click lambda store the choice.
        final Integer[] pickedType = {activeFilter.videoType};
        new AlertDialog.Builder(requireContext())
            .setTitle("Фильтры каталога")
            .setView(root)
            // The picked type is kept here and reaches the filter only on "Применить".
            .setSingleChoiceItems(typeLabels, typeIndex, (dialog, which) -> pickedType[0] = typeValues[which])
            .setNeutralButton("Сбросить", (dialog, which) -> {
                // Reset swaps in a fresh empty filter and ignores whatever is typed in the fields.
                activeFilter = new NewsRepository.PostFilter();
                notifyFilterChanged();
            })
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Применить", (dialog, which) -> {
                // Each field is trimmed and parsed. Blank or unparsable text becomes null, which
                // leaves that criterion unset on the existing filter object.
                activeFilter.genre = textOrNull(etGenre.getText() == null ? null : etGenre.getText().toString());
                activeFilter.country = textOrNull(etCountry.getText() == null ? null : etCountry.getText().toString());
                activeFilter.yearFrom = intOrNull(etYearFrom.getText() == null ? null : etYearFrom.getText().toString());
                activeFilter.yearTo = intOrNull(etYearTo.getText() == null ? null : etYearTo.getText().toString());
                activeFilter.ratingKpMin = doubleOrNull(etRating.getText() == null ? null : etRating.getText().toString());
                activeFilter.videoType = pickedType[0];
                notifyFilterChanged();
            })
            .show();
    }

    /**
     * Pushes the filter only to the PostListFragment pages that the child fragment manager holds
     * at this moment.
     */
    private void notifyFilterChanged() {
        if (getChildFragmentManager() == null) return;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof PostListFragment) {
                ((PostListFragment) fragment).applyFilter(activeFilter);
            }
        }
        // The message depends on isEmpty, so applying with every field blank and type set to all
        // also reports that filters were reset.
        InAppNotifier.show(requireActivity(), activeFilter.isEmpty() ? "Фильтры сброшены" : "Фильтры применены");
    }

    /**
     * Returns the trimmed text, or null for null, empty or whitespace-only input.
     */
    private String textOrNull(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        return value.isEmpty() ? null : value;
    }

    private Integer intOrNull(String raw) {
        String value = textOrNull(raw);
        if (value == null) return null;
        // Non-numeric or out-of-range text such as "abc" or "99999999999" yields null instead of
        // throwing.
        try { return Integer.parseInt(value); } catch (Throwable ignored) { return null; }
    }

    private Double doubleOrNull(String raw) {
        String value = textOrNull(raw);
        if (value == null) return null;
        // A comma becomes a dot first, so "7,5" parses to 7.5.
        try { return Double.parseDouble(value.replace(',', '.')); } catch (Throwable ignored) { return null; }
    }

    /**
     * Any key other than rating or popular, including null, falls back to the date label.
     */
    private String sortLabel(String key) {
        if ("rating".equals(key)) return "По рейтингу";
        if ("popular".equals(key)) return "По популярности";
        return "По дате выхода";
    }
}
