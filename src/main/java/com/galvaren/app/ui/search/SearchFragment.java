package com.galvaren.app.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galvaren.app.R;

/**
 * Search tab: only a query field. The search itself runs in SearchActivity, which gets the trimmed
 * text under the "q" extra.
 */
public class SearchFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        EditText et = v.findViewById(R.id.et_search);

        // Hardware Enter arrives with IME_NULL and a key event; only its key-down opens the
        // search, and the matching key-up is consumed so it does nothing else.
        et.setOnEditorActionListener((tv, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            if (enter && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            String q = tv.getText() == null ? "" : tv.getText().toString().trim();
            // Blank text starts nothing.
            if (q.isEmpty()) return true;
            Intent i = new Intent(requireContext(), SearchActivity.class);
            i.putExtra("q", q);
            startActivity(i);
            return true;
        });

        return v;
    }
}
