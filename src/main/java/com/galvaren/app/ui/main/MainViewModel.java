/*
 * Drives the main screen's home feed and category list and exposes the results as LiveData. A home
 * load first shows cached sections or placeholder definitions, then asks the server for a ready
 * home feed. If that fails or is empty, it fetches a date-sorted and a popular post list in
 * sequence. If both of those are empty, it walks up to twelve categories one request at a time.
 * Each callback of a home load compares the generation it captured with homeGeneration, so only
 * the latest load publishes. Results go to homeSections and are saved to HomeCacheStore, while
 * dead ends publish empty sections and put a message in error.
 */
package com.galvaren.app.ui.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.data.HomeCacheStore;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.data.net.dto.HomeFeedDto;
import com.galvaren.app.data.net.dto.HomeFeedSectionDto;
import com.galvaren.app.data.net.dto.PostDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.util.PostFilterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every LiveData update uses setValue, which must run on the main thread; Retrofit on Android
 * delivers enqueue callbacks there, and that single thread is also why homeGeneration is a plain
 * int.
 */
public class MainViewModel extends ViewModel {
    /**
     * Cap on posts shown per section; the fallback walk also asks each category for twice this
     * many (20).
     */
    private static final int HOME_LIMIT = 10;
    private static final int FEATURED_YEAR = 2026;
    /**
     * Page size for the date and popular source requests (60); the fallback walk stops once it has
     * gathered at least twice this (120).
     */
    private static final int HOME_SOURCE_LIMIT = 60;
    /**
     * Passed to AppConfigManager as the default, so a cached home counts as fresh for up to 600
     * seconds when config gives no other value.
     */
    private static final int DEFAULT_HOME_CACHE_TTL_SECONDS = 600;
    /**
     * With 30 categories only the first 12 are queried; with 5, all 5 are.
     */
    private static final int MAX_FALLBACK_CATEGORIES = 12;

    private final NewsRepository repo = new NewsRepository();
    private final MutableLiveData<CategoryDto[]> categories = new MutableLiveData<>();
    /**
     * Starts as an empty list so observers never receive null before the first load publishes.
     */
    private final MutableLiveData<List<HomeSection>> homeSections = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> homeLoading = new MutableLiveData<>(false);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    // Incremented on every load; callbacks from older loads are ignored.
    private int homeGeneration = 0;

    public LiveData<CategoryDto[]> categories() { return categories; }
    public LiveData<List<HomeSection>> homeSections() { return homeSections; }
    public LiveData<Boolean> homeLoading() { return homeLoading; }
    public LiveData<String> error() { return error; }

    /**
     * Not tied to homeGeneration, so a late response always overwrites categories, even if a newer
     * call was made.
     */
    public void loadCategories() {
        repo.categories().enqueue(new Callback<ApiResponse<CategoryDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<CategoryDto[]>> call, Response<ApiResponse<CategoryDto[]>> response) {
                if (isSuccessful(response)) {
                    categories.setValue(response.body().data);
                } else {
                    // A 200 reply whose body has ok set to false still lands here and reads as
                    // "(HTTP 200)".
                    error.setValue("Не удалось загрузить категории" + responseSuffix(response));
                }
            }

            @Override public void onFailure(Call<ApiResponse<CategoryDto[]>> call, Throwable t) {
                error.setValue(networkMessage(t));
            }
        });
    }

    public void loadHomeSections() {
        loadHomeSectionsInternal(false);
    }

    public void forceRefreshHomeSections() {
        loadHomeSectionsInternal(true);
    }

    private void loadHomeSectionsInternal(boolean force) {
        // The increment happens before any request is queued, so callbacks from every earlier load
        // see a mismatch and return early.
        final int generation = ++homeGeneration;
        // Clears an old message so it does not stay on screen during the new load.
        error.setValue(null);

        int ttlSeconds = AppConfigManager.get(DemoNewsApp.get()).homeCacheTtlSeconds(DEFAULT_HOME_CACHE_TTL_SECONDS);
        List<HomeSection> cached = HomeCacheStore.load(DemoNewsApp.get());
        long cacheTs = HomeCacheStore.savedAt(DemoNewsApp.get());
        // The cache is fresh only if it has sections, a positive save time and an age within the
        // TTL: with TTL 600, an age of 500,000 ms is fresh and 700,000 ms is stale. The 1000L
        // makes the multiplication long.
        boolean freshCache = cached != null && !cached.isEmpty() && cacheTs > 0
                && (System.currentTimeMillis() - cacheTs) <= ttlSeconds * 1000L;

        // A normal load shows any non-empty cache at once and stops if it is fresh. A stale cache
        // stays visible while the network refresh runs. A forced load or an empty cache shows the
        // placeholder definitions instead.
        if (!force && cached != null && !cached.isEmpty()) {
            homeSections.setValue(cached);
            if (freshCache) {
                homeLoading.setValue(false);
                return;
            }
        } else {
            homeSections.setValue(createHomeDefinitions());
        }

        // Reached for a forced refresh, a missing cache or a stale cache.
        homeLoading.setValue(true);
        loadServerHome(generation);
    }

    private void loadServerHome(final int generation) {
        repo.home().enqueue(new Callback<ApiResponse<HomeFeedDto>>() {
            @Override public void onResponse(Call<ApiResponse<HomeFeedDto>> call, Response<ApiResponse<HomeFeedDto>> response) {
                if (generation != homeGeneration) return;
                // The server feed is used only when the reply is ok and has at least one section;
                // anything else falls through to the date and popular sources.
                if (isSuccessful(response) && response.body().data != null && response.body().data.sections != null
                        && response.body().data.sections.length > 0) {
                    publishServerHome(generation, response.body().data);
                    return;
                }
                loadDateSource(generation);
            }

            @Override public void onFailure(Call<ApiResponse<HomeFeedDto>> call, Throwable t) {
                if (generation != homeGeneration) return;
                loadDateSource(generation);
            }
        });
    }

    private void publishServerHome(final int generation, HomeFeedDto feed) {
        if (generation != homeGeneration) return;
        // The output always follows the local definitions' order and keys. Remote sections with
        // unknown keys are ignored, and definitions with no remote match get an empty post list.
        List<HomeSection> definitions = createHomeDefinitions();
        List<HomeSection> result = new ArrayList<>();
        for (HomeSection definition : definitions) {
            HomeFeedSectionDto remote = findRemoteSection(feed.sections, definition.key);
            if (remote == null) {
                result.add(definition.withPosts(new ArrayList<>()));
                continue;
            }
            NewsRepository.PostFilter filter;
            // Remote category ids replace the whole local filter, dropping its video type, year
            // and country; the array is copied rather than shared with the DTO.
            if (remote.category_ids != null && remote.category_ids.length > 0) {
                filter = new NewsRepository.PostFilter();
                filter.categoryIds = Arrays.copyOf(remote.category_ids, remote.category_ids.length);
            } else {
                filter = definition.filter;
            }
            List<PostDto> posts = remote.posts == null
                    ? new ArrayList<PostDto>()
                    : new ArrayList<PostDto>(Arrays.asList(remote.posts));
            // A blank or missing remote title or sort falls back to the local definition's value.
            result.add(new HomeSection(definition.key,
                    remote.title != null && !remote.title.trim().isEmpty() ? remote.title : definition.title,
                    remote.sort != null && !remote.sort.trim().isEmpty() ? remote.sort : definition.sort,
                    filter,
                    PostFilterUtils.take(PostFilterUtils.unique(posts), HOME_LIMIT),
                    false));
        }
        homeSections.setValue(result);
        homeLoading.setValue(false);
        // Saved after publishing, so the next non-forced load can show this result from cache.
        HomeCacheStore.save(DemoNewsApp.get(), result);
    }

    /**
     * Linear search that skips null entries; if two remote sections share a key, the first one
     * wins.
     */
    private HomeFeedSectionDto findRemoteSection(HomeFeedSectionDto[] sections, String key) {
        if (sections == null || key == null) return null;
        for (HomeFeedSectionDto section : sections) {
            if (section == null) continue;
            if (key.equals(section.key)) return section;
        }
        return null;
    }

    private void loadDateSource(final int generation) {
        // Date and popular lists are requested one after the other, not in parallel, so the
        // popular request only starts once this one has ended.
        repo.posts(null, 1, HOME_SOURCE_LIMIT, "date", null, null).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                if (generation != homeGeneration) return;
                final List<PostDto> datePosts = responsePosts(response);
                loadPopularSource(generation, datePosts);
            }

            @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                if (generation != homeGeneration) return;
                // A failure becomes an empty list so the chain still reaches the popular request.
                loadPopularSource(generation, new ArrayList<PostDto>());
            }
        });
    }

    private void loadPopularSource(final int generation, final List<PostDto> datePosts) {
        repo.posts(null, 1, HOME_SOURCE_LIMIT, "popular", null, null).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                if (generation != homeGeneration) return;
                List<PostDto> popularPosts = responsePosts(response);
                finishPrimaryLoad(generation, datePosts, popularPosts);
            }

            @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                if (generation != homeGeneration) return;
                // A failed popular request still finishes with whatever date posts were fetched.
                finishPrimaryLoad(generation, datePosts, new ArrayList<PostDto>());
            }
        });
    }

    /**
     * If the date list is empty but popular is not, dates borrows the popular posts. For example,
     * with 0 date posts and 5 popular posts, dates becomes those 5, and popularCopy receives a
     * pool of 10 entries with the popular ones first.
     */
    private void finishPrimaryLoad(int generation, List<PostDto> datePosts, List<PostDto> popularPosts) {
        List<PostDto> dates = PostFilterUtils.unique(datePosts);
        List<PostDto> popular = PostFilterUtils.unique(popularPosts);
        if (dates.isEmpty() && !popular.isEmpty()) dates = new ArrayList<>(popular);
        List<PostDto> popularPool = new ArrayList<>(popular);
        popularPool.addAll(dates);
        popular = PostFilterUtils.popularCopy(popularPool);

        // Only when both sources end up empty does the load fall back to walking categories.
        if (dates.isEmpty() && popular.isEmpty()) {
            loadFallbackCategories(generation);
            return;
        }
        publishSections(generation, dates, popular);
    }

    /**
     * A failed or empty category reply ends the load with empty sections and a message instead of
     * continuing.
     */
    private void loadFallbackCategories(final int generation) {
        repo.categories().enqueue(new Callback<ApiResponse<CategoryDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<CategoryDto[]>> call, Response<ApiResponse<CategoryDto[]>> response) {
                if (generation != homeGeneration) return;
                if (!isSuccessful(response) || response.body().data == null || response.body().data.length == 0) {
                    finishEmpty(generation, "API доступно, но список новостей пуст");
                    return;
                }
                final CategoryDto[] source = response.body().data;
                final int count = Math.min(source.length, MAX_FALLBACK_CATEGORIES);
                loadFallbackCategory(generation, source, count, 0, new ArrayList<PostDto>());
            }

            @Override public void onFailure(Call<ApiResponse<CategoryDto[]>> call, Throwable t) {
                if (generation != homeGeneration) return;
                finishEmpty(generation, networkMessage(t));
            }
        });
    }

    /**
     * Processes one category per step, chaining the next step from the request's callback. The
     * same merged list is passed along and filled across steps, so only one category request is in
     * flight at a time.
     */
    private void loadFallbackCategory(final int generation, final CategoryDto[] source, final int count, final int index,
                                      final List<PostDto> merged) {
        if (generation != homeGeneration) return;
        // The size limit is checked before each request, so the last category can push past it:
        // 110 gathered posts plus 20 more gives 130.
        if (index >= count || merged.size() >= HOME_SOURCE_LIMIT * 2) {
            List<PostDto> dates = PostFilterUtils.unique(merged);
            if (dates.isEmpty()) {
                finishEmpty(generation, "Категории загружены, но в них нет доступных кинокартин");
                return;
            }
            // The merged posts feed both the date-based and popular-based sections, because no
            // separate popular list exists on this path.
            publishSections(generation, dates, PostFilterUtils.popularCopy(dates));
            return;
        }

        CategoryDto category = source[index];
        // Null entries and ids of zero or below are skipped without a request; the next step runs
        // at once on the same call stack.
        if (category == null || category.id <= 0) {
            loadFallbackCategory(generation, source, count, index + 1, merged);
            return;
        }
        // Asks for 20 date-sorted posts from this category's first page.
        repo.posts(category.id, 1, HOME_LIMIT * 2, "date", null, null).enqueue(new Callback<ApiResponse<PostDto[]>>() {
            @Override public void onResponse(Call<ApiResponse<PostDto[]>> call, Response<ApiResponse<PostDto[]>> response) {
                if (generation != homeGeneration) return;
                merged.addAll(responsePosts(response));
                loadFallbackCategory(generation, source, count, index + 1, merged);
            }

            @Override public void onFailure(Call<ApiResponse<PostDto[]>> call, Throwable t) {
                if (generation != homeGeneration) return;
                // A failed category is skipped rather than ending the walk.
                loadFallbackCategory(generation, source, count, index + 1, merged);
            }
        });
    }

    private void publishSections(int generation, List<PostDto> datePosts, List<PostDto> popularPosts) {
        if (generation != homeGeneration) return;

        // Popular-based sections filter popularPosts and date-based ones filter datePosts. The
        // keys and order must match createHomeDefinitions, because cached and server results are
        // matched by these keys.
        NewsRepository.PostFilter watchingNow = applyConfiguredCategories("watching_now", filter(null, null));
        NewsRepository.PostFilter movies2026 = applyConfiguredCategories("popular_movies_2026", filter(1, FEATURED_YEAR));
        NewsRepository.PostFilter series2026 = applyConfiguredCategories("popular_series_2026", filter(2, FEATURED_YEAR));

        NewsRepository.PostFilter movies = applyConfiguredCategories("new_movies", filter(1, null));
        NewsRepository.PostFilter series = applyConfiguredCategories("new_series", filter(2, null));
        // The country is set on the base filter, so applyConfiguredCategories drops it whenever
        // config supplies category ids for the section.
        NewsRepository.PostFilter russianMoviesBase = filter(1, null); russianMoviesBase.country = "Россия";
        NewsRepository.PostFilter russianMovies = applyConfiguredCategories("new_russian_movies", russianMoviesBase);
        NewsRepository.PostFilter russianSeriesBase = filter(2, null); russianSeriesBase.country = "Россия";
        NewsRepository.PostFilter russianSeries = applyConfiguredCategories("new_russian_series", russianSeriesBase);

        List<HomeSection> result = new ArrayList<>();
        result.add(section("watching_now", "Сейчас смотрят", "popular", watchingNow,
                PostFilterUtils.take(PostFilterUtils.filter(popularPosts, watchingNow), HOME_LIMIT)));
        result.add(section("popular_movies_2026", "Популярные фильмы 2026 года", "popular", movies2026,
                PostFilterUtils.take(PostFilterUtils.filter(popularPosts, movies2026), HOME_LIMIT)));
        result.add(section("popular_series_2026", "Популярные сериалы 2026 года", "popular", series2026,
                PostFilterUtils.take(PostFilterUtils.filter(popularPosts, series2026), HOME_LIMIT)));
        result.add(section("new_movies", "Новинки фильмов", "date", movies,
                PostFilterUtils.take(PostFilterUtils.filter(datePosts, movies), HOME_LIMIT)));
        result.add(section("new_series", "Новинки сериалов", "date", series,
                PostFilterUtils.take(PostFilterUtils.filter(datePosts, series), HOME_LIMIT)));
        result.add(section("new_russian_movies", "Новинки российских фильмов", "date", russianMovies,
                PostFilterUtils.take(PostFilterUtils.filter(datePosts, russianMovies), HOME_LIMIT)));
        result.add(section("new_russian_series", "Новинки российских сериалов", "date", russianSeries,
                PostFilterUtils.take(PostFilterUtils.filter(datePosts, russianSeries), HOME_LIMIT)));

        homeSections.setValue(result);
        homeLoading.setValue(false);
        // Caching here means a later non-forced load within the TTL skips the network entirely.
        HomeCacheStore.save(DemoNewsApp.get(), result);
    }

    /**
     * Sections are built from the definitions with empty post lists, so the screen shows empty
     * sections rather than placeholders, and the message is set last.
     */
    private void finishEmpty(int generation, String message) {
        if (generation != homeGeneration) return;
        List<HomeSection> empty = createHomeDefinitions();
        List<HomeSection> ready = new ArrayList<>();
        for (HomeSection section : empty) ready.add(section.withPosts(new ArrayList<PostDto>()));
        homeSections.setValue(ready);
        homeLoading.setValue(false);
        error.setValue(message);
    }

    /**
     * Builds the seven sections in the same order as publishSections, with null posts and the
     * final flag set to true. publishServerHome and finishEmpty use these as the template for
     * their output.
     */
    private List<HomeSection> createHomeDefinitions() {
        List<HomeSection> result = new ArrayList<>();
        result.add(new HomeSection("watching_now", "Сейчас смотрят", "popular",
                applyConfiguredCategories("watching_now", filter(null, null)), null, true));
        result.add(new HomeSection("popular_movies_2026", "Популярные фильмы 2026 года", "popular",
                applyConfiguredCategories("popular_movies_2026", filter(1, FEATURED_YEAR)), null, true));
        result.add(new HomeSection("popular_series_2026", "Популярные сериалы 2026 года", "popular",
                applyConfiguredCategories("popular_series_2026", filter(2, FEATURED_YEAR)), null, true));
        result.add(new HomeSection("new_movies", "Новинки фильмов", "date",
                applyConfiguredCategories("new_movies", filter(1, null)), null, true));
        result.add(new HomeSection("new_series", "Новинки сериалов", "date",
                applyConfiguredCategories("new_series", filter(2, null)), null, true));
        NewsRepository.PostFilter russianMoviesBase = filter(1, null); russianMoviesBase.country = "Россия";
        NewsRepository.PostFilter russianMovies = applyConfiguredCategories("new_russian_movies", russianMoviesBase);
        result.add(new HomeSection("new_russian_movies", "Новинки российских фильмов", "date",
                russianMovies, null, true));
        NewsRepository.PostFilter russianSeriesBase = filter(2, null); russianSeriesBase.country = "Россия";
        NewsRepository.PostFilter russianSeries = applyConfiguredCategories("new_russian_series", russianSeriesBase);
        result.add(new HomeSection("new_russian_series", "Новинки российских сериалов", "date",
                russianSeries, null, true));
        return result;
    }

    private HomeSection section(String key, String title, String sort, NewsRepository.PostFilter filter, List<PostDto> posts) {
        return new HomeSection(key, title, sort, filter, posts, false);
    }

    /**
     * A non-null year sets both bounds to that one year. The film sections pass video type 1 and
     * the series sections pass 2.
     */
    private NewsRepository.PostFilter filter(Integer videoType, Integer year) {
        NewsRepository.PostFilter f = new NewsRepository.PostFilter();
        f.videoType = videoType;
        f.yearFrom = year;
        f.yearTo = year;
        return f;
    }

    /**
     * Configured ids for a section replace the base filter entirely; without them, the base goes
     * through HomeSection.copyFilter.
     */
    private NewsRepository.PostFilter applyConfiguredCategories(String sectionKey, NewsRepository.PostFilter base) {
        int[] categoryIds = AppConfigManager.get(DemoNewsApp.get()).homeSectionCategoryIds(sectionKey);
        if (categoryIds != null && categoryIds.length > 0) {
            NewsRepository.PostFilter configured = new NewsRepository.PostFilter();
            configured.categoryIds = Arrays.copyOf(categoryIds, categoryIds.length);
            return configured;
        }
        return HomeSection.copyFilter(base);
    }

    /**
     * Wraps the data in a new ArrayList so callers get a growable list; an empty list stands in
     * for every failed or empty reply.
     */
    private List<PostDto> responsePosts(Response<ApiResponse<PostDto[]>> response) {
        if (isSuccessful(response) && response.body().data != null) {
            return new ArrayList<>(Arrays.asList(response.body().data));
        }
        return new ArrayList<>();
    }

    /**
     * Requires a non-null response, an HTTP success code, a body and the body's ok flag, so
     * callers can safely dereference body() afterwards.
     */
    private <T> boolean isSuccessful(Response<ApiResponse<T>> response) {
        return response != null && response.isSuccessful() && response.body() != null && response.body().ok;
    }

    private String responseSuffix(Response<?> response) {
        return response == null ? "" : " (HTTP " + response.code() + ")";
    }

    /**
     * The TLS check runs first across the whole cause chain. After that, a missing or blank
     * message gives the short text, and any other message gives the fixed longer text without
     * including the raw message.
     */
    private String networkMessage(Throwable t) {
        String raw = t == null ? null : t.getMessage();
        if (isTlsChainError(t)) {
            return "Не удалось проверить SSL-сертификат API. Проверьте дату и время устройства";
        }
        if (raw == null || raw.trim().isEmpty()) return "Сеть недоступна";
        return "Сеть недоступна: Нет подключения к интернету.";
    }

    /**
     * Walks the cause chain and matches several phrases about certificate path failures.
     * Lowercasing with Locale.ROOT keeps the match independent of the device language's casing
     * rules.
     */
    private boolean isTlsChainError(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            String message = cur.getMessage();
            if (message != null) {
                String m = message.toLowerCase(Locale.ROOT);
                if (m.contains("chain validation") || m.contains("trust anchor")
                        || m.contains("certpath") || m.contains("certificate chain")) {
                    return true;
                }
            }
            cur = cur.getCause();
        }
        return false;
    }
}
