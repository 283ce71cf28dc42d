/*
 * Opens a post list for one home-screen section. createIntent packs the section's title, sort and
 * filter fields into extras, and onCreate reads them back and hosts a PostListFragment built from
 * them under a toolbar whose up arrow finishes the activity.
 */
package com.galvaren.app.ui.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvaren.app.R;
import com.galvaren.app.ui.main.HomeSection;

public class SectionPostsActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_SORT = "sort";
    private static final String EXTRA_YEAR_FROM = "year_from";
    private static final String EXTRA_YEAR_TO = "year_to";
    private static final String EXTRA_VIDEO_TYPE = "video_type";
    private static final String EXTRA_COUNTRY = "country";
    private static final String EXTRA_CATEGORY_IDS = "category_ids";

    /**
     * Null filter fields, a blank country and an empty category array are left out of the intent,
     * so onCreate sees them as absent.
     */
    public static Intent createIntent(Context context, HomeSection section) {
        Intent intent = new Intent(context, SectionPostsActivity.class);
        intent.putExtra(EXTRA_TITLE, section.title);
        intent.putExtra(EXTRA_SORT, section.sort);
        if (section.filter != null) {
            if (section.filter.yearFrom != null) intent.putExtra(EXTRA_YEAR_FROM, section.filter.yearFrom);
            if (section.filter.yearTo != null) intent.putExtra(EXTRA_YEAR_TO, section.filter.yearTo);
            if (section.filter.videoType != null) intent.putExtra(EXTRA_VIDEO_TYPE, section.filter.videoType);
            if (section.filter.country != null && !section.filter.country.trim().isEmpty()) intent.putExtra(EXTRA_COUNTRY, section.filter.country);
            if (section.filter.categoryIds != null && section.filter.categoryIds.length > 0) intent.putExtra(EXTRA_CATEGORY_IDS, section.filter.categoryIds);
        }
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_posts);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String sort = getIntent().getStringExtra(EXTRA_SORT);
        // hasExtra decides between null and a value, so an absent year becomes null rather than
        // the default 0 given to getIntExtra.
        Integer yearFrom = getIntent().hasExtra(EXTRA_YEAR_FROM) ? getIntent().getIntExtra(EXTRA_YEAR_FROM, 0) : null;
        Integer yearTo = getIntent().hasExtra(EXTRA_YEAR_TO) ? getIntent().getIntExtra(EXTRA_YEAR_TO, 0) : null;
        Integer videoType = getIntent().hasExtra(EXTRA_VIDEO_TYPE) ? getIntent().getIntExtra(EXTRA_VIDEO_TYPE, 0) : null;
        String country = getIntent().getStringExtra(EXTRA_COUNTRY);
        int[] categoryIds = getIntent().getIntArrayExtra(EXTRA_CATEGORY_IDS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing title falls back to the generic heading.
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); getSupportActionBar().setTitle(title == null ? "Подборка" : title); }
        toolbar.setNavigationOnClickListener(v -> finish());
        // Only on first creation; on recreation the restored fragment and its state are kept
        // instead of being replaced by a fresh one.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(R.id.container, PostListFragment.newInstanceSection(sort, yearFrom, yearTo, videoType, country, categoryIds)).commit();
    }
}
