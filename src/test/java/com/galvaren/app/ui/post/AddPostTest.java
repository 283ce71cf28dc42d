/*
 * Robolectric tests of AddPostActivity for a logged-in user. open waits for the category spinner
 * and the first category's xfields. xfields renders the ll_xfields block as one line per widget,
 * and publish fills the title and short text and returns the visible tv_error text. sentTypes has
 * to run after open and before publishing: it swaps ApiClient's static Retrofit for a copy whose
 * OkHttp client records the content type of requests to /api/posts, which shows whether a post
 * went as JSON or multipart. added then waits for the success toast and reads post 61 from the
 * stub.
 */
package com.galvaren.app.ui.post;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.galvaren.app.AppTest;
import com.galvaren.app.R;
import com.galvaren.app.data.net.ApiClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/** Adding a post with its category's xfields; its checks; JSON or multipart. */
public class AddPostTest extends AppTest {
    static AddPostActivity open() {
        AddPostActivity a = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        // Eleven categories plus the "Год выпуска *" label mean the spinner is filled and the
        // default category's fields are built.
        await(() -> ((Spinner) a.findViewById(R.id.sp_category)).getCount() == 11 && xfields(a).contains("Год выпуска *"));
        return a;
    }

    /** The xfield block, one line per widget: kind, label, value. */
    static String xfields(Activity a) {
        ViewGroup ll = a.findViewById(R.id.ll_xfields);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View v = ll.getChildAt(i);
            if (v instanceof TextInputLayout) {
                EditText e = ((TextInputLayout) v).getEditText();
                // The kind is tested in order: four or more lines is a textarea, a non-focusable
                // field is a date, a plain number input type is a number, and anything else is
                // text; for example "number Сезонов *=1".
                sb.append(e.getMinLines() >= 4 ? "textarea " : !e.isFocusable() ? "date " : e.getInputType() == InputType.TYPE_CLASS_NUMBER
                        ? "number " : "text ").append(((TextInputLayout) v).getHint()).append('=').append(e.getText());
            } else if (v instanceof Spinner) sb.append("select=").append(((Spinner) v).getSelectedItem());
            else if (v instanceof CompoundButton) sb.append(v instanceof CheckBox ? "check " : "yesno ")
                    .append(((CompoundButton) v).getText()).append('=').append(((CompoundButton) v).isChecked());
            else sb.append(((TextView) v).getText());
            // Every widget, headings such as "Статус" included, ends its own line, so the whole
            // block compares as one string.
            sb.append('\n');
        }
        return sb.toString();
    }

    static View find(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, in
        // tree order. out.get(0) throws when nothing matches; find(a, "2026") returns the year
        // field by its prefilled value.
        a.findViewById(R.id.ll_xfields).findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.get(0);
    }

    static String publish(Activity a, String title, String text) {
        ((EditText) a.findViewById(R.id.et_title)).setText(title);
        ((EditText) a.findViewById(R.id.et_short)).setText(text);
        a.findViewById(R.id.btn_publish).performClick();
        TextView err = a.findViewById(R.id.tv_error);
        // An empty result means no error is shown, which the tests read as the publish having gone
        // ahead.
        return err.getVisibility() == View.VISIBLE ? err.getText().toString() : "";
    }

    /** Content types of the POST posts requests sent from now on. */
    static List<String> sentTypes() {
        // CopyOnWriteArrayList because the interceptor adds entries from OkHttp's threads while
        // the test reads the list.
        List<String> types = new CopyOnWriteArrayList<>();
        Retrofit r = ApiClient.get();
        OkHttpClient c = ((OkHttpClient) r.callFactory()).newBuilder().addInterceptor(chain -> {
            // Only paths ending in /api/posts are recorded; every request still proceeds
            // unchanged.
            if (chain.request().url().encodedPath().endsWith("/api/posts")) types.add(chain.request().body().contentType().toString());
            return chain.proceed(chain.request());
        }).build();
        // Retrofit.newBuilder keeps the base URL and converters, so only the client differs, and
        // later ApiClient.get calls return the wrapped instance.
        ReflectionHelpers.setStaticField(ApiClient.class, "retrofit", r.newBuilder().client(c).build());
        return types;
    }

    static JsonObject added() {
        await(() -> "Новость добавлена".equals(ShadowToast.getTextOfLatestToast()));
        // 61 is the id the stub gives the new post; the toast signals that the request has
        // finished.
        synchronized (server()) { return PostDetailTest.post(61); }
    }

    @Test
    public void j16FormShowsTheCategoryXFieldsAndPublishesJson() {
        // A guest gets the toast, and the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(AddPostActivity.class).setup().get().isFinishing());
        assertEquals("Нужна авторизация", ShadowToast.getTextOfLatestToast());
        logIn("admin", "admin123");
        AddPostActivity a = open();
        List<String> sent = sentTypes();
        ((Spinner) a.findViewById(R.id.sp_category)).setSelection(1); // Сериалы
        // Selecting position 1 rebuilds the block; "Сезонов" appears once the series fields are
        // in.
        await(() -> xfields(a).contains("Сезонов"));
        assertEquals("text Ссылка на плеер=\nnumber Сезонов *=1\nСтатус\nselect=Выходит\nyesno Завершён=false\nТелеканалы\n"
                + "check Первый=false\ncheck НТВ=false\ncheck Netflix=false\ncheck HBO=false\ndate Дата выхода=\ntextarea Описание сезона=\n", xfields(a));
        // Toggles the yes/no switch and two network boxes; find matches them by their button text.
        for (String box : new String[]{"Завершён", "Netflix", "HBO"}) find(a, box).performClick();
        assertEquals("", publish(a, "Новый сериал", "Коротко"));
        JsonObject p = added();
        assertTrue(a.isFinishing());
        // With no picked files the single request is JSON.
        assertEquals(List.of("application/json; charset=UTF-8"), sent);
        assertEquals("\"Новый сериал\" [\"2\"]", p.get("title") + " " + p.get("categories"));
        // The lenient parser accepts the unquoted keys and single quotes. Checked boxes are joined
        // with a comma, and the yes/no goes as '1'.
        assertEquals(JsonParser.parseString("{seasons:'1',status:'Выходит',finished:'1',networks:'Netflix,HBO'}"),
                JsonParser.parseString(p.get("xfields").getAsString())); // only the non-empty values
    }

    @Test
    public void checksStopThePublishingThenPickedFilesGoAsMultipart() {
        logIn("admin", "admin123");
        AddPostActivity a = open(); // Фильмы: "Год выпуска" is required
        List<String> sent = sentTypes();
        String missing = "Заполните заголовок, короткий текст и выберите категорию";
        // A missing title and a short text of spaces give the same message, so a blank text counts
        // as empty.
        assertEquals(missing, publish(a, "", "Текст"));
        assertEquals(missing, publish(a, "Заголовок", "  "));
        EditText year = (EditText) find(a, "2026");
        // A year of only spaces fails the required check, and the message names the field without
        // its asterisk.
        year.setText(" ");
        assertEquals("Заполните поле: Год выпуска", publish(a, "Заголовок", "Текст"));
        year.setText("2020");
        pick(a, R.id.btn_pick_image, "poster.png");
        pick(a, R.id.btn_pick_video, "sample.mp4");
        // Both pickers show their result: the image preview and the video name.
        assertTrue(a.findViewById(R.id.iv_preview).isShown() && a.findViewById(R.id.tv_video_name).isShown());
        assertEquals("", publish(a, "С файлами", "Текст"));
        JsonObject p = added(); // one request, multipart, and the stub keeps the uploaded files
        // If the check fails, the message shows the recorded types.
        assertTrue(sent.toString(), sent.size() == 1 && sent.get(0).startsWith("multipart/form-data"));
        // Both URLs come from the stub's record of post 61, the post just created.
        assertTrue(p.get("image_url").getAsString().startsWith("/files/post61") && p.get("video_url").getAsString().endsWith(".mp4"));
    }

    static void pick(Activity a, int button, String file) {
        a.findViewById(button).performClick();
        // Answers the picker's intent with RESULT_OK and a file URI under stubs/files, resolved
        // against the working directory.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/files/" + file).getAbsoluteFile())));
    }
}
