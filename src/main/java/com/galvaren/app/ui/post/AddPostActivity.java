/*
 * Lets a logged-in user compose and publish a news post. Categories load first; choosing one
 * fetches that category's extra fields (xfields), and renderXFields builds input widgets for them.
 * It records each widget in one of four maps keyed by field key. On publish, getXFieldValue reads
 * those maps back: the values are checked against required fields and serialized to a JSON string.
 * The post is then sent as a plain JSON body, or as multipart when an image or video was picked;
 * the files are first copied to the cache directory. Shared state is the categories array,
 * currentXFields, the widget maps and the picked URIs, all touched only from UI callbacks.
 */
package com.galvaren.app.ui.post;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.galvaren.app.DemoNewsApp;
import com.galvaren.app.R;
import com.galvaren.app.data.net.dto.ApiResponse;
import com.galvaren.app.data.net.dto.CategoryDto;
import com.galvaren.app.data.net.dto.XFieldDto;
import com.galvaren.app.data.repo.NewsRepository;
import com.galvaren.app.util.ContentFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPostActivity extends AppCompatActivity {

    /**
     * Repository whose calls return Retrofit Calls; every request here is enqueued, so callbacks
     * run asynchronously.
     */
    private final NewsRepository repo = new NewsRepository();
    /**
     * Used only to turn the collected xfield values into a JSON object string.
     */
    private final Gson gson = new Gson();

    /**
     * Starts empty so length checks work before categories arrive; spinner positions index
     * directly into this array, so adapter order must match it.
     */
    private CategoryDto[] categories = new CategoryDto[0];

    // --- XFields ---
    private XFieldDto[] currentXFields = new XFieldDto[0];
    // The category whose fields were asked for last; replies for any other are dropped.
    private int xfieldsCategoryId;
    private View blockXfields;
    private LinearLayout llXfields;

    /**
     * After a render, each field key appears in at most one of these four maps, chosen by its
     * type; getXFieldValue checks them in a fixed order.
     */
    private final Map<String, TextInputEditText> xText = new HashMap<>();     // text/textarea/date/number
    private final Map<String, Spinner> xSelect = new HashMap<>();            // select/radio single
    private final Map<String, SwitchMaterial> xYesNo = new HashMap<>();       // yesno
    /**
     * Holds the boxes of one field in option order; the submitted value is the texts of the
     * checked boxes joined by commas.
     */
    private final Map<String, List<MaterialCheckBox>> xChecks = new HashMap<>(); // checkbox/select(multiple)/selects


    /**
     * Null means nothing picked; when both URIs are null, publishing uses the JSON request instead
     * of multipart.
     */
    private Uri pickedImage;
    private Uri pickedVideo;
    /** Cache copies made for the multipart request; deleted once it ends or fails to build. */
    private final List<File> uploadFiles = new ArrayList<>();

    /**
     * Registered in onCreate before the activity starts, as the Activity Result API requires;
     * launched from the pick buttons.
     */
    private ActivityResultLauncher<String> pickImageLauncher;
    private ActivityResultLauncher<String> pickVideoLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);

        // Without a session, the activity closes before any view, launcher or request is set up,
        // so nothing else in onCreate runs.
        if (!DemoNewsApp.get().session().isLoggedIn()) {
            Toast.makeText(this, "Нужна авторизация", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Spinner sp = findViewById(R.id.sp_category);
        TextInputEditText etTitle = findViewById(R.id.et_title);
        TextInputEditText etShort = findViewById(R.id.et_short);
        TextInputEditText etFull = findViewById(R.id.et_full);
        TextInputEditText etTags = findViewById(R.id.et_tags);

        TextView tvError = findViewById(R.id.tv_error);
        CircularProgressIndicator progress = findViewById(R.id.progress);

        ImageView ivPreview = findViewById(R.id.iv_preview);
        TextView tvVideoName = findViewById(R.id.tv_video_name);

        blockXfields = findViewById(R.id.block_xfields);
        llXfields = findViewById(R.id.ll_xfields);

        // GetContent gives null when the user cancels, which also clears any earlier pick and
        // hides the preview.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            pickedImage = uri;
            if (uri != null) {
                ivPreview.setVisibility(View.VISIBLE);
                Glide.with(this).load(uri).centerCrop().into(ivPreview);
            } else {
                ivPreview.setVisibility(View.GONE);
            }
        });

        // Shows the provider's display name when ContentFiles.displayName finds one, otherwise a
        // generic label.
        pickVideoLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            pickedVideo = uri;
            if (uri != null) {
                tvVideoName.setVisibility(View.VISIBLE);
                String name = ContentFiles.displayName(getContentResolver(), uri);
                tvVideoName.setText(name == null ? "Видео выбрано" : name);
            } else {
                tvVideoName.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.btn_pick_image).setOnClickListener(v -> pickImageLauncher.launch("image/*"));
        findViewById(R.id.btn_pick_video).setOnClickListener(v -> pickVideoLauncher.launch("video/*"));

        // Each selection reloads the xfields of the chosen category; an out-of-range position or
        // no selection clears the xfield block.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < categories.length) {
                    loadXFieldsForCategory(categories[position].id);
                } else {
                    renderXFields(null);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { renderXFields(null); }
        });

        findViewById(R.id.btn_publish).setOnClickListener(v -> {
            // A tap while a post is being sent (progress shown) is ignored, so it is not sent twice.
            if (progress.getVisibility() == View.VISIBLE) return;
            // A missing Editable is treated as an empty string so the emptiness checks below need
            // no null handling.
            String title = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
            String shortStory = etShort.getText() == null ? "" : etShort.getText().toString().trim();
            String fullStory = etFull.getText() == null ? "" : etFull.getText().toString().trim();
            String tags = etTags.getText() == null ? "" : etTags.getText().toString().trim();

            // Built from the widgets as they are at the moment of the tap, before validation; it
            // is only sent if all checks below pass.
            String xfieldsJson = buildXFieldsJson();


            // An empty categories array means the list never loaded, so no category id can be
            // sent.
            if (title.isEmpty() || shortStory.isEmpty() || categories.length == 0) {
                tvError.setText("Заполните заголовок, короткий текст и выберите категорию");
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            // Returns the first missing required field's message, or null when all required
            // xfields have a value.
            String reqErr = validateRequiredXFields();
            if (reqErr != null) {
                tvError.setText(reqErr);
                tvError.setVisibility(View.VISIBLE);
                return;
            }


            // Rechecks the spinner position because it indexes categories directly below.
            int pos = sp.getSelectedItemPosition();
            if (pos < 0 || pos >= categories.length) {
                tvError.setText("Выберите категорию");
                tvError.setVisibility(View.VISIBLE);
                return;
            }

            tvError.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            // Если нет файлов — JSON режим
            if (pickedImage == null && pickedVideo == null) {
                // Keys are the server field names; the category is sent as the numeric id, not the
                // spinner label.
                Map<String, Object> body = new HashMap<>();
                body.put("title", title);
                body.put("short_story", shortStory);
                body.put("full_story", fullStory);
                body.put("tags", tags);
                body.put("category", categories[pos].id);
                // xfields goes in as an already serialized JSON string, not a nested object.
                body.put("xfields", xfieldsJson);

                // Success needs an HTTP success, a body and the body's ok flag; any other outcome
                // keeps the form open with an error so the user can retry.
                repo.createPost(body).enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> resp) {
                        progress.setVisibility(View.GONE);
                        if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                            Toast.makeText(AddPostActivity.this, "Новость добавлена", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            tvError.setText("Не удалось добавить новость");
                            tvError.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                        progress.setVisibility(View.GONE);
                        tvError.setText("Сеть недоступна: " + t.getMessage());
                        tvError.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

            // Multipart
            try {
                // Each part copies its content into a cache file first; an I/O or stream failure
                // here jumps to the catch below with the progress indicator still shown.
                MultipartBody.Part imagePart = (pickedImage != null) ? buildImagePart(pickedImage) : null;
                MultipartBody.Part videoPart = (pickedVideo != null) ? buildVideoPart(pickedVideo) : null;

                // Every text field becomes its own text/plain part, mirroring the keys used in the
                // JSON request.
                RequestBody rbTitle = RequestBody.create(title, MediaType.parse("text/plain"));
                RequestBody rbShort = RequestBody.create(shortStory, MediaType.parse("text/plain"));
                RequestBody rbFull = RequestBody.create(fullStory == null ? "" : fullStory, MediaType.parse("text/plain"));
                RequestBody rbTags = RequestBody.create(tags == null ? "" : tags, MediaType.parse("text/plain"));
                RequestBody rbCat = RequestBody.create(String.valueOf(categories[pos].id), MediaType.parse("text/plain"));
                RequestBody rbXfields = RequestBody.create(xfieldsJson != null ? xfieldsJson : "", MediaType.parse("text/plain"));

                // Null image or video parts are passed through when only one kind of file was
                // picked.
                repo.createPostMultipart(rbTitle, rbShort, rbFull, rbTags, rbCat, rbXfields, imagePart, videoPart)
                        .enqueue(new Callback<ApiResponse<Map<String, Object>>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> resp) {
                                deleteUploadFiles();
                                progress.setVisibility(View.GONE);
                                if (resp.isSuccessful() && resp.body() != null && resp.body().ok) {
                                    Toast.makeText(AddPostActivity.this, "Новость добавлена", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    tvError.setText("Не удалось добавить новость");
                                    tvError.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
                                deleteUploadFiles();
                                progress.setVisibility(View.GONE);
                                tvError.setText("Сеть недоступна: " + t.getMessage());
                                tvError.setVisibility(View.VISIBLE);
                            }
                        });

            } catch (Throwable e) {
                deleteUploadFiles();
                progress.setVisibility(View.GONE);
                tvError.setText("Не удалось подготовить файлы: " + e.getMessage());
                tvError.setVisibility(View.VISIBLE);
            }
        });

        // Подгружаем категории
        repo.categories().enqueue(new Callback<ApiResponse<CategoryDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<CategoryDto[]>> call, Response<ApiResponse<CategoryDto[]>> resp) {
                // Any unsuccessful or empty reply leaves the spinner without an adapter.
                if (!resp.isSuccessful() || resp.body() == null || !resp.body().ok || resp.body().data == null) {
                    Toast.makeText(AddPostActivity.this, "Не удалось загрузить категории", Toast.LENGTH_SHORT).show();
                    return;
                }
                categories = resp.body().data;

                // Names are copied in array order so spinner position i maps to categories[i].
                String[] names = new String[categories.length];
                for (int i = 0; i < categories.length; i++) names[i] = categories[i].name;

                sp.setAdapter(new ArrayAdapter<>(AddPostActivity.this, android.R.layout.simple_spinner_dropdown_item, names));
                // Loads fields for the first category directly so the xfield block fills without
                // waiting for a user selection.
                if (categories.length > 0) loadXFieldsForCategory(categories[0].id);
            }

            @Override
            public void onFailure(Call<ApiResponse<CategoryDto[]>> call, Throwable t) {
                Toast.makeText(AddPostActivity.this, "Сеть недоступна: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any error or non-ok reply renders an empty set, so fields from a previously selected
     * category never remain on screen.
     */
    private void loadXFieldsForCategory(int categoryId) {
        xfieldsCategoryId = categoryId;
        repo.xfields(categoryId).enqueue(new Callback<ApiResponse<XFieldDto[]>>() {
            @Override
            public void onResponse(Call<ApiResponse<XFieldDto[]>> call, Response<ApiResponse<XFieldDto[]>> response) {
                if (categoryId != xfieldsCategoryId) return;
                if (!response.isSuccessful() || response.body() == null || !response.body().ok) {
                    renderXFields(null);
                    return;
                }
                renderXFields(response.body().data);
            }

            @Override
            public void onFailure(Call<ApiResponse<XFieldDto[]>> call, Throwable t) {
                if (categoryId != xfieldsCategoryId) return;
                renderXFields(null);
            }
        });
    }

    /**
     * Rebuilds the xfield block from scratch. It clears all widget maps and views first, so
     * getXFieldValue, validation and JSON only see widgets of the current field set.
     * currentXFields is replaced even when empty, which drops earlier required rules.
     */
    private void renderXFields(XFieldDto[] fields) {
        // чистим состояние
        xText.clear();
        xSelect.clear();
        xYesNo.clear();
        xChecks.clear();

        llXfields.removeAllViews();

        if (fields == null) fields = new XFieldDto[0];
        currentXFields = fields;
        if (fields.length == 0) {
            blockXfields.setVisibility(View.GONE);
            return;
        }
        blockXfields.setVisibility(View.VISIBLE);

        for (XFieldDto xf : fields) {
            // Fields without a key cannot be stored or submitted, so they get no widget.
            if (xf == null || xf.key == null) continue;

            // Type matching is case-insensitive and trimmed; a missing type falls back to plain
            // text, e.g. " TextArea " becomes "textarea".
            String t = (xf.type == null) ? "text" : xf.type.trim().toLowerCase();
            // The title is preferred as label; a blank title falls back to the key, and required
            // fields get a trailing asterisk in the hint.
            String label = (xf.title != null && !xf.title.trim().isEmpty()) ? xf.title.trim() : xf.key;
            String hint = label + (xf.required ? " *" : "");

            // An optional description is placed below the field's widgets, faded to 70% opacity.
            TextView desc = null;
            if (xf.desc != null && !xf.desc.trim().isEmpty()) {
                desc = new TextView(this);
                desc.setText(xf.desc.trim());
                desc.setAlpha(0.7f);
            }

            // Multiline input with at least four visible lines, text aligned to the top.
            if (t.equals("textarea")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                et.setMinLines(4);
                et.setGravity(Gravity.TOP);
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) et.setText(xf.defaultValue);

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(xf.key, et);

            } else if (t.equals("date")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                // Not focusable, so no keyboard appears; a tap opens the date picker, which writes
                // the value as year-month-day.
                et.setFocusable(false);
                et.setClickable(true);
                et.setInputType(InputType.TYPE_CLASS_DATETIME);

                if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) et.setText(xf.defaultValue);

                et.setOnClickListener(v -> openDatePicker(et));

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(xf.key, et);

            } else if (t.equals("yesno")) {
                // The stored value is "1" when on and "0" when off, so a yes/no field never reads
                // as empty.
                SwitchMaterial sw = new SwitchMaterial(this);
                sw.setText(hint);
                // default может быть 1, yes или true
                boolean on = "1".equals(xf.defaultValue) || "yes".equalsIgnoreCase(xf.defaultValue) || "true".equalsIgnoreCase(xf.defaultValue);
                sw.setChecked(on);
                llXfields.addView(sw);
                if (desc != null) llXfields.addView(desc);

                xYesNo.put(xf.key, sw);

            } else if (t.contains("select") || t.equals("radio")) {
                // заголовок
                TextView lbl = new TextView(this);
                // contains("select") also matches "selects" and "multiselect", which are routed to
                // checkboxes below.
                lbl.setText(hint);
                lbl.setTypeface(null, android.graphics.Typeface.BOLD);
                llXfields.addView(lbl);

                Spinner sp = new Spinner(this);

                // поддержка: xf.options / fallback xf.values
                String[] opts = (xf.options != null && xf.options.length > 0)
                        ? xf.options
                        : parseOptionsFallback(xf.values);

                // A single dash placeholder keeps the spinner non-empty; getXFieldValue reads it
                // as empty, so a required select without options fails validation.
                if (opts.length == 0) opts = new String[]{"—"};

                sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, opts));

                // default по значению
                if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) {
                    // Default matches by option text, trimmed and case-insensitive, e.g. default
                    // "drama" selects option " Drama "; no match keeps the first option.
                    int sel = indexOfIgnoreCase(opts, xf.defaultValue);
                    if (sel >= 0) sp.setSelection(sel);
                }

                llXfields.addView(sp);
                if (desc != null) llXfields.addView(desc);

                // Multi-value selects are shown as a checkbox group instead of the spinner, and
                // the key goes to xChecks rather than xSelect.
                if (xf.multiple || t.equals("selects") || t.equals("multiselect")) {
                    // заменяем спиннер на группу чекбоксов
                    llXfields.removeView(sp);
                    renderCheckboxGroup(xf, hint, opts, desc);
                } else {
                    xSelect.put(xf.key, sp);
                }

            } else if (t.contains("check")) {
                // checkbox group
                String[] opts = (xf.options != null && xf.options.length > 0)
                        ? xf.options
                        : parseOptionsFallback(xf.values);

                // Any type containing "check" becomes a checkbox group; with no options only the
                // label is shown and the value is empty.
                renderCheckboxGroup(xf, hint, opts, desc);

            } else if (t.equals("number") || t.equals("int") || t.equals("integer")) {
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                // Number keyboard only; the value is still read and sent as text.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);

                if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) et.setText(xf.defaultValue);

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(xf.key, et);

            } else {
                // default: text
                TextInputLayout til = new TextInputLayout(this);
                til.setHint(hint);

                TextInputEditText et = new TextInputEditText(this);
                et.setInputType(InputType.TYPE_CLASS_TEXT);

                if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) et.setText(xf.defaultValue);

                til.addView(et);
                llXfields.addView(til);
                if (desc != null) llXfields.addView(desc);

                xText.put(xf.key, et);
            }
        }
    }

    /**
     * Adds a bold label and one checkbox per option, then the description, and stores the boxes
     * under the field key. A default is a comma list matched per option case-insensitively, e.g.
     * default "a, B" checks options "a" and "b".
     */
    private void renderCheckboxGroup(XFieldDto xf, String hint, String[] opts, TextView descView) {
        TextView lbl = new TextView(this);
        lbl.setText(hint);
        lbl.setTypeface(null, android.graphics.Typeface.BOLD);
        llXfields.addView(lbl);

        List<MaterialCheckBox> boxes = new ArrayList<>();
        for (String o : opts) {
            MaterialCheckBox cb = new MaterialCheckBox(this);
            cb.setText(o);

            // default — значения через запятую, например "a,b"
            if (xf.defaultValue != null && !xf.defaultValue.isEmpty()) {
                String def = xf.defaultValue;
                // совпадение по тексту
                for (String part : def.split(",")) {
                    if (part.trim().equalsIgnoreCase(o.trim())) {
                        cb.setChecked(true);
                        break;
                    }
                }
            }

            llXfields.addView(cb);
            boxes.add(cb);
        }
        if (descView != null) llXfields.addView(descView);

        xChecks.put(xf.key, boxes);
    }

    /**
     * Opens a picker starting at today's date. The listener's month is zero-based, so it adds one;
     * month and day are zero-padded, e.g. month index 2 and day 7 give "-03-07".
     */
    private void openDatePicker(TextInputEditText target) {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, (view, year, month, day) -> {
            String md = (month + 1 < 10 ? "0" + (month + 1) : String.valueOf(month + 1));
            String dd = (day < 10 ? "0" + day : String.valueOf(day));
            target.setText(year + "-" + md + "-" + dd);
        }, y, m, d).show();
    }

    // ------------------- VALIDATION / JSON -------------------

    private String validateRequiredXFields() {
        // Walks fields in server order and reports only the first required one whose value is
        // blank after trimming; null means every required field is filled.
        for (XFieldDto xf : currentXFields) {
            if (xf == null) continue;
            if (xf.required && xf.key != null) {
                String v = getXFieldValue(xf.key);
                if (v == null || v.trim().isEmpty()) {
                    String label = (xf.title != null && !xf.title.trim().isEmpty()) ? xf.title.trim() : xf.key;
                    return "Заполните поле: " + label;
                }
            }
        }
        return null;
    }

    /**
     * Serializes key to value pairs of non-blank fields only, e.g. a picked genre and an unchecked
     * switch give {"genre":"Drama","flag":"0"}; HashMap gives no fixed key order.
     */
    private String buildXFieldsJson() {
        Map<String, String> m = new HashMap<>();
        for (XFieldDto xf : currentXFields) {
            if (xf == null || xf.key == null) continue;
            String v = getXFieldValue(xf.key);
            if (v == null) v = "";
            if (v.trim().isEmpty()) continue; // не отправляем пустое
            m.put(xf.key, v);
        }
        return gson.toJson(m);
    }

    /**
     * Finds the widget by checking the text, select, yes/no and checkbox maps in that order; a key
     * in none of them reads as an empty string.
     */
    private String getXFieldValue(String key) {
        if (xText.containsKey(key)) {
            TextInputEditText et = xText.get(key);
            return (et == null || et.getText() == null) ? "" : et.getText().toString().trim();
        }
        if (xSelect.containsKey(key)) {
            Spinner sp = xSelect.get(key);
            Object sel = (sp != null) ? sp.getSelectedItem() : null;
            if (sel == null) return "";
            String s = String.valueOf(sel);
            // The placeholder dash means no real option exists, so it maps back to empty.
            return "—".equals(s) ? "" : s.trim();
        }
        if (xYesNo.containsKey(key)) {
            SwitchMaterial sw = xYesNo.get(key);
            return (sw != null && sw.isChecked()) ? "1" : "0";
        }
        if (xChecks.containsKey(key)) {
            List<MaterialCheckBox> boxes = xChecks.get(key);
            if (boxes == null) return "";
            List<String> sel = new ArrayList<>();
            for (MaterialCheckBox cb : boxes) {
                if (cb != null && cb.isChecked()) sel.add(String.valueOf(cb.getText()));
            }
            // Checked box texts in option order, joined by commas, e.g. boxes a and c checked give
            // "a,c"; nothing checked gives "".
            return TextUtils.join(",", sel);
        }
        return "";
    }

    /**
     * Turns a raw option string into a list when the field has no options array. Line breaks and
     * br tags become newlines; the first delimiter present among newline, semicolon, comma and
     * pipe splits the rest. Each part keeps only the text after its first '=' and then after its
     * first ':', e.g. "1=Red;2=Blue" gives Red and Blue.
     */
    private String[] parseOptionsFallback(String raw) {
        if (raw == null) return new String[0];
        String s = raw.trim();
        if (s.isEmpty()) return new String[0];

        s = s.replace("<br />", "\n").replace("<br/>", "\n").replace("<br>", "\n");
        s = s.replace("\r\n", "\n").replace("\r", "\n");

        String delim = null;
        if (s.contains("\n")) delim = "\n";
        else if (s.contains(";")) delim = ";";
        else if (s.contains(",")) delim = ",";
        else if (s.contains("|")) delim = "|";

        // Pattern.quote is needed because String.split takes a regex and "|" would otherwise match
        // the empty string.
        String[] parts = (delim == null) ? new String[]{s} : s.split(Pattern.quote(delim));
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            if (p == null) continue;
            p = p.trim();
            if (p.isEmpty()) continue;
            if (p.contains("=")) p = p.substring(p.indexOf("=") + 1).trim();
            if (p.contains(":")) p = p.substring(p.indexOf(":") + 1).trim();
            if (!p.isEmpty()) out.add(p);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Returns the first index whose trimmed text equals the trimmed value ignoring case, or -1
     * when nothing matches or either input is null.
     */
    private int indexOfIgnoreCase(String[] arr, String value) {
        if (arr == null || value == null) return -1;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null && arr[i].trim().equalsIgnoreCase(value.trim())) return i;
        }
        return -1;
    }

    // ------------------- MULTIPART BUILD -------------------

    private void deleteUploadFiles() {
        for (File f : uploadFiles) f.delete();
        uploadFiles.clear();
    }

    private MultipartBody.Part buildImagePart(Uri uri) throws Exception {
        // Copies the picked content into a cache file (ContentFiles). The name comes from the
        // provider's display name or falls back to "image.jpg". A failed copy throws, and the
        // publish handler reports it.
        ContentResolver cr = getContentResolver();
        String name = ContentFiles.displayName(cr, uri);
        if (name == null || name.isEmpty()) name = "image.jpg";

        File out = ContentFiles.copyToCache(this, uri, "upload_", name);
        uploadFiles.add(out);

        // Without a provider type, a wildcard image type is sent.
        String mime = cr.getType(uri);
        if (mime == null) mime = "image/*";

        RequestBody rb = RequestBody.create(out, MediaType.parse(mime));
        // Form field name "image" carries the display name as the upload file name.
        return MultipartBody.Part.createFormData("image", name, rb);
    }

    /**
     * Same copy-to-cache steps as buildImagePart, with "video.mp4" as the fallback name, a
     * wildcard video type and form field name "video".
     */
    private MultipartBody.Part buildVideoPart(Uri uri) throws Exception {
        ContentResolver cr = getContentResolver();
        String name = ContentFiles.displayName(cr, uri);
        if (name == null || name.isEmpty()) name = "video.mp4";

        File out = ContentFiles.copyToCache(this, uri, "upload_", name);
        uploadFiles.add(out);

        String mime = cr.getType(uri);
        if (mime == null) mime = "video/*";

        RequestBody rb = RequestBody.create(out, MediaType.parse(mime));
        return MultipartBody.Part.createFormData("video", name, rb);
    }
}
