package com.galvaren.app.ui.search;

import java.util.Arrays;
import java.util.Locale;

/**
 * Turns a speech recogniser's phrase into search text.
 */
public final class VoiceSearchText {
    private static final String[] COMMANDS = {"найди", "найти", "покажи", "поиск", "ищи"};
    private static final String[] KINDS = {"фильм", "сериал"};

    private VoiceSearchText() {}

    /**
     * Drops sentence punctuation and one leading command word with an optional "фильм" or
     * "сериал" after it: "Найди фильм «Матрица»." gives "Матрица". Null gives "", and so does a
     * phrase that is only a command.
     */
    public static String normalize(String raw) {
        if (raw == null) return "";
        // Punctuation becomes a space, so words it separated stay apart; spaces are collapsed
        // afterwards.
        String s = raw.trim()
                .replaceAll("[.,!?;:«»\"“”„…]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (s.isEmpty()) return "";

        String[] words = s.split(" ");
        int start = 0;
        if (isOneOf(words[0], COMMANDS)) {
            start = 1;
            if (words.length > 1 && isOneOf(words[1], KINDS)) start = 2;
        }
        return String.join(" ", Arrays.asList(words).subList(start, words.length));
    }

    private static boolean isOneOf(String word, String[] options) {
        String w = word.toLowerCase(Locale.ROOT);
        for (String o : options) if (o.equals(w)) return true;
        return false;
    }
}
